/*
 * Shows the bind-failure step of the add-device guide. Its single retry button restarts the guide
 * at the AddDeviceGuidActivity_charge step.
 */
package com.obdarel.wearable.boomband.ui.activities.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdarel.wearable.boomband.R;

public class AddDeviceGuidActivity_bind_fail extends Activity {
    private static final String TAG = AddDeviceGuidActivity_bind_fail.class.getSimpleName();
    private Button mBtnRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_guid_activity_bind_fail);
        // This must run after setContentView, because findViewById looks the button up in that
        // layout.
        initViews();
    }

    private void initViews() {
        mBtnRetry = (Button) findViewById(R.id.btn_add_device_bind_fail_retry);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddDeviceGuidActivity_bind_fail.this,
                        AddDeviceGuidActivity_charge.class);
                startActivity(intent);
                // Finishing keeps the failure screen out of the back stack, so back from the
                // charge step does not return to it.
                finish();
            }
        });
    }

}
