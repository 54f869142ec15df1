/*
 * Registers one receiver in onCreate for the bind result and the connection status, and leaves
 * through goOn on either outcome: result 0 opens the success step, any other result the fail step,
 * and a dropped link (status 0) the fail step only after Bind was pressed. goOn and onDestroy
 * share one flag-guarded unregister, so the receiver is removed once, whichever runs first. Cancel
 * sends connect command 1 and closes the guide with no next step.
 */
package com.obdarel.wearable.boomband.ui.activities.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;

/**
 * Bind step of the add-device guide. Reached from the scan step (START_FROM_SCAN) or from
 * WearableService when a known band refuses this phone's login (START_FROM_CONNECT). Bind sends
 * connect command 3; the user confirms with a double click on the band, and the bind result leads
 * to the success or the fail step.
 */
public class AddDeviceGuidActivity_bind extends Activity {
    private static final String TAG = AddDeviceGuidActivity_bind.class.getSimpleName();

    /**
     * Carries START_FROM_SCAN or START_FROM_CONNECT; it changes only which explanation is shown.
     */
    public static final String EXTRA_START_FROM = "extra.obdarel.wearable.activity.device.add.device.guide.bind";
    public static final int START_FROM_SCAN = 0;
    public static final int START_FROM_CONNECT = 1;

    private Button mBtnCancel;
    private Button mBtnBind;
    private TextView mTip;
    /**
     * Set only by the Bind button and never cleared; until then a status of 0 is ignored.
     */
    private boolean mBinding;
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver already removed, so this
     * flag turns a second call into a no-op.
     */
    private boolean mReceiverRegistered;

    private BroadcastReceiver mBindReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.wearable.ble.bind.result".equals(intent.getAction())) {
                // A result without the extra defaults to 1 and counts as a failure.
                if (intent.getIntExtra("extra.wearable.ble.bind.result", 1) == 0) {
                    goOn(AddDeviceGuidActivity_bind_success.class);
                } else {
                    goOn(AddDeviceGuidActivity_bind_fail.class);
                }
            } else if (mBinding
                    && intent.getIntExtra("extra.wearable.ble.connect.status", -1) == 0) {
                // The bind request itself failed: WearableService drops the link without a
                // bind result.
                goOn(AddDeviceGuidActivity_bind_fail.class);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_guid_activity_bind);
        initViews();

        // One receiver takes both actions; onReceive tells them apart by action name.
        IntentFilter filter = new IntentFilter("action.wearable.ble.bind.result");
        filter.addAction("action.wearable.ble.connect.status");
        registerReceiver(mBindReceiver, filter);
        mReceiverRegistered = true;
    }

    private void initViews() {
        // A missing extra counts as START_FROM_SCAN.
        boolean fromConnect = getIntent().getIntExtra(EXTRA_START_FROM,
                START_FROM_SCAN) == START_FROM_CONNECT;
        findViewById(R.id.add_device_bind_need_bind_from_scan).setVisibility(
                fromConnect ? View.GONE : View.VISIBLE);
        findViewById(R.id.add_device_bind_need_bind_from_connect).setVisibility(
                fromConnect ? View.VISIBLE : View.GONE);
        mTip = (TextView) findViewById(R.id.add_device_need_bind_tip_1);

        mBtnCancel = (Button) findViewById(R.id.btn_add_device_need_bind_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Drop the link to the band that stays unbound
                Intent ble_cmd = new Intent("action.wearable.ble.connect.command");
                ble_cmd.putExtra("extra.wearable.ble.connect.command", 1);
                sendBroadcast(ble_cmd);
                finish();
            }
        });
        mBtnBind = (Button) findViewById(R.id.btn_add_device_need_bind_bind);
        mBtnBind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBinding = true;
                // Disabled so a second press cannot send command 3 again; it is not enabled again
                // here, as the screen is left through goOn or Cancel.
                mBtnBind.setEnabled(false);
                mTip.setText(R.string.str_bind_wait);
                Intent ble_cmd = new Intent("action.wearable.ble.connect.command");
                ble_cmd.putExtra("extra.wearable.ble.connect.command", 3);
                sendBroadcast(ble_cmd);
            }
        });
    }

    /**
     * Stops listening at once, so that the link being dropped after a failed bind does not start
     * a second screen before this one is destroyed.
     */
    private void goOn(Class<?> next) {
        unregisterBindReceiver();
        startActivity(new Intent(this, next));
        finish();
    }

    private void unregisterBindReceiver() {
        if (mReceiverRegistered) {
            unregisterReceiver(mBindReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Covers leaving by Cancel or back, where goOn never ran; after goOn the flag makes this a
        // no-op.
        unregisterBindReceiver();
        super.onDestroy();
    }

}
