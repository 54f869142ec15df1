/*
 * Shows the settings screen for the paired band and runs its firmware upgrade over BLE. Tapping
 * the upgrade button sets mIsUpgrading and calls requestGoToDfuMode, which asks the BlueTooth
 * singleton to put the band in OTA mode. Either the band's reply or a 3000 ms delayed message then
 * reaches handleGoToOta, which broadcasts connect command 1 and calls OtaManager.startOta with the
 * address captured in onResume. The OtaManager exists only while the OtaService binding made in
 * onResume is connected, and it reports progress through mCallback, whose methods update the
 * status text, progress bar and button visibility on the UI thread. While mIsUpgrading is true,
 * back presses and the device-info tap are ignored; the other handlers remove, add or replace a
 * band through confirmation dialogs.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.ble.stack.BlueTooth;
import com.obdarel.wearable.boomband.ble.stack.BlueTooth.BlueToothCommonListener;
import com.obdarel.wearable.boomband.ble.stack.BlueTooth.BlueToothOTAEnterOtaModeReceiverListener;
import com.obdarel.wearable.boomband.ota.IOtaCallback;
import com.obdarel.wearable.boomband.ota.OtaManager;
import com.obdarel.wearable.boomband.ota.OtaService;
import com.obdarel.wearable.boomband.tracker.Tracker;
import com.obdarel.wearable.boomband.ui.activities.device.AddDeviceGuidActivity_charge;
import com.obdarel.wearable.boomband.ui.activities.device.DeviceInformationFragment;
import com.obdarel.wearable.boomband.util.Constants;
import com.obdarel.wearable.boomband.util.SilentSleepManager;

@SuppressLint("NewApi")
public class DeviceSettingActivity extends Activity {
    /**
     * Used both as the log tag and as the fragment tag for the device information dialog.
     */
    private static final String TAG = "DFU";

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so handleGoToOta and
     * onBackPressed check it before use.
     */
    private OtaManager mOtaManager;

    /**
     * Holds the result of bindService from onResume; onPause unbinds only when it is true and then
     * clears it, so a failed bind is never unbound.
     */
    private boolean mIsBound;

    /**
     * Set in onResume only when the BLE state is 5 and an update is flagged; otherwise it keeps
     * its previous value, which is null before the first such resume.
     */
    private String mDeviceAddress;

    private TextView mDeviceName;
    private LinearLayout mDeviceArea;
    private LinearLayout mDeviceUpgradeArea;
    private LinearLayout mAddNewDevices;
    private TextView mUnBind;

    private TextView mUpgradeStatus;
    private ImageView mUpgradeAction;
    private ProgressBar mUpgradeProgress;
    private TextView mUpgradeProgressText;

    /**
     * Set true by the upgrade click and by the in-progress states, and false by the finished
     * states and by a failed OTA-mode request. While true, back presses and device-name taps do
     * nothing, and a STATE_IDLE report leaves the screen as it is.
     */
    private boolean mIsUpgrading;
    /**
     * Copy of the "rom_need_update" preference, read again on each resume. Together with a BLE
     * state of 5 and no upgrade running, it keeps the upgrade area shown when the service reports
     * STATE_IDLE.
     */
    private boolean mOtaVisualToUser;

    /**
     * Name of the preferences file that holds the "rom_need_update" flag. A successful upgrade
     * clears the flag, and so does removing the device.
     */
    public static final String PREF_ROM_INFO = "rom_info";

    private static final int MSG_DO_GO_TO_OTA = 0;
    /**
     * In milliseconds: the OTA start is forced 3 seconds after the band accepts the enter-OTA
     * command if no reply has come by then.
     */
    private static final int GO_TO_OTA_TIMEOUT = 3000;
    /**
     * The no-argument constructor binds to the looper of the thread that creates the activity, so
     * handleGoToOta runs there even when the message is posted from a Bluetooth listener.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){
                case MSG_DO_GO_TO_OTA:
                    handleGoToOta();
                    break;
            }
        };
    };

    private void handleGoToOta() {
        // The reply path and the delayed fallback both post MSG_DO_GO_TO_OTA. Removing pending
        // copies here means whichever arrives first cancels the other, so startOta is reached once
        // per request.
        mHandler.removeMessages(MSG_DO_GO_TO_OTA);
        // A late answer from the band no longer starts OTA again.
        BlueTooth.getInstance().registerOTAEnterOtaModeResponseReceiverListener(null);

        // Command value 1 on the connect-command action; the same broadcast is sent when the
        // device is removed or replaced.
        Intent ble_cmd = new Intent(
                "action.wearable.ble.connect.command");
        ble_cmd.putExtra(
                "extra.wearable.ble.connect.command",
                1);
        sendBroadcast(ble_cmd);

        // Does nothing if the OtaService binding has not connected yet.
        if(mOtaManager != null){
            mOtaManager.startOta(mDeviceAddress);
        }
    }

    /**
     * Registers the reply listener before queuing the command, so a reply to that command always
     * finds the listener in place.
     */
    private void requestGoToDfuMode() {
        mUpgradeStatus.setText(R.string.dfu_upgrade_go_to_dfu);

        final BlueTooth controller = BlueTooth.getInstance();
        controller
                .registerOTAEnterOtaModeResponseReceiverListener(new BlueToothOTAEnterOtaModeReceiverListener() {

                    @Override
                    public void onEnterOtaModeResponse(byte statusCode, byte errorCode) {
                        Log.v(TAG, "Receive OTA mode response, go to OTA mode!");
                        mHandler.sendEmptyMessage(MSG_DO_GO_TO_OTA);
                    }

                });
        // The command does not run immediately; it runs when the BlueTooth controller executes its
        // queued actions.
        controller.addAction(new Runnable() {
            @Override
            public void run() {
                controller.otaEnterOTAMode(new BlueToothCommonListener() {
                    @Override
                    public void onSuccess() {
                        // Fall back to OTA if the band never answers
                        mHandler.sendEmptyMessageDelayed(MSG_DO_GO_TO_OTA,
                                GO_TO_OTA_TIMEOUT);
                    }

                    @Override
                    public void onFailure() {
                        Log.v(TAG, "Failed to enter OTA mode, battery too low!");
                        // The listener may be called off the main thread, so the views are reset
                        // inside runOnUiThread. This puts the failure text, the unbind and
                        // add-device entries and a 0% bar back on screen.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mIsUpgrading = false;
                                mUpgradeStatus
                                        .setText(R.string.dfu_upgrade_failed);
                                mUnBind.setVisibility(View.VISIBLE);
                                mUpgradeProgress.setProgress(0);
                                mUpgradeProgressText.setText("0%");
                                mAddNewDevices.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Binder stub passed to OtaManager.registerCallback. Its methods may run on binder threads, so
     * each one computes any value first and then changes views only inside runOnUiThread.
     */
    private IOtaCallback mCallback = new IOtaCallback.Stub() {
        @Override
        public void onCurrentStatus(final int status) throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    switch (status) {
                        case OtaManager.STATE_IDLE:
                            // An idle report that arrives between the upgrade click and the start
                            // of the run must not undo the click's hidden buttons, so the reset
                            // happens only when no upgrade is under way here.
                            if (!mIsUpgrading) {
                                mUpgradeStatus
                                        .setText(R.string.dfu_upgrade_firmware);
                                mUnBind.setVisibility(View.VISIBLE);
                                mUpgradeProgress.setProgress(0);
                                mUpgradeProgressText.setText("0%");
                                mAddNewDevices.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Discovery failure and connect failure show the same "device not found"
                        // text and both reset the bar to 0%.
                        case OtaManager.STATE_IDLE_DISCOVERY:
                            mIsUpgrading = false;
                            mUpgradeStatus
                                    .setText(R.string.dfu_upgrade_can_not_found_device);
                            mUnBind.setVisibility(View.VISIBLE);
                            mUpgradeProgress.setProgress(0);
                            mUpgradeProgressText.setText("0%");
                            mAddNewDevices.setVisibility(View.VISIBLE);
                            break;
                        case OtaManager.STATE_IDLE_CONNECT:
                            mIsUpgrading = false;
                            mUpgradeStatus
                                    .setText(R.string.dfu_upgrade_can_not_found_device);
                            mUnBind.setVisibility(View.VISIBLE);
                            mUpgradeProgress.setProgress(0);
                            mUpgradeProgressText.setText("0%");
                            mAddNewDevices.setVisibility(View.VISIBLE);
                            break;
                        // Success fills the bar and clears the update flag, so the next onResume
                        // reads mOtaVisualToUser as false and the upgrade button stays hidden.
                        case OtaManager.STATE_IDLE_UPGRADE:
                            mIsUpgrading = false;
                            mUpgradeStatus
                                    .setText(R.string.dfu_upgrade_success);
                            mUnBind.setVisibility(View.VISIBLE);
                            mUpgradeProgress.setProgress(mUpgradeProgress
                                    .getMax());
                            mUpgradeProgressText.setText("100%");
                            mAddNewDevices.setVisibility(View.VISIBLE);
                            SharedPreferences prefs = getSharedPreferences(
                                    PREF_ROM_INFO, Context.MODE_PRIVATE);
                            // Writes only when the flag is set. commit writes synchronously on the
                            // UI thread.
                            if (prefs.getBoolean(
                                    "rom_need_update", false)) {
                                Editor editor = prefs.edit();
                                editor.putBoolean("rom_need_update", false);
                                editor.commit();
                            }
                            mUpgradeAction.setVisibility(View.INVISIBLE);
                            break;
                        // Error and disconnect keep the bar where the transfer stopped, unlike the
                        // discovery and connect failures, which reset it to 0%.
                        case OtaManager.STATE_IDLE_ERROR:
                            mIsUpgrading = false;
                            mUpgradeStatus.setText(R.string.dfu_upgrade_failed);
                            mUnBind.setVisibility(View.VISIBLE);
                            mAddNewDevices.setVisibility(View.VISIBLE);
                            break;
                        case OtaManager.STATE_IDLE_DISCONNECT:
                            mIsUpgrading = false;
                            mUpgradeStatus.setText(R.string.dfu_upgrade_failed);
                            mUnBind.setVisibility(View.VISIBLE);
                            mAddNewDevices.setVisibility(View.VISIBLE);
                            break;
                        // The in-progress states hide the unbind, add-device and upgrade controls,
                        // so no other device action can begin during a run.
                        case OtaManager.STATE_DISCOVERY:
                            mIsUpgrading = true;
                            mUpgradeStatus
                                    .setText(R.string.dfu_upgrade_connect_device);
                            mUpgradeAction.setVisibility(View.INVISIBLE);
                            mUnBind.setVisibility(View.INVISIBLE);
                            mUpgradeProgress.setProgress(0);
                            mUpgradeProgressText.setText("0%");
                            mAddNewDevices.setVisibility(View.INVISIBLE);
                            break;
                        case OtaManager.STATE_CONNECTING:
                            mIsUpgrading = true;
                            mUpgradeStatus
                                    .setText(R.string.dfu_upgrade_device_connected);
                            mUpgradeAction.setVisibility(View.INVISIBLE);
                            mUnBind.setVisibility(View.INVISIBLE);
                            mUpgradeProgress.setProgress(0);
                            mUpgradeProgressText.setText("0%");
                            mAddNewDevices.setVisibility(View.INVISIBLE);
                            break;
                        // The progress bar is left untouched here so that the percentages set by
                        // onFileTransfer stay visible.
                        case OtaManager.STATE_UPGRADING:
                            mIsUpgrading = true;
                            mUpgradeStatus
                                    .setText(R.string.dfu_upgrade_start_transfer_firmware);
                            mUpgradeAction.setVisibility(View.INVISIBLE);
                            mUnBind.setVisibility(View.INVISIBLE);
                            mAddNewDevices.setVisibility(View.INVISIBLE);
                            break;
                    }

                    // Read after the first switch, because both the retry offer and the visibility
                    // rule below depend on whether this value is 5.
                    BluetoothState bleState = BluetoothState.getInstance();
                    int cmdState = bleState.getBleState();
                    // After an unsuccessful run, offer the upgrade again while the band is connected
                    switch (status) {
                        case OtaManager.STATE_IDLE_DISCOVERY:
                        case OtaManager.STATE_IDLE_CONNECT:
                        case OtaManager.STATE_IDLE_ERROR:
                        case OtaManager.STATE_IDLE_DISCONNECT:
                            if (cmdState == 5) {
                                mUpgradeStatus
                                        .setText(R.string.dfu_upgrade_firmware);
                                mUpgradeAction.setVisibility(View.VISIBLE);
                                mUpgradeProgress.setProgress(0);
                                mUpgradeProgressText.setText("0%");
                            }
                            break;
                    }
                    // The area shows for any non-idle status, or for STATE_IDLE when an update is
                    // flagged, no upgrade is running and the state is 5. For example, STATE_IDLE
                    // with the flag true, mIsUpgrading false and state 5 shows the area on the top
                    // background; with the flag false it is gone and the single background is
                    // used.
                    if ((mOtaVisualToUser && !mIsUpgrading && cmdState == 5)
                            || status != OtaManager.STATE_IDLE) {
                        mDeviceUpgradeArea.setVisibility(View.VISIBLE);
                        mDeviceArea
                                .setBackgroundResource(R.drawable.list_bg_top);
                    } else {
                        mDeviceUpgradeArea.setVisibility(View.GONE);
                        mDeviceArea
                                .setBackgroundResource(R.drawable.list_bg_single);
                    }
                }
            });
        }

        @Override
        public void onDeviceDiscovery() throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Also marks an upgrade as running, so back presses are ignored from discovery
                    // onward even before a status report arrives.
                    mIsUpgrading = true;
                    mUpgradeStatus
                            .setText(R.string.dfu_upgrade_connect_device);
                    mUpgradeAction.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public void onDeviceConnected() throws RemoteException {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mUpgradeStatus
                            .setText(R.string.dfu_upgrade_device_connected);
                }
            });
        }

        @Override
        public void onDFUServiceFound() throws RemoteException {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mUpgradeStatus
                            .setText(R.string.dfu_upgrade_device_service_found);
                }
            });
        }

        @Override
        public void onDeviceDisconnected(final int step)
                throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Only the success, error and upgrading steps change the text. A disconnect at
                    // any other step leaves the current status text unchanged.
                    if (step == OtaManager.STATE_IDLE_UPGRADE) {
                        mUpgradeStatus.setText(R.string.dfu_upgrade_success);
                    } else if (step == OtaManager.STATE_IDLE_ERROR
                            || step == OtaManager.STATE_UPGRADING) {
                        mUpgradeStatus.setText(R.string.dfu_upgrade_failed);
                    }
                }
            });
        }

        @Override
        public void onFileTransferStarted() throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    mUpgradeStatus
                            .setText(R.string.dfu_upgrade_start_transfer_firmware);
                }
            });
        }

        @Override
        public void onFileTransfer(long sizeTotal, long sizeTransfered)
                throws RemoteException {
            // Multiplies before dividing in long arithmetic so small fractions don't truncate to
            // 0. For example, 37000 of 120000 bytes gives 3700000 / 120000 = 30, truncated toward
            // zero.
            final int percentage = (int) (100 * sizeTransfered / sizeTotal);
            runOnUiThread(new Runnable() {
                public void run() {
                    mUpgradeProgress.setProgress(percentage);
                    // Formats the value as, for example, "30%", since %% prints a literal percent
                    // sign.
                    mUpgradeProgressText.setText(String.format("%d%%",
                            percentage));
                }
            });
        }

        @Override
        public void onFileTransferCompleted() throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    mUpgradeStatus
                            .setText(R.string.duf_upgrade_transfer_complete);
                    // Jumps to the bar's maximum whatever the last reported percentage was.
                    mUpgradeProgress.setProgress(mUpgradeProgress.getMax());
                    mUpgradeProgressText.setText("100%");
                }
            });
        }

        @Override
        public void onFileTransferValidation() throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hides the whole upgrade area. The next onCurrentStatus call decides again
                    // whether the area is shown.
                    mDeviceUpgradeArea.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onError(String message, int errorCode)
                throws RemoteException {
            // Ignores the message and code and changes only the text; mIsUpgrading and the buttons
            // are left for the following status report to set.
            runOnUiThread(new Runnable() {
                public void run() {
                    mUpgradeStatus.setText(R.string.dfu_upgrade_failed);
                }
            });
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder iBinder) {
            // Because onResume binds on every resume, each new connection builds a fresh
            // OtaManager and registers the callback with it.
            mOtaManager = new OtaManager(iBinder);
            mOtaManager.registerCallback(mCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service connection is lost, not when unbindService is called from
            // onPause.
            mOtaManager.finish();
            mOtaManager = null;
        }
    };

    /**
     * Both paths that open the pairing guide also finish this screen. When Bluetooth is off, the
     * user is asked first: OK requests enabling the adapter and opens the guide without waiting
     * for the adapter to turn on, while Cancel just closes the dialog.
     */
    private void startAddDevice() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.str_choose_device_title).setMessage(
                    R.string.str_choose_bt_open_bt);
            dialog.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                                    .getDefaultAdapter();
                            bluetoothAdapter.enable();
                            startActivity(new Intent(DeviceSettingActivity.this,
                                    AddDeviceGuidActivity_charge.class));
                            DeviceSettingActivity.this.finish();
                        }
                    });
            dialog.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dialog.create().show();
        } else {
            startActivity(new Intent(this, AddDeviceGuidActivity_charge.class));
            this.finish();
        }
    }

    private void startDeleteDevice() {
        AlertDialog.Builder confirmDeleteDialog = new AlertDialog.Builder(this);
        confirmDeleteDialog.setTitle(R.string.str_remove_devices_title)
                .setMessage(R.string.str_remove_device_content);
        confirmDeleteDialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores empty values in Tracker, so the Tracker.hasTracker checks in
                        // onResume and in the add-device click change path from now on.
                        Tracker.setTracker(DeviceSettingActivity.this, "", "");
                        SharedPreferences prefs = getSharedPreferences(
                                PREF_ROM_INFO, Context.MODE_PRIVATE);
                        Editor edit = prefs.edit();
                        edit.putBoolean("rom_need_update",
                                false);
                        edit.commit();
                        // Hides the device and upgrade areas right away, without waiting for the
                        // next onResume.
                        mDeviceArea.setVisibility(View.GONE);
                        mDeviceUpgradeArea.setVisibility(View.GONE);
                        Intent change_to_phone_mode = new Intent(
                                Constants.ACTION_CHANGE_TO_PHONE_INTENT);
                        sendBroadcast(change_to_phone_mode);

                        Intent ble_cmd = new Intent(
                                "action.wearable.ble.connect.command");
                        ble_cmd.putExtra(
                                "extra.wearable.ble.connect.command",
                                1);
                        sendBroadcast(ble_cmd);
                        // Silent mode is turned off only when a manager instance is returned.
                        SilentSleepManager sm = SilentSleepManager.getInstance(DeviceSettingActivity.this);
                        if (sm != null) {
                            sm.setSilentMode(false);
                        }
                    }
                });
        confirmDeleteDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        confirmDeleteDialog.create().show();
    }

    /**
     * After confirmation, sends connect command 1 and then runs the same flow as adding a device,
     * which may show its own Bluetooth dialog.
     */
    private void startReplaceDevice() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.str_connected_device_tips).setMessage(
                R.string.str_replace_device_tips);
        dialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent ble_cmd = new Intent(
                                "action.wearable.ble.connect.command");
                        ble_cmd.putExtra(
                                "extra.wearable.ble.connect.command",
                                1);
                        sendBroadcast(ble_cmd);
                        startAddDevice();
                    }
                });
        dialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dialog.create().show();
    }

    private void showDeviceInformation() {
        DeviceInformationFragment deviceInformationFragment = DeviceInformationFragment
                .newInstance();
        deviceInformationFragment.show(getFragmentManager(),
                TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        // startService keeps OtaService running on its own, so the unbind in onPause does not end
        // it the way ending a pure binding would.
        Intent startServiceIntent = new Intent(this, OtaService.class);
        startService(startServiceIntent);
        setupViews();
    }

    private void setupViews() {
        ImageButton deviceSettingBack = (ImageButton) findViewById(R.id.back);
        deviceSettingBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves as the back key does.
                onBackPressed();
            }
        });

        mDeviceName = (TextView) findViewById(R.id.device_name);
        mDeviceName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while an upgrade is running.
                if (!mIsUpgrading) {
                    showDeviceInformation();
                }
            }
        });
        mDeviceArea = (LinearLayout) findViewById(R.id.device_info_area);
        mDeviceUpgradeArea = (LinearLayout) findViewById(R.id.device_upgrade_area);
        // First lookup of the unbind view. The listener set here is replaced further down by the
        // one that opens the delete dialog.
        mUnBind = (TextView) findViewById(R.id.unbind_device);
        mUnBind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        mUpgradeStatus = (TextView) findViewById(R.id.upgrade_status);
        mUpgradeAction = (ImageView) findViewById(R.id.upgrade_action);
        mUpgradeAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the controls and sets mIsUpgrading before sending the request, so a
                // STATE_IDLE report that arrives in the meantime will not bring them back.
                mUnBind.setVisibility(View.INVISIBLE);
                mAddNewDevices.setVisibility(View.INVISIBLE);
                mUpgradeAction.setVisibility(View.INVISIBLE);
                mIsUpgrading = true;
                requestGoToDfuMode();
            }
        });
        mUpgradeProgress = (ProgressBar) findViewById(R.id.upgrade_progress);
        mUpgradeProgressText = (TextView) findViewById(R.id.upgrade_progress_text);

        // Same view id as above, so this setOnClickListener replaces the empty listener, and
        // tapping unbind opens the delete dialog.
        mUnBind = (TextView) findViewById(R.id.unbind_device);
        mUnBind.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startDeleteDevice();
            }
        });

        mAddNewDevices = (LinearLayout) findViewById(R.id.add_device_area);
        mAddNewDevices.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a device already stored, the replace dialog comes first; otherwise the add
                // flow starts straight away.
                if (Tracker.hasTracker(DeviceSettingActivity.this)) {
                    startReplaceDevice();
                } else {
                    startAddDevice();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Swallowed while an upgrade runs; the toolbar back button also goes through here.
        // Otherwise the OtaManager is reset when bound, and then the default back behaviour runs.
        if (!mIsUpgrading) {
            if (mOtaManager != null) {
                mOtaManager.reset();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Device presence is checked on every resume, so a removal made on another screen is
        // reflected when this screen comes back.
        if (Tracker.hasTracker(DeviceSettingActivity.this)) {
            mDeviceArea.setVisibility(View.VISIBLE);
        } else {
            mDeviceArea.setVisibility(View.GONE);
            mDeviceUpgradeArea.setVisibility(View.GONE);
        }

        SharedPreferences prefs = getSharedPreferences(PREF_ROM_INFO,
                Context.MODE_PRIVATE);
        mOtaVisualToUser = prefs
                .getBoolean("rom_need_update", false);
        Intent intent = new Intent(this, OtaService.class);
        // Binds on every resume. onPause undoes this by unregistering the callback and unbinding,
        // so the two calls must stay paired, whether or not the connection has come by then.
        mIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        BluetoothState btState = BluetoothState.getInstance();
        btState.getBleState();
        // The upgrade button appears only when the state is 5 and an update is flagged. The
        // address captured here is the one handleGoToOta later passes to startOta.
        if (btState.getBleState() == 5
                && mOtaVisualToUser) {
            mDeviceArea.setBackgroundResource(R.drawable.list_bg_top);
            mUpgradeAction.setVisibility(View.VISIBLE);
            mDeviceAddress = btState.getDeviceAddress();
        } else {
            mDeviceArea.setBackgroundResource(R.drawable.list_bg_single);
            mDeviceUpgradeArea.setVisibility(View.GONE);
            mUpgradeAction.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is unregistered before unbinding, so the service stops calling into this
        // screen while it is paused.
        if (mOtaManager != null) {
            mOtaManager.unregisterCallback(mCallback);
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }
}
