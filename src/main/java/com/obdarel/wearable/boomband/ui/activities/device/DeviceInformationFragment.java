/*
 * Builds a dialog listing the connected band's manufacturer, model number, hardware revision and
 * software revision. Each field first takes the live value held by the BluetoothState singleton.
 * Except for the manufacturer, it then falls back to a copy kept in the ROM-info shared
 * preferences, and finally to a waiting-to-read placeholder string. The texts are set only once,
 * inside onCreateDialog, so values that arrive while the dialog is open do not appear in it.
 */
package com.obdarel.wearable.boomband.ui.activities.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.ui.activities.DeviceSettingActivity;

public class DeviceInformationFragment extends DialogFragment {

    private static final String TAG = "DeviceInformationFragment";

    /**
     * Takes no arguments, so the fragment carries no bundle state and reads every value when its
     * dialog is created.
     */
    public final static DeviceInformationFragment newInstance() {
        return new DeviceInformationFragment();
    }


    @Override
    public void onCancel(DialogInterface dialog) {
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Opens the preference file named by DeviceSettingActivity. Each key below is read with a
        // null default, so a missing key moves on to the next fallback.
        SharedPreferences preferences = getActivity().getSharedPreferences(DeviceSettingActivity.PREF_ROM_INFO, Context.MODE_PRIVATE);

        // Inflated with a null parent because AlertDialog supplies the container through setView.
        View devInfoView=View.inflate(getActivity(), R.layout.dialog_device_info, null);
        TextView manufacture=(TextView)devInfoView.findViewById(R.id.device_info_manufacture);
        TextView modelNumber=(TextView)devInfoView.findViewById(R.id.device_info_model_number);
        TextView HWRevision=(TextView)devInfoView.findViewById(R.id.device_info_hw_revision);
        TextView SWRevision=(TextView)devInfoView.findViewById(R.id.device_info_sw_revision);

        // The manufacturer has only two sources, the live value or the placeholder, because no
        // stored copy is consulted for it.
        if(BluetoothState.getInstance().getManufactureName() != null) {
            manufacture.setText(BluetoothState.getInstance().getManufactureName());
        }else{
            manufacture.setText(R.string.device_informtion_wait_read);
        }
        // Example: if the band has not yet reported a model but rom_model_number holds a string,
        // that string is shown. With neither, the placeholder appears. Both revisions below follow
        // the same three-step order.
        if(BluetoothState.getInstance().getModelNumber() != null) {
            modelNumber.setText(BluetoothState.getInstance().getModelNumber());
        }else if(preferences.getString("rom_model_number", null) != null){
            modelNumber.setText(preferences.getString("rom_model_number", null));
        }else{
            modelNumber.setText(R.string.device_informtion_wait_read);
        }

        if(BluetoothState.getInstance().getHardwareRevision() != null) {
            HWRevision.setText(BluetoothState.getInstance().getHardwareRevision());
        }else if(preferences.getString("rom_hw_version", null) != null){
            HWRevision.setText(preferences.getString("rom_hw_version", null));
        }else{
            HWRevision.setText(R.string.device_informtion_wait_read);
        }
        if(BluetoothState.getInstance().getSoftwareRevision() != null) {
            SWRevision.setText(BluetoothState.getInstance().getSoftwareRevision());
        }else if(preferences.getString("rom_sw_version", null) != null){
            SWRevision.setText(preferences.getString("rom_sw_version", null));
        }else{
            SWRevision.setText(R.string.device_informtion_wait_read);
        }

        // The OK listener has an empty body. AlertDialog itself dismisses the dialog after a
        // button click.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.device_informtion_title)
                .setView(devInfoView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

    }

}
