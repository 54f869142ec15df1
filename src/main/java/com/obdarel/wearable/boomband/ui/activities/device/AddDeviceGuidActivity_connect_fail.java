/*
 * Shows the connect-failure step of the add-device guide. Its retry button leads to the same
 * AddDeviceGuidActivity_charge step that the bind-failure screen uses.
 */
package com.obdarel.wearable.boomband.ui.activities.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdarel.wearable.boomband.R;

public class AddDeviceGuidActivity_connect_fail extends Activity {
    private static final String TAG = AddDeviceGuidActivity_connect_fail.class.getSimpleName();
    private Button mBtnRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_guid_activity_connect_fail);
        // This must follow setContentView, since the retry button is looked up in that layout.
        initViews();
    }

    private void initViews() {
        mBtnRetry = (Button) findViewById(R.id.btn_add_device_connect_fail_retry);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddDeviceGuidActivity_connect_fail.this,
                        AddDeviceGuidActivity_charge.class);
                startActivity(intent);
                // Finishing keeps this failure screen out of the back stack, so back from the
                // charge step skips over it.
                finish();
            }
        });
    }

}
