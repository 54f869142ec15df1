/*
 * Keeps the phone's link with a Bluetooth LE wristband alive as a long-running service and turns
 * the link's events into app broadcasts, stored data and band commands. Connect commands arrive by
 * broadcast and go on to the connection state machine, and that state machine's state broadcasts
 * come back to the Receiver. A connected state leads through handleDeviceConnected to login or
 * bind, whose success handlers start the battery, device-information and hourly data timers that a
 * disconnect stops again. The BluetoothState singleton holds the shared link state: timers,
 * handlers and the receiver all write and read it. A call-state listener and low-battery and
 * completion-rate alerts run alongside, gated by that same state.
 */
package com.obdarel.wearable.boomband.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obdarel.wearable.boomband.AppManager;
import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.alarm.CompletionRate;
import com.obdarel.wearable.boomband.alarm.NotificationUtil;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothLeStateMachine;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.ble.model.SleepBlueTooth;
import com.obdarel.wearable.boomband.ble.model.SportBlueTooth;
import com.obdarel.wearable.boomband.ble.stack.BlueTooth;
import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.preference.PlanPreference;
import com.obdarel.wearable.boomband.preference.ProfilePreference;
import com.obdarel.wearable.boomband.sleep.SleepController;
import com.obdarel.wearable.boomband.sleep.SleepDetail;
import com.obdarel.wearable.boomband.sleep.SleepSettingDetail;
import com.obdarel.wearable.boomband.sport.Sport;
import com.obdarel.wearable.boomband.sport.SportController;
import com.obdarel.wearable.boomband.sync.SettingsSyncManager;
import com.obdarel.wearable.boomband.tracker.Tracker;
import com.obdarel.wearable.boomband.ui.activities.device.AddDeviceGuidActivity_bind;
import com.obdarel.wearable.boomband.util.Constants;
import com.obdarel.wearable.boomband.util.LogUtil;
import com.obdarel.wearable.boomband.util.SilentSleepManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WearableService extends Service {
    private static final String TAG = "WearableService";
    /**
     * Default scan retry count, used only when an incoming scan command carries no retry count
     * (the -2 default of handleConnectCommandIntent).
     */
    private static int SCAN_RETRY_COUNT = 1;
    /**
     * Retry count put on every connect command this service starts itself, handed to setBindOk,
     * and used as the default when a forwarded connect command has none.
     */
    private static int CONNECT_RETRY_COUNT = -1;
    private static final int SYNC_DATE_CODE = 10001;
    private BluetoothLeStateMachine mBluetoothStateMachine;
    private Context mContext;
    private Receiver mReceiver;
    /**
     * True only after the band accepted setTime in setTimeAndSyncMode and false after a refusal;
     * together with state-machine state 4 it gates data requests and the call answer and deny
     * commands.
     */
    private boolean mSetTimeOk = false;
    private BlueTooth mBlueTooth;
    private PlanPreference mPlanMgr;
    private ProfilePreference mProfileMgr;
    private AlarmPreference mWarnMgr;
    private TelephonyManager mTelephonyManager;
    /**
     * Each timer field is null while its job is stopped, and a non-null value is the only signal a
     * running task checks before it schedules its next run. A cancelled java.util.Timer cannot
     * take new tasks, so every reschedule builds a new Timer.
     */
    private Timer mReadBatteryLevelTimer =  null;
    private Timer mDeviceInformationTimer = null;
    /**
     * The same instance is registered in onCreate and unregistered in onDestroy, which only works
     * because the field is never replaced.
     */
    private final MyPhoneStateListener mPhoneStateListener = new MyPhoneStateListener();

    private SettingsSyncManager mSettingSyncManager;

    /**
     * Lower low-battery threshold in percent; receiving a level below it raises the 10 alert.
     */
    public static final int BATTERY_PERCENT_FIRST_LEVEL = 10;

    /**
     * Upper low-battery threshold in percent; receiving a level below it (but not below 10) raises
     * the 20 alert.
     */
    public static final int BATTERY_PERCENT_SECOND_LEVEL = 20;

    /**
     * 1000 * 60 * 60 = 3,600,000 ms between background data requests.
     */
    private final int REQUEST_DATA_INTERVAL = 1000 * 60 * 60;// 1hour

    private Timer mRequestDataTimer = null;
    /**
     * Set from the foreground and background broadcasts; it picks the sync mode in
     * handleNeedSportDataSync and stops the hourly request while the app is in front.
     */
    private boolean mIsMainActivityInForeground = false;
    private SilentSleepManager mSilentSleepManager;
    /**
     * Latch so each threshold alerts once; it opens again only when the level rises above the
     * threshold or the state machine reports state 0.
     */
    private boolean mCanLowBatteryAlarmAtFirstLevel = true;
    private boolean mCanLowBatteryAlarmAtSecondLevel = true;
    /**
     * 1000 + 4 = 1004; one fixed id, so a new low-battery notification replaces the old one and
     * the receiver can cancel it by id.
     */
    public static final int NOTIFICATION_ID = 1000 + 4;

    /**
     * One-shot task that schedules its own next run one interval later, so runs never overlap and
     * stopping needs only the field set to null.
     */
    class RequestDataTimeTask extends TimerTask {
        @Override
        public void run() {

            // The request is made first; it goes out only in the background while BluetoothState
            // is 5.
            handleNeedSendRequestData();

            // do next once time, unless stopped meanwhile
            synchronized (WearableService.this) {
                // stopRequestDataTime nulls the field under the same service lock, so a run
                // already in progress after a stop sees null and does not bring the timer back.
                // Cancelling the timer from its own task lets the current run finish.
                if (mRequestDataTimer != null) {
                    mRequestDataTimer.cancel();
                    mRequestDataTimer = new Timer();
                    mRequestDataTimer.schedule(new RequestDataTimeTask(), REQUEST_DATA_INTERVAL);
                }
            }
        }
    }

    /**
     * Starts a chain of four device-information reads, each callback starting the next and storing
     * its value in BluetoothState. A failed manufacturer read still goes on to the model number,
     * while the later links continue only on errorCode 0, so the chain ends at the first of those
     * that fails. DeviceInformationTimeTask restarts the whole chain every 5 s until all four
     * values are present.
     */
    private void readManufactureName() {
        mBluetoothStateMachine.readManufactureName(new BluetoothLeStateMachine.ReadDeviceInformationCallback() {

            @Override
            public void onFinish(int errorCode, String value) {
                if (errorCode == 0) {
                    BluetoothState.getInstance().setManufactureName(value);
                }

                // Outside the errorCode check, so the model number is read whether or not the
                // manufacturer read worked.
                readModelNumber();
            }
        });
    }

    private void readModelNumber() {
        mBluetoothStateMachine.readModelNumber(new BluetoothLeStateMachine.ReadDeviceInformationCallback() {

            @Override
            public void onFinish(int errorCode, String value) {
                if (errorCode == 0) {
                    BluetoothState.getInstance().setModelNumber(value);
                    readHardwareRevision();
                }
            }
        });
    }

    private void readHardwareRevision() {
        mBluetoothStateMachine.readHardwareRevision(new BluetoothLeStateMachine.ReadDeviceInformationCallback() {

            @Override
            public void onFinish(int errorCode, String value) {
                if (errorCode == 0) {
                    BluetoothState.getInstance().setHardwareRevision(value);
                    readSoftwareRevision();
                }
            }
        });
    }

    private void readSoftwareRevision() {
        mBluetoothStateMachine.readSoftwareRevision(new BluetoothLeStateMachine.ReadDeviceInformationCallback() {

            @Override
            public void onFinish(int errorCode, String value) {
                if (errorCode == 0) {
                    BluetoothState.getInstance().setSoftwareRevision(value);
                }
            }
        });
    }

    /**
     * Reads the battery level and, in the same run, schedules the next read 5 minutes later. The
     * read's callback either schedules a 10 s retry (errorCode -1) or broadcasts the level; both
     * branches replace mReadBatteryLevelTimer, so whichever block runs later cancels the timer the
     * other created.
     */
    class BatteryLevelTimeTask extends TimerTask {

        @Override
        public void run() {

            mBluetoothStateMachine.readBatterLevel(new BluetoothLeStateMachine.ReadBatteryLevelCallback() {

                @Override
                public void onFinish(int errorCode, int value) {
                    // Stored before the error check, so BluetoothState holds the callback's value
                    // even when the read failed.
                    BluetoothState.getInstance().setBatteryLevel(value);

                    if (errorCode == -1) {// re-read, unless stopped meanwhile

                        synchronized (WearableService.this) {
                            if (mReadBatteryLevelTimer != null) {
                                mReadBatteryLevelTimer.cancel();
                                mReadBatteryLevelTimer.purge();

                                // after 10s read battery level again
                                mReadBatteryLevelTimer = new Timer();
                                // Retry 10,000 ms later instead of waiting the full 5 minutes.
                                mReadBatteryLevelTimer.schedule(new BatteryLevelTimeTask(), 10000);
                            }
                        }

                    } else {// no error

                        // This service's own Receiver also listens for this action and, on it,
                        // runs the low-battery threshold checks using the level just stored in
                        // BluetoothState.
                        Intent intent = new Intent(
                                "action.wearable.ble.battery.level");
                        intent.putExtra("extra.wearable.ble.battery.level", value);
                        sendBroadcast(intent);
                    }
                }
            });

            // read battery after 5m, unless stopped meanwhile
            synchronized (WearableService.this) {
                if (mReadBatteryLevelTimer != null) {
                    mReadBatteryLevelTimer.cancel();
                    mReadBatteryLevelTimer = new Timer();
                    // 1000 * 60 * 5 = 300,000 ms until the next periodic read.
                    mReadBatteryLevelTimer.schedule(new BatteryLevelTimeTask(), 1000 * 60 * 5);
                }
            }
        }
    }

    /**
     * Stops any existing timer first, so the calls from onCreate, bind and login leave exactly one
     * battery timer; the first read comes 1,000 ms later.
     */
    private synchronized void startBatteryLevelTime() {
        stopBatteryLevelTime();
        mReadBatteryLevelTimer = new Timer();
        // read battery after 1s
        mReadBatteryLevelTimer.schedule(new BatteryLevelTimeTask(), 1000);
    }

    /**
     * Cancel, purge and null under the service lock; the null tells a task already running not to
     * reschedule.
     */
    private synchronized void stopBatteryLevelTime() {
        if (mReadBatteryLevelTimer != null) {
            mReadBatteryLevelTimer.cancel();
            mReadBatteryLevelTimer.purge();
            mReadBatteryLevelTimer = null;
        }
    }

    /**
     * Polls BluetoothState: when all four device-information values are non-null it stops polling
     * and broadcasts them; otherwise it restarts the read chain and checks again 5 s later.
     * handleDeviceDisconnected clears the four values, so after a reconnect they are read again
     * rather than reused.
     */
    class DeviceInformationTimeTask extends TimerTask {

        @Override
        public void run() {
            if (BluetoothState.getInstance().getManufactureName() != null
                    && BluetoothState.getInstance().getModelNumber() != null
                    && BluetoothState.getInstance().getHardwareRevision() != null
                    && BluetoothState.getInstance().getSoftwareRevision() != null) {

                // stop retry
                stopDeviceInformationTime();

                // Reached only when every value is non-null, so no extra in this broadcast is
                // null.
                Intent intent = new Intent(
                        "action.wearable.ble.device.information");
                intent.putExtra("extra.wearable.ble.device.information.manufacture.name",
                        BluetoothState.getInstance().getManufactureName());
                intent.putExtra("extra.wearable.ble.device.information.model.number",
                        BluetoothState.getInstance().getModelNumber());
                intent.putExtra(
                        "extra.wearable.ble.device.information.hardware.revision",
                        BluetoothState.getInstance().getHardwareRevision());
                intent.putExtra(
                        "extra.wearable.ble.device.information.software.revision",
                        BluetoothState.getInstance().getSoftwareRevision());
                sendBroadcast(intent);

            } else {
                // A chain started on an earlier tick may still be running when this one starts.
                readManufactureName();

                // if not read all info then retry after 5s, unless stopped meanwhile
                synchronized (WearableService.this) {
                    if (mDeviceInformationTimer != null) {
                        mDeviceInformationTimer.cancel();
                        mDeviceInformationTimer = new Timer();
                        mDeviceInformationTimer.schedule(new DeviceInformationTimeTask(), 5000);
                    }
                }
            }
        }
    }

    /**
     * First check 1,000 ms later. Unlike the battery timer, this start does not stop an existing
     * timer first.
     */
    private void startDeviceInformationTime() {
        mDeviceInformationTimer = new Timer();
        // read device information after 1s
        mDeviceInformationTimer.schedule(new DeviceInformationTimeTask(), 1000);
    }

    private synchronized void stopDeviceInformationTime() {
        if (mDeviceInformationTimer != null) {
            mDeviceInformationTimer.cancel();
            mDeviceInformationTimer.purge();
            mDeviceInformationTimer = null;
        }
    }

    /**
     * The first request comes one full interval after login or bind; later ones are scheduled by
     * RequestDataTimeTask itself.
     */
    private void startRequestDataTime() {
        mRequestDataTimer = new Timer();
        // request data after REQUEST_DATA_INTERVAL
        mRequestDataTimer.schedule(new RequestDataTimeTask(), REQUEST_DATA_INTERVAL);
    }

    /**
     * Cancels the hourly request and nulls the field, so a task already running does not
     * reschedule.
     */
    private synchronized void stopRequestDataTime() {
        if (mRequestDataTimer != null) {
            mRequestDataTimer.cancel();
            mRequestDataTimer.purge();
            mRequestDataTimer = null;
        }
    }

    /**
     * Sends connect command 2 to the state machine with the stored tracker address, but only when
     * a tracker is stored. The reset and login-failure paths call it right after a command 1
     * broadcast.
     */
    public void handleNeedSendConnectCommandAgain() {
        if (Tracker.hasTracker(WearableService.this)) {
            Intent intent = new Intent("action.wearable.ble.statemachine.connect.command");
            intent.putExtra("extra.wearable.ble.statemachine.connect.command",
                    2);
            intent.putExtra(
                    "extra.wearable.ble.statemachine.connect.command.retry.count",
                    CONNECT_RETRY_COUNT);
            intent.putExtra(
                    "extra.wearable.ble.statemachine.connect.command.device.address",
                    Tracker.getTrackerAddress(WearableService.this));
            sendBroadcast(intent);
        }
    }

    /**
     * Resets the shared link state, registers the receivers and the call listener, starts the
     * battery timer and, if a tracker is stored, asks the state machine to connect to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Clears whatever state and address the singleton still held, before any receiver can
        // react.
        BluetoothState.getInstance().setBleState(-1);
        BluetoothState.getInstance().setDeviceAddress(null);
        mContext = this;
        // Registered before the connect broadcast at the end, so any state broadcast that follows
        // it finds the receiver in place.
        initReceiver();
        mBlueTooth = BlueTooth.getInstance();
        mPlanMgr = PlanPreference.getInstance(this);
        mProfileMgr = ProfilePreference.getInstance(this);
        mWarnMgr = AlarmPreference.getInstance(this);

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_CALL_STATE delivers ringing, off-hook and idle changes to onCallStateChanged.
        mTelephonyManager.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        mSettingSyncManager = SettingsSyncManager.getInstance(this);

        // The same singleton that onDestroy later finalizes.
        mBluetoothStateMachine = BluetoothLeStateMachine.getInstance(getApplicationContext());

        // The battery timer runs from creation, before any connection exists; bind and login
        // restart it.
        startBatteryLevelTime();

        mSilentSleepManager = SilentSleepManager.getInstance(this);

        // Same broadcast as handleNeedSendConnectCommandAgain: command 2 with the stored address
        // and CONNECT_RETRY_COUNT.
        if (Tracker.hasTracker(this)) {
            Intent intent = new Intent("action.wearable.ble.statemachine.connect.command");
            intent.putExtra("extra.wearable.ble.statemachine.connect.command",
                    2);
            intent.putExtra(
                    "extra.wearable.ble.statemachine.connect.command.retry.count",
                    CONNECT_RETRY_COUNT);
            intent.putExtra(
                    "extra.wearable.ble.statemachine.connect.command.device.address",
                    Tracker.getTrackerAddress(WearableService.this));
            sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it; onCreate then
        // reconnects the stored tracker. The intent itself is ignored.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared state first, then sends command 1, the code the existing comments call
        // finalize.
        BluetoothState.getInstance().setBleState(-1);
        BluetoothState.getInstance().setDeviceAddress(null);
        Intent intent = new Intent("action.wearable.ble.statemachine.connect.command");
        intent.putExtra("extra.wearable.ble.statemachine.connect.command",
                1);
        sendBroadcast(intent);

        mBluetoothStateMachine.finalize();
        // A single unregisterReceiver removes every filter that initReceiver registered for this
        // receiver instance.
        unregisterReceiver(mReceiver);

        // The three timers are stopped so none of their tasks schedules a new run after the
        // service is gone.
        stopBatteryLevelTime();

        stopDeviceInformationTime();

        stopRequestDataTime();

        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable: clients reach the service only through broadcasts.
        return null;
    }

    private void initReceiver() {
        // One Receiver instance registered once per action; each sender must hold
        // PERMISSION_BAND_COMMAND.
        mReceiver = new Receiver(this);
        mReceiver.registerAction(Constants.BRACELET_REQUEST_DATA_INTENT);
        mReceiver.registerAction(Constants.BRACELET_SEND_TEST_DATA_INTENT);
        mReceiver.registerAction(Constants.ACTION_CHANGE_TO_PHONE_INTENT);
        mReceiver.registerAction(Constants.ACTION_CHANGE_TO_BRACELET_INTENT);
        mReceiver.registerAction(Constants.ACTION_WARN_FINISH_RATE_INTENT);
        mReceiver.registerAction(Constants.ACTION_GET_DATA_FOREGROUND);
        mReceiver.registerAction(Constants.ACTION_GET_DATA_BACKGROUND);
        mReceiver.registerAction(Constants.ACTION_PROFILE_CHANGE_INTENT);
        mReceiver.registerAction(Constants.ACTION_CLOCK_INTENT);

        // Connect commands from the UI, state reports from the state machine, and the
        // battery-level broadcast this service sends itself.
        mReceiver.registerAction("action.wearable.ble.connect.command");
        mReceiver.registerAction("action.wearable.ble.statemachine.connect.state");
        mReceiver.registerAction("action.wearable.ble.battery.level");
    }

    /**
     * Dispatches every registered broadcast by action. It also keeps the low-battery latches,
     * which only the battery-level branch changes.
     */
    class Receiver extends BroadcastReceiver {
        Context mContext;

        public Receiver(Context context) {
            mContext = context;
        }

        /**
         * Each call adds one more filter for the same receiver. With a null scheduler, onReceive
         * runs on the main thread.
         */
        public void registerAction(String action) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            mContext.registerReceiver(this, intentFilter, Constants.PERMISSION_BAND_COMMAND, null);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Constants.BRACELET_REQUEST_DATA_INTENT)) {
                // A data request goes out only in state-machine state 4 and after the band
                // accepted the time.
                if (mBluetoothStateMachine.getStateMachineState() == 4
                        && mSetTimeOk) {
                    mBlueTooth.requestData(new BlueTooth.BlueToothCommonListener() {

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            } else if (action.equals("action.wearable.ble.connect.command")) {
                // Forwards UI connect commands to the state machine.
                handleConnectCommandIntent(intent);
            } else if (action
                    .equals("action.wearable.ble.statemachine.connect.state")) {
                // Applies the state machine's state reports.
                handleStateMachineStateIntent(intent);
            } else if (action.equals(Constants.BRACELET_SEND_TEST_DATA_INTENT)) {
                // test data is ignored
            } else if (Constants.ACTION_WARN_FINISH_RATE_INTENT.equals(action)) {
                // No warning when the completion-rate switch is off or the target percent is 100
                // or more. Otherwise a dialog appears when the app is in the foreground, and a
                // notification when it is not.
                if (CompletionRate.isOn(context)) {
                    if (CompletionRate.getFinishRateWarnPercent(WearableService.this) < 100) {
                        boolean running = AppManager.getAppManager().isRunningForeground(context);
                        if (running) {
                            showFinishRateWarnDialog();
                        } else {
                            NotificationUtil.showCompletionRateNotification(context);
                        }
                    }
                }
            } else if (action.equals(Constants.ACTION_GET_DATA_FOREGROUND)) {
                // The flag is set before the sync, so handleNeedSportDataSync picks mode 1 here
                // and mode 0 in the background branch.
                mIsMainActivityInForeground = true;
                handleNeedSportDataSync();
            } else if (action.equals(Constants.ACTION_GET_DATA_BACKGROUND)) {
                mIsMainActivityInForeground = false;
                handleNeedSportDataSync();
            } else if (action.equals("action.wearable.ble.battery.level")) {
                // Reads the level from BluetoothState rather than from the intent extra; for this
                // service's own broadcast the two match, because the timer stores the level before
                // broadcasting.
                BluetoothState bs = BluetoothState.getInstance();
                if (bs != null) {
                    int power = bs.getBatteryLevel();
                    // -1 is what handleDeviceDisconnected stores, so no alarm fires without a
                    // connected band.
                    if (-1 != power) {
                        // Worked example with both latches open: level 15 skips the first check
                        // and alerts at 20 (second latch closed). Level 8 then alerts at 10 and
                        // closes both latches. Level 25 reopens the first, cancels the
                        // notification and reopens the second. Exactly 10 or 20 fail both < and >,
                        // so nothing changes.
                        if (power > BATTERY_PERCENT_FIRST_LEVEL
                                && !mCanLowBatteryAlarmAtFirstLevel) {
                            mCanLowBatteryAlarmAtFirstLevel = true;
                        }

                        if (power > BATTERY_PERCENT_SECOND_LEVEL
                                && !mCanLowBatteryAlarmAtSecondLevel) {
                            // Recovery above 20 removes the pending low-battery notification that
                            // uses the shared id.
                            NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.cancel(WearableService.NOTIFICATION_ID);
                            mCanLowBatteryAlarmAtSecondLevel = true;
                        }

                        // The 10 alert closes the second latch too, so no 20 alert follows until
                        // the level climbs back above 20.
                        if (power < BATTERY_PERCENT_FIRST_LEVEL
                                && mCanLowBatteryAlarmAtFirstLevel) {
                            alarmLowBattery(BATTERY_PERCENT_FIRST_LEVEL);
                            mCanLowBatteryAlarmAtFirstLevel = false;
                            mCanLowBatteryAlarmAtSecondLevel = false;
                        } else if (power < BATTERY_PERCENT_SECOND_LEVEL
                                && mCanLowBatteryAlarmAtSecondLevel) {
                            alarmLowBattery(BATTERY_PERCENT_SECOND_LEVEL);
                            mCanLowBatteryAlarmAtSecondLevel = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs when the band reports a successful bond. It pushes the profile and plan, marks the
     * state machine bound, publishes state 5 with the address, and restarts the information and
     * battery timers. It then sets the time, which triggers a data sync once the band accepts it,
     * pushes clock and anti-loss settings, starts the hourly request and stores the tracker. Last
     * come the bracelet-mode, bind-result and connect-status broadcasts.
     */
    private void handleBindSuccess(final String deviceAddress, final String deviceName) {
        // send user profile and plan to bracelet
        sendProfileAndPlanSync();

        // Passes the same CONNECT_RETRY_COUNT that the service's own connect commands use.
        mBluetoothStateMachine.setBindOk(CONNECT_RETRY_COUNT, deviceAddress);

        // 5 is the state that handleNeedSendRequestData and handleNeedSportDataSync require before
        // they talk to the band.
        BluetoothState.getInstance().setBleState(5);
        BluetoothState.getInstance().setDeviceAddress(deviceAddress);

        // so we update this device's information again
        startDeviceInformationTime();

        // so we update this device's battery level again
        startBatteryLevelTime();

        // add mode, update time.
        setTimeAndSyncMode(deviceAddress, deviceName);

        // update phone loss and alarm clock information
        updateClockListAndPhoneLoss();

        // update data per hour
        startRequestDataTime();

        // regist handing info
        registHandringInfo(mContext, deviceAddress, deviceName);

        // send event
        Intent intentUI = new Intent("action.wearable.ble.bind.result");
        // 0 here marks success; the bond failure path sends 1 on the same extra.
        intentUI.putExtra("extra.wearable.ble.bind.result",
                0);
        // The bracelet-mode switch is broadcast before the bind result.
        mContext.sendBroadcast(new Intent(Constants.ACTION_CHANGE_TO_BRACELET_INTENT));
        mContext.sendBroadcast(intentUI);

        Intent intent = new Intent("action.wearable.ble.connect.status");
        intent.putExtra("extra.wearable.ble.connect.status",
                5);
        intent.putExtra( "extra.wearable.ble.connect.status.device.address",
                deviceAddress);
        mContext.sendBroadcast(intent);
    }

    private void sendProfileAndPlanSync() {
        // Profile first, then plan.
        mProfileMgr.sendProfileToBlueTooth();
        mPlanMgr.sendPlanToBlueTooth();
    }

    private void updateClockListAndPhoneLoss() {
        // Reads the anti-lost switch and pushes it, then asks for the clock alarms to be resent.
        boolean isSwitchOn = AlarmPreference.getInstance(mContext).getMyphoneAntiLostState();
        mSettingSyncManager.updatePhoneLossSetting(isSwitchOn);
        mSettingSyncManager.notifyClockAlarmChanged();
    }

    /**
     * Handle a successful login to the connected device.
     * @param deviceAddress
     * @param deviceName
     */
    private void handleLoginSuccess(final String deviceAddress, final String deviceName) {
        // modify the status as the ble state has reached the level of BIND_LOGGED_IN.
        BluetoothState.getInstance().setBleState(5);
        // Same steps as handleBindSuccess except that neither the profile and plan nor the clock
        // and anti-loss settings are pushed.
        BluetoothState.getInstance().setDeviceAddress(deviceAddress);

        // Marks the connection as bound in the state machine, as after a bond.
        mBluetoothStateMachine.setBindOk(CONNECT_RETRY_COUNT, deviceAddress);

        // so we update this device's information again
        startDeviceInformationTime();

        // so we update this device's battery level again
        startBatteryLevelTime();

        // add mode, update time.
        setTimeAndSyncMode(deviceAddress, deviceName);

        // update data per hour
        startRequestDataTime();

        // registHandingInfo
        registHandringInfo(mContext, deviceAddress, deviceName);

        // send event
        Intent intent = new Intent("action.wearable.ble.login.result");
        // The login action carries its result under the bind-result extra key; 0 is success and 1
        // is failure in this file.
        intent.putExtra("extra.wearable.ble.bind.result",
                0);
        mContext.sendBroadcast(intent);

        mContext.sendBroadcast(new Intent(Constants.ACTION_CHANGE_TO_BRACELET_INTENT));

        // Status 5 with the address, the same status broadcast the bind path sends.
        Intent statusIntent = new Intent("action.wearable.ble.connect.status");
        statusIntent.putExtra("extra.wearable.ble.connect.status",
                5);
        statusIntent.putExtra( "extra.wearable.ble.connect.status.device.address",
                deviceAddress);
        mContext.sendBroadcast(statusIntent);
    }

    /**
     * Runs when the state machine reports state 4. It registers the reset, data, remote-control,
     * bond and login listeners, and only then sends the login, so whatever the band answers
     * already finds its handler. Bind is not started here; it comes later through connect command
     * 3, and the bond listener below handles its outcome.
     */
    private void handleDeviceConnected(final String deviceAddress, final String deviceName) {
        mBlueTooth.registerResetBleConnect(new BlueTooth.BlueToothConnectResetListener() {

            @Override
            public void onReset() {
                // After a reset, command 1 is sent first and then a new connect to the stored
                // tracker.
                Intent intent = new Intent("action.wearable.ble.statemachine.connect.command");
                intent.putExtra("extra.wearable.ble.statemachine.connect.command",
                        1);
                sendBroadcast(intent);

                handleNeedSendConnectCommandAgain();
            }
        });

        // init
        mBlueTooth.initBleStackNative();
        // These install static listeners on SleepBlueTooth and SportBlueTooth again on every
        // connection.
        handleSleepSettingData();
        handleSleepData();
        handleSportData();

        // receiver unlock screen
        mBlueTooth.registerRemoteControlReceiverListener(new BlueTooth.BlueToothRemoteControlReceiverListener() {

            @Override
            public void onSingleClick() {
            }

            @Override
            public void onDoubleClick() {
                // Double click acts only when unlock is enabled: it wakes the screen with the
                // current uptime, then broadcasts the unlock action.
                AlarmPreference warnMgr = AlarmPreference
                        .getInstance(mContext);
                boolean unlockScreen = warnMgr.getEnableUnlockScreen();
                if (unlockScreen) {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    powerManager.wakeUp(SystemClock.uptimeMillis());
                    Intent intent = new Intent("com.obdarel.wearable.ACTION_UNLOCK_SCREEN");
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onCameraTakePicture() {
            }
        });

        mBlueTooth.registerBondReceiverListener(new BlueTooth.BlueToothBondReceiverListener() {

            @Override
            public void onSuccess() {
                // A bond reported by the band leads to the full bind setup.
                handleBindSuccess(deviceAddress, deviceName);
            }

            @Override
            public void onFailure() {
                // send event
                Intent intent = new Intent("action.wearable.ble.bind.result");
                intent.putExtra("extra.wearable.ble.bind.result",
                        1);
                // The failure result goes out first, then command 1 to the state machine.
                mContext.sendBroadcast(intent);

                Intent intentFinalize = new Intent("action.wearable.ble.statemachine.connect.command");
                intentFinalize.putExtra("extra.wearable.ble.statemachine.connect.command",
                        1);
                sendBroadcast(intentFinalize);
            }
        });

        // Login uses the stored name as it is; unlike command 3's bind, no substitute is used when
        // it is empty.
        String userId = Tracker.getName();
        LogUtil.d(TAG, "userId:"+ userId);
        mBlueTooth.registerLoginReceiverListener(new BlueTooth.BlueToothLoginReceiverListener() {

            @Override
            public void onSuccess() {
                handleLoginSuccess(deviceAddress, deviceName);
            }

            @Override
            public void onFailure() {
                // send event
                Intent intent = new Intent("action.wearable.ble.login.result");
                intent.putExtra("extra.wearable.ble.bind.result",
                        1);
                // Failure result 1 on the login action.
                mContext.sendBroadcast(intent);

                // Restore device guide page when not logged in the connected device
                Intent statusIntent = new Intent("action.wearable.ble.connect.status");
                // Status 4 with the need-bind extras lets the UI offer binding for this address
                // and name.
                statusIntent.putExtra("extra.wearable.ble.connect.status",
                        4);
                statusIntent.putExtra( "extra.wearable.ble.need.bind.device.address",
                        deviceAddress);
                statusIntent.putExtra( "extra.wearable.ble.need.bind.device.name",
                        deviceName);
                mContext.sendBroadcast(statusIntent);

                // The guide opens after a 1,000 ms pause on a separate thread. An interrupt is
                // only printed, and the activity still starts.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(WearableService.this, AddDeviceGuidActivity_bind.class);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                        // context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(AddDeviceGuidActivity_bind.EXTRA_START_FROM, AddDeviceGuidActivity_bind.START_FROM_CONNECT);
                        mContext.startActivity(intent);
                    }
                }.start();
            }
        });
        // If the login command itself fails, the link is finalized and a new connect to the stored
        // tracker is requested, the same recovery as a reset.
        mBlueTooth.login(userId, new BlueTooth.BlueToothCommonListener() {
            
            @Override
            public void onSuccess() {
            }
            
            @Override
            public void onFailure() {
                Intent intent = new Intent(
                        "action.wearable.ble.statemachine.connect.command");
                intent.putExtra("extra.wearable.ble.statemachine.connect.command",
                        1);
                sendBroadcast(intent);
                handleNeedSendConnectCommandAgain();
                        
            }
        });

    }

    private void handleSleepData() {
        // Every received batch is saved to the database at once.
        SleepBlueTooth.setOnSleepListener(new SleepController.SleepDetailListener() {

            @Override
            public void onReceive(List<SleepDetail> sleepDetail) {
                SleepController.saveSleepToDb(WearableService.this,
                        sleepDetail, true);
            }

        });
    }

    private void handleSleepSettingData() {
        SleepBlueTooth
                .setOnSleepSettingListener(new SleepController.SleepSettingDetailListener() {

                    @Override
                    public void onReceive(
                            List<SleepSettingDetail> sleepSettingDetail) {
                        // Settings are stored as a task and also handed to the silent-sleep
                        // manager.
                        SleepController.addSleepSettingTask(
                                WearableService.this, sleepSettingDetail);
                        mSilentSleepManager
                                .onSleepSettingsComing(sleepSettingDetail);
                    }

                });
    }

    private void handleSportData() {
        SportBlueTooth.setOnSportListener(new SportController.SportListener() {

            @Override
            public void onReceive(List<Sport> sport) {
                // Each sport batch is saved as soon as it arrives.
                SportController.saveSportData(WearableService.this, sport);
            }

        });
    }

    /**
     * Turns UI connect commands into state-machine commands on a separate action. A missing
     * command reads as -1 and is ignored. For scan and connect, a retry count of -2, the default
     * for a missing extra, is replaced by the service default.
     */
    private void handleConnectCommandIntent(Intent intent) {
        int command = intent.getIntExtra("extra.wearable.ble.connect.command",
                -1);
        switch (command) {
            case 0: { // start scan

                Intent intentSCAN = new Intent(
                        "action.wearable.ble.statemachine.connect.command");
                intentSCAN.putExtra(
                        "extra.wearable.ble.statemachine.connect.command",
                        0);

                // Example: a scan without the retry extra is sent with SCAN_RETRY_COUNT, 1; a scan
                // carrying 3 is sent with 3.
                int retryCount = intent
                        .getIntExtra(
                                "extra.wearable.ble.connect.command.retry.count",
                                -2);
                if (-2 == retryCount) {
                    intentSCAN
                            .putExtra(
                                    "extra.wearable.ble.statemachine.connect.command.retry.count",
                                    SCAN_RETRY_COUNT);
                } else {
                    intentSCAN
                            .putExtra(
                                    "extra.wearable.ble.statemachine.connect.command.retry.count",
                                    retryCount);
                }

                sendBroadcast(intentSCAN);
            }

                break;
            case 1: { // finalize
                // Finalize has no extras, only the command code.
                Intent intentFinalize = new Intent(
                        "action.wearable.ble.statemachine.connect.command");
                intentFinalize
                        .putExtra(
                                "extra.wearable.ble.statemachine.connect.command",
                                1);
                sendBroadcast(intentFinalize);
            }
                break;
            case 2: { // start connect
                Intent intentCONNECT = new Intent(
                        "action.wearable.ble.statemachine.connect.command");
                intentCONNECT
                        .putExtra(
                                "extra.wearable.ble.statemachine.connect.command",
                                2);
                // The address is copied as it is; without the extra it is null.
                intentCONNECT
                        .putExtra(
                                "extra.wearable.ble.statemachine.connect.command.device.address",
                                intent.getStringExtra("extra.wearable.ble.connect.command.device.address"));

                // Example: a connect without the retry extra is sent with CONNECT_RETRY_COUNT, -1.
                int retryCount = intent
                        .getIntExtra(
                                "extra.wearable.ble.connect.command.retry.count",
                                -2);
                if (-2 == retryCount) {
                    intentCONNECT
                            .putExtra(
                                    "extra.wearable.ble.statemachine.connect.command.retry.count",
                                    CONNECT_RETRY_COUNT);
                } else {
                    intentCONNECT
                            .putExtra(
                                    "extra.wearable.ble.statemachine.connect.command.retry.count",
                                    retryCount);
                }

                sendBroadcast(intentCONNECT);
            }
                break;
            case 3: { // start bind
                // TextUtils.isEmpty is true for null or "", and then the bind uses "123" as the
                // user id.
                String userId = Tracker.getName();
                String bindUserId = userId;
                if (TextUtils.isEmpty(userId)) {
                    bindUserId = "123";
                }
                // Success is handled by the bond listener registered in handleDeviceConnected;
                // this callback only reacts to failure, by sending command 1.
                mBlueTooth.bind(bindUserId, new BlueTooth.BlueToothCommonListener() {

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {
                        Intent intent = new Intent(
                                "action.wearable.ble.statemachine.connect.command");
                        intent.putExtra(
                                "extra.wearable.ble.statemachine.connect.command",
                                1);
                        sendBroadcast(intent);

                    }
                });
            }
                break;

            default:
                break;
        }

    }

    /**
     * Clears the device values so DeviceInformationTimeTask reads them again after the next
     * connection, and sets the battery level to -1 so the receiver skips alarms. It stops all
     * three timers and only then publishes the disconnected state and broadcasts it with the same
     * number.
     */
    private void handleDeviceDisconnected(int disconnectedState) {
        BluetoothState.getInstance().setDeviceAddress(null);
        BluetoothState.getInstance().setManufactureName(null);
        BluetoothState.getInstance().setModelNumber(null);
        BluetoothState.getInstance().setHardwareRevision(null);
        BluetoothState.getInstance().setSoftwareRevision(null);
        BluetoothState.getInstance().setBatteryLevel(-1);

        // cancel updating device's information
        stopDeviceInformationTime();

        // cancel updating device's battery level
        stopBatteryLevelTime();

        // cancel the hourly data request
        stopRequestDataTime();

        BluetoothState.getInstance().setBleState(disconnectedState);
        Intent intent = new Intent("action.wearable.ble.connect.status");
        intent.putExtra("extra.wearable.ble.connect.status", disconnectedState);
        sendBroadcast(intent);
    }

    /**
     * States 0 to 3 each lead to handleDeviceDisconnected with that number; only 0 and 1 also
     * finalize the native stack, and only 0 reopens the low-battery latches. State 4 leads to
     * handleDeviceConnected, and a missing state reads as -1 and is ignored.
     */
    private void handleStateMachineStateIntent(Intent intent) {
        int state = intent.getIntExtra(
                "extra.wearable.ble.statemachine.connect.state",
                -1);
        switch (state) {
            case 0: {
                handleDeviceDisconnected(0);

                mBlueTooth.finalizeBleStackNative();

                // allow the low battery alarm again on the next connection
                mCanLowBatteryAlarmAtFirstLevel = true;
                mCanLowBatteryAlarmAtSecondLevel = true;
            }
                break;
            case 1: {
                handleDeviceDisconnected(1);

                mBlueTooth.finalizeBleStackNative();
            }
                break;
            case 2: {
                handleDeviceDisconnected(2);
            }
                break;
            case 3: {
                handleDeviceDisconnected(3);
            }
                break;
            case 4: {
                BluetoothState.getInstance().setBleState(4);
                // The address stays null in state 4; login or bind success sets it together with
                // state 5.
                BluetoothState.getInstance().setDeviceAddress(null);

                String deviceAddress = intent
                        .getStringExtra("extra.wearable.ble.statemachine.connect.state.device.address");
                String deviceName = intent
                        .getStringExtra("extra.wearable.ble.statemachine.connect.state.device.name");
                handleDeviceConnected(deviceAddress, deviceName);
            }
                break;
            default:
                break;
        }

    }

    /**
     * The argument is the threshold crossed (10 or 20), not the measured level, so the text shows
     * the threshold. In-app listeners get a broadcast only while the app is in the foreground; the
     * notification is posted every time.
     */
    private void alarmLowBattery(int aBatteryLevel) {
        if (-1 != aBatteryLevel) {
            if (AppManager.getAppManager().isRunningForeground(this)) {
                Intent lowBatteryIntent = new Intent(
                        "action.wearable.ble.battery.lowbattery");
                lowBatteryIntent.putExtra(
                        "extra.wearable.ble.battery.lowbattery_level", aBatteryLevel);
                sendBroadcast(lowBatteryIntent);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(String.format(
                    getString(R.string.str_notification_text_low_battery),
                    aBatteryLevel + ""));
            // Not auto-cancelled: it stays until the receiver cancels it above 20, or a new alert
            // replaces it under the same id.
            builder.setAutoCancel(false);
            builder.setSmallIcon(R.drawable.ic_launcher);
            Notification notification = builder.build();
            NotificationManager notificationManager = 
                    (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private void handleNeedSendRequestData() {
        // The hourly task requests data only while the app is in the background and the band is in
        // state 5.
        if (!mIsMainActivityInForeground)
            // when APP in background
            if (BluetoothState.getInstance().getBleState() == 5) {
                mBlueTooth.requestData(new BlueTooth.BlueToothCommonListener() {

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
    }

    private void handleNeedSportDataSync() {
        // Foreground sync uses mode 1 and background mode 0; nothing is sent unless the state is
        // 5.
        if (mIsMainActivityInForeground
                && BluetoothState.getInstance().getBleState() == 5) { // when APP in foreground
            mBlueTooth.setDataSync(new BlueTooth.BlueToothCommonListener() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                }
            }, 1);
        } else if (BluetoothState.getInstance().getBleState() == 5) { // when APP in background
            mBlueTooth.setDataSync(new BlueTooth.BlueToothCommonListener() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                }
            }, 0);
        }
    }

    /**
     * Sends the phone time; only on success does mSetTimeOk turn true and the first data sync
     * start.
     */
    private void setTimeAndSyncMode(String deviceAddress, String deviceName) {
        // set time
        mBlueTooth.setTime(new BlueTooth.BlueToothCommonListener() {

            @Override
            public void onSuccess() {
                mSetTimeOk = true;
                // get data
                handleNeedSportDataSync();
            }

            @Override
            public void onFailure() {
                mSetTimeOk = false;
            }
        });

    }

    private void showFinishRateWarnDialog() {
        // Shows the completion-rate warning from the service as a system-alert window.
        View v = LayoutInflater.from(this).inflate(
                R.layout.layout_dialog_warn_finish_rate, null);

        // show target percent
        TextView textPercent = (TextView) v
                .findViewById(R.id.setting_my_warn_dialog_percent);
        // Example: a target of 80 shows "80%".
        textPercent.setText(CompletionRate.getFinishRateWarnPercent(this)
                + "%");

        // show remain switch
        CheckBox checkBox = (CheckBox) v
                .findViewById(R.id.setting_my_warn_dialog_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Inverted: a checked box saves the switch as off, so CompletionRate.isOn stops
                // later warnings.
                mWarnMgr.saveCompletionRateSwitch(!isChecked);
            }
        });

        AlertDialog warnDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.setting_my_warn_noti_title))
                .setView(v)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing tells the warn settings screen to refresh.
                        sendBroadcast(new Intent(
                                Constants.ACTION_UPDATE_WARN_ACTIVITY_INTENT));
                    }
                })
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        // A service has no activity window, so the dialog needs the system-alert window type to
        // appear at all.
        warnDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        warnDialog.setCanceledOnTouchOutside(false);
        warnDialog.show();
    }

    private void registHandringInfo(Context context, String deviceAddress,
            String deviceName) {
        // Stores the name and address that onCreate and handleNeedSendConnectCommandAgain later
        // read to reconnect.
        Tracker.setTracker(context, deviceName, deviceAddress);
    }

    /**
     * Forwards incoming calls to the band when the calling-alarm switch is on. Ringing starts a
     * background check of whether the number qualifies, and the result sets mIsVipPhoneNum and
     * sends phoneComming. A qualifying call sends phoneAnswer when picked up and phoneDeny when it
     * ends.
     */
    class MyPhoneStateListener extends PhoneStateListener {
        private boolean mIsVipPhoneNum = false;
        final String[] PROJECTION = new String[] { Data._ID,
                Phone.NUMBER, Data.RAW_CONTACT_ID };

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            boolean warnSwitch = AlarmPreference.getInstance(mContext)
                    .getCallingAlarmSwitcher();
            // This early return also skips the super call at the end.
            if (!warnSwitch)
                return;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    int stateMachineState = mBluetoothStateMachine.getStateMachineState();
                    // Any qualifying call that ends, answered or not, sends phoneDeny, provided
                    // the state machine is in state 4 and the time was set.
                    if (stateMachineState == 4
                            && mSetTimeOk && mIsVipPhoneNum) {
                        BlueTooth.getInstance().phoneDeny(new BlueTooth.BlueToothCommonListener() {

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                    // Cleared on idle, so the next call starts unflagged.
                    mIsVipPhoneNum = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Cleared first so a flag left from an earlier call cannot carry over while
                    // the lookup runs; the result comes later in onPostExecute on the main thread.
                    mIsVipPhoneNum = false;
                    new AsyncTask<String, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(String... numbers) {
                            // Remind-all yields true. Otherwise a null or empty contact list
                            // yields false, and a list yields true only if some entry's number
                            // matches. Example: entry "@name_x@number_123" and an incoming "123"
                            // give true.
                            boolean result = true;
                            boolean callRemindAll = AlarmPreference.getInstance(
                                    mContext).getCallRemindAll();
                            if (!callRemindAll) {
                                HashSet<String> contactIDs = (HashSet<String>) AlarmPreference
                                        .getInstance(mContext).getContactIDs();
                                if (contactIDs != null && contactIDs.size() > 0) {
                                    result = false; // don't set bracelet while
                                                    // we dont find number.
                                    Iterator<String> it = contactIDs
                                            .iterator();
                                    while (it.hasNext()) {
                                        String id = it.next();
                                        // Each stored entry is parsed as a name/number string, and
                                        // only its number part is compared.
                                        String number = getNamePhonePair(
                                                id).second;
                                        // PhoneNumberUtils.compare tolerates formatting
                                        // differences between the two numbers.
                                        if (PhoneNumberUtils.compare(numbers[0],
                                                number)) {
                                            result = true;
                                            break;
                                        }
                                    }
                                } else {
                                    result = false;
                                }
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result) {
                                // Only a qualifying number lights the band.
                                mIsVipPhoneNum = true;
                                // Bracelet reminder coming event.
                                BlueTooth.getInstance().phoneComming(
                                        new BlueTooth.BlueToothCommonListener() {

                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onFailure() {

                                            }
                                        });
                            } else {
                                mIsVipPhoneNum = false;
                            }
                            super.onPostExecute(result);
                        }
                    }.execute(incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mIsVipPhoneNum) {
                        // Answer is sent only for a qualifying call, in state-machine state 4 and
                        // after the time was set.
                        if (mBluetoothStateMachine.getStateMachineState() == 4
                                && mSetTimeOk) {
                            BlueTooth.getInstance().phoneAnswer(
                                    new BlueTooth.BlueToothCommonListener() {

                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                        }
                    }
                    break;
                default:
                    break;
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }

    private Pair<String, String> getNamePhonePair(String namePhonePair) {
        // entry format: "@name_<name>@number_<number>"
        String name = namePhonePair.substring("@name_".length(),
                namePhonePair.indexOf("@number_"));
        String number = namePhonePair.substring(namePhonePair
                .indexOf("@number_")
                + "@number_".length(), namePhonePair.length());
        return new Pair<String, String>(name.trim(), number.trim());
    }
}
