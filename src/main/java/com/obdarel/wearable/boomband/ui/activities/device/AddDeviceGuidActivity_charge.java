/*
 * Shows the charge-the-band screen of the add-device guide with two buttons. Cancel closes it;
 * Next starts the scan step, AddDeviceGuidActivity_connect, and closes this screen, so Back from
 * the scan step does not return here.
 */
package com.obdarel.wearable.boomband.ui.activities.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdarel.wearable.boomband.R;

/**
 * First step of the add-device guide: asks for a charged band. Next goes on to the step that
 * scans for it.
 */
public class AddDeviceGuidActivity_charge extends Activity {
    private static final String TAG = AddDeviceGuidActivity_charge.class.getSimpleName();
    private Button mBtnCancel;
    private Button mBtnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_guid_activity_charge);
        // This must run after setContentView, because the buttons are looked up in the layout that
        // call inflates.
        initViews();
    }

    private void initViews() {
        mBtnCancel = (Button) findViewById(R.id.add_device_charge_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing here returns to whichever screen started the guide.
                finish();
            }
        });
        mBtnNext = (Button) findViewById(R.id.add_device_charge_next_step);
        mBtnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddDeviceGuidActivity_charge.this,
                        AddDeviceGuidActivity_connect.class));
                // Finished so that the fail screens' retry does not stack copies of this step.
                finish();
            }
        });
    }

}
