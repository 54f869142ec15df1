/*
 * Runs the scan step of the add-device guide, driven by broadcasts. At creation it registers for
 * the connect-status broadcast, then broadcasts connect command 0. Each status that arrives either
 * moves the guide on or is ignored while the scan continues. Any move forward goes through goOn,
 * which unregisters the receiver, starts the next screen and finishes this one. onDestroy
 * unregisters the receiver when the user leaves without a final status.
 */
package com.obdarel.wearable.boomband.ui.activities.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.obdarel.wearable.boomband.R;

/**
 * Scan step of the add-device guide. Asks WearableService to scan (connect command 0) and follows
 * the connect status: a band that needs binding goes on to the bind step, a band already bound to
 * this phone to the success step, and no band found or a failed link to the connect-fail step.
 */
public class AddDeviceGuidActivity_connect extends Activity {
    private static final String TAG = AddDeviceGuidActivity_connect.class.getSimpleName();
    /**
     * Tracks whether the receiver is registered, so that goOn and onDestroy can both unregister
     * without a second unregisterReceiver call. A second call would throw
     * IllegalArgumentException.
     */
    private boolean mReceiverRegistered;

    private BroadcastReceiver mConnectStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reads as -1 and falls into the default branch, so it
            // is ignored.
            int status = intent.getIntExtra("extra.wearable.ble.connect.status", -1);
            switch (status) {
                case 0: // no band found, or the link failed
                    goOn(new Intent(AddDeviceGuidActivity_connect.this,
                            AddDeviceGuidActivity_connect_fail.class));
                    break;
                case 4: // connected, but the band is not bound to this phone
                    Intent bind = new Intent(AddDeviceGuidActivity_connect.this,
                            AddDeviceGuidActivity_bind.class);
                    // The bind step is told it was started from the scan.
                    bind.putExtra(AddDeviceGuidActivity_bind.EXTRA_START_FROM,
                            AddDeviceGuidActivity_bind.START_FROM_SCAN);
                    goOn(bind);
                    break;
                case 5: // the band is already bound to this phone and logged in
                    goOn(new Intent(AddDeviceGuidActivity_connect.this,
                            AddDeviceGuidActivity_bind_success.class));
                    break;
                default: // 1 waiting to retry, 2 scanning, 3 connecting: keep waiting
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_guid_activity_connect);

        // The receiver is registered before the command is sent, so a status that comes back
        // quickly is not missed.
        registerReceiver(mConnectStatusReceiver,
                new IntentFilter("action.wearable.ble.connect.status"));
        mReceiverRegistered = true;

        // This is the command to scan and connect; WearableService acts on it.
        Intent ble_cmd = new Intent("action.wearable.ble.connect.command");
        ble_cmd.putExtra("extra.wearable.ble.connect.command", 0);
        sendBroadcast(ble_cmd);
    }

    /**
     * Stops listening at once, so that a later status (the bind step's own failure, say) does
     * not start a second screen before this one is destroyed.
     */
    private void goOn(Intent next) {
        unregisterStatusReceiver();
        startActivity(next);
        finish();
    }

    /**
     * Guarded by mReceiverRegistered, so calling it twice is harmless.
     */
    private void unregisterStatusReceiver() {
        if (mReceiverRegistered) {
            unregisterReceiver(mConnectStatusReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Covers leaving by Back before any final status arrives.
        unregisterStatusReceiver();
        super.onDestroy();
    }

}
