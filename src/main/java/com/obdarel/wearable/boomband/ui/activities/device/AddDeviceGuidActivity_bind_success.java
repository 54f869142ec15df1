/*
 * Shows the bind-success step of the add-device guide. Its completed button leads back to
 * FlipActivity and closes this screen.
 */
package com.obdarel.wearable.boomband.ui.activities.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ui.activities.FlipActivity;

public class AddDeviceGuidActivity_bind_success extends Activity {
    private static final String TAG = AddDeviceGuidActivity_bind_success.class.getSimpleName();
    private Button mBtnCompleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_guid_activity_bind_success);
        initViews();
    }

    private void initViews() {
        mBtnCompleted = (Button) findViewById(R.id.btn_add_device_bind_success_completed);
        mBtnCompleted.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddDeviceGuidActivity_bind_success.this,
                        FlipActivity.class);
                // If a FlipActivity is already in the task, CLEAR_TOP removes the activities above
                // it, such as earlier guide steps, instead of stacking a new copy on top of them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing removes this screen even when no FlipActivity was on the stack for
                // CLEAR_TOP to clear down to.
                finish();
            }
        });
    }

}
