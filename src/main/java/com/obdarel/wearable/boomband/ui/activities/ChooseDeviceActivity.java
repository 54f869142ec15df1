/*
 * Both buttons end by finishing this screen, so back from the next screen does not return here.
 * The band route runs through startAddDevice, which only stops to ask when the default adapter
 * reports STATE_OFF; cancelling that dialog leaves the user here with Bluetooth unchanged.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ui.activities.device.AddDeviceGuidActivity_charge;

/**
 * Last step of the first run: the user says whether they have a band. With a band the add-device
 * guide opens (Bluetooth is turned on first); without one the main screen opens.
 */
public class ChooseDeviceActivity extends Activity {
    private Button mHasHandring;
    private Button mHasNoHandring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_device);
        mHasHandring = (Button) findViewById(R.id.has_handring);
        mHasNoHandring = (Button) findViewById(R.id.has_no_handring);
        mHasHandring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddDevice();
            }
        });
        mHasNoHandring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChooseDeviceActivity.this, FlipActivity.class));
                finish();
            }
        });
    }

    /**
     * With Bluetooth off the user confirms first; enable() is only requested, and the guide opens
     * without waiting for the adapter.
     */
    private void startAddDevice() {
        // Only STATE_OFF asks; STATE_TURNING_ON, STATE_TURNING_OFF and STATE_ON go straight to the
        // guide.
        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.str_choose_device_title)
                    .setMessage(R.string.str_choose_device_open_bt);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // enable() returns at once while the adapter switches on in the background,
                    // and needs the BLUETOOTH_ADMIN permission.
                    BluetoothAdapter.getDefaultAdapter().enable();
                    startActivity(new Intent(ChooseDeviceActivity.this,
                            AddDeviceGuidActivity_charge.class));
                    // Finishing here too keeps this screen out of the back stack behind the guide.
                    finish();
                }
            });
            // A null listener makes Cancel only close the dialog.
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        } else {
            startActivity(new Intent(this, AddDeviceGuidActivity_charge.class));
            finish();
        }
    }
}
