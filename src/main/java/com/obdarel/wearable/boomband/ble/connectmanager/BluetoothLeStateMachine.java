/*
 * Turns broadcast commands and BluetoothGatt callbacks into messages on one main-looper Handler,
 * which passes each message to the current state and sends unhandled ones to processCommonMessage.
 * States set and clear their own timers in enter and exit, and transitionTo broadcasts each
 * change. GATT events carry their BluetoothGatt, so events from a closed connection are dropped.
 * Reads and protocol frames are posted as operations that only the connected state runs, one at a
 * time. The instance registers itself as BlueTooth's sender and hands band notifications to
 * BlueTooth.onReceive. It lives until finalize.
 */
package com.obdarel.wearable.boomband.ble.connectmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obdarel.wearable.boomband.ble.stack.BlueTooth;
import com.obdarel.wearable.boomband.ble.stack.IBlueToothSend;
import com.obdarel.wearable.boomband.util.Constants;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The band's link state machine over Android's BluetoothAdapter and BluetoothGatt.
 *
 * It answers "action.wearable.ble.statemachine.connect.command" (0 scan, 1 finalize, 2 connect)
 * and reports each state it enters in "action.wearable.ble.statemachine.connect.state":
 * 0 idle, 1 link lost and waiting to retry (while Bluetooth is off it waits on, making no attempt),
 * 2 scanning, 3 connecting, 4 connected (services found and the band's notifications on; the device
 * address and name go with it).
 *
 * A retry count says how often a failed scan, connect or lost link is tried again; -1 is for
 * ever. A scan connects to the first band that advertises BAND_SERVICE_UUID.
 *
 * Everything runs on the main looper: commands, GATT callbacks and the queue of GATT operations
 * (one at a time: the reads of the standard services and the frames of the protocol stack).
 */
public class BluetoothLeStateMachine implements IBlueToothSend {
    private static final String TAG = "BluetoothLeStateMachine";

    /** The band's own service: the phone writes frames to BAND_WRITE, the band notifies on BAND_NOTIFY. */
    public static final UUID BAND_SERVICE_UUID = UUID.fromString("6e7a0001-b5a3-4c1d-9e2f-2b6d1c0a8f31");
    public static final UUID BAND_WRITE_UUID = UUID.fromString("6e7a0002-b5a3-4c1d-9e2f-2b6d1c0a8f31");
    public static final UUID BAND_NOTIFY_UUID = UUID.fromString("6e7a0003-b5a3-4c1d-9e2f-2b6d1c0a8f31");

    /**
     * Standard Bluetooth services and characteristics, expanded to 128 bits by uuid16; the
     * characteristics are read through read().
     */
    public static final UUID DEVICE_INFORMATION_SERVICE_UUID = uuid16(0x180A);
    public static final UUID MANUFACTURER_NAME_UUID = uuid16(0x2A29);
    public static final UUID MODEL_NUMBER_UUID = uuid16(0x2A24);
    public static final UUID HARDWARE_REVISION_UUID = uuid16(0x2A27);
    public static final UUID SOFTWARE_REVISION_UUID = uuid16(0x2A28);
    public static final UUID BATTERY_SERVICE_UUID = uuid16(0x180F);
    public static final UUID BATTERY_LEVEL_UUID = uuid16(0x2A19);
    /**
     * Written with ENABLE_NOTIFICATION_VALUE in enableNotification; the success of that write is
     * the last step of connecting.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = uuid16(0x2902);

    /**
     * A scan that finds no band after 10 s counts as a failed attempt.
     */
    private static final long SCAN_PERIOD = 10 * 1000;
    /**
     * One timer covers the whole connect: link, service discovery and the descriptor write.
     */
    private static final long CONNECT_TIMEOUT = 15 * 1000;
    /**
     * The wait in WaitRetry before reconnecting, and the polling interval while Bluetooth is off.
     */
    private static final long RETRY_DELAY = 5 * 1000;

    /**
     * A command carries the command in arg1, the retry count in arg2 and the address in obj. GATT
     * events carry the status in arg1 and, where there is one, the BluetoothGatt in obj.
     */
    private static final int MSG_COMMAND = 1;
    private static final int MSG_SCAN_RESULT = 2;
    private static final int MSG_SCAN_TIMEOUT = 3;
    private static final int MSG_CONNECTION_STATE = 4;
    private static final int MSG_SERVICES_DISCOVERED = 5;
    private static final int MSG_DESCRIPTOR_WRITE = 6;
    private static final int MSG_CONNECT_TIMEOUT = 7;
    private static final int MSG_RETRY = 8;
    private static final int MSG_OPERATION = 9;
    private static final int MSG_OPERATION_DONE = 10;
    private static final int MSG_NOTIFICATION = 11;

    public interface ReadDeviceInformationCallback {
        /** errorCode 0 when value was read. */
        void onFinish(int errorCode, String value);
    }

    public interface ReadBatteryLevelCallback {
        /** errorCode 0 when value was read, -1 when it could not be. */
        void onFinish(int errorCode, int value);
    }

    /** One GATT operation: a read of a characteristic, or a frame written to BAND_WRITE. */
    private static class Operation {
        /**
         * A non-null frame makes the operation a write; a read has exactly one of the two
         * callbacks set, and a write has neither.
         */
        UUID service;
        UUID characteristic;
        byte[] frame;
        ReadDeviceInformationCallback informationCallback;
        ReadBatteryLevelCallback batteryCallback;

        /**
         * A missing or empty value counts as a failure. The battery byte is read as unsigned, so
         * 0xFF gives 255 and not -1. A write has no callback, so nothing is answered for it.
         */
        void finish(boolean ok, byte[] value) {
            ok = ok && value != null && value.length > 0;
            if (informationCallback != null) {
                informationCallback.onFinish(ok ? 0 : -1, ok ? new String(value, StandardCharsets.UTF_8) : null);
            } else if (batteryCallback != null) {
                batteryCallback.onFinish(ok ? 0 : -1, ok ? value[0] & 0xff : -1);
            }
        }
    }

    private static BluetoothLeStateMachine sInstance;

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private final BroadcastReceiver mReceiver;

    /**
     * Each state exists once and is compared by identity in transitionTo and retryOrIdle.
     */
    private final IState mIdleState = new IdleState();
    private final IState mWaitRetryState = new WaitRetryState();
    private final IState mScanningState = new ScanningState();
    private final IState mConnectingState = new ConnectingState();
    private final IState mConnectedState = new ConnectedState();
    /**
     * The machine starts in idle without calling enter, so no state is broadcast until the first
     * transition.
     */
    private IState mCurrentState = mIdleState;
    /**
     * Set only in broadcastState on the main looper, and read by sendData from any thread.
     */
    private volatile int mStateCode = 0;
    /**
     * Set by finalize on the caller's thread and read by complete on the main looper.
     */
    private volatile boolean mFinalized;

    /**
     * The band to connect to, set by a connect command or by the first scan result; setBindOk only
     * acts on this address.
     */
    private String mAddress;
    /**
     * Retries left; -1 is never counted down, so it retries for ever.
     */
    private int mRetryCount;
    /**
     * Non-null only between connectGatt in ConnectingState and closeGatt.
     */
    private BluetoothGatt mGatt;
    private final LinkedList<Operation> mOperations = new LinkedList<Operation>();
    /**
     * The one GATT operation in flight; the next queued operation starts only after
     * MSG_OPERATION_DONE clears this field.
     */
    private Operation mRunningOperation;

    public static synchronized BluetoothLeStateMachine getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, so the singleton never holds on to an activity.
            sInstance = new BluetoothLeStateMachine(context.getApplicationContext());
        }
        return sInstance;
    }

    private BluetoothLeStateMachine(Context context) {
        mContext = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null on a device without Bluetooth; isAdapterOn checks for this before each use.
        mAdapter = manager == null ? null : manager.getAdapter();
        // All state, the queue and the GATT handle are touched only in this Handler's thread,
        // which is why none of these fields is locked.
        mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!mCurrentState.processMessage(msg)) {
                    processCommonMessage(msg);
                }
            }
        };
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A missing command becomes -1, which no state handles and processCommonMessage
                // ignores. A missing retry count becomes 0, which means a single attempt.
                Message msg = mHandler.obtainMessage(MSG_COMMAND,
                        intent.getIntExtra("extra.wearable.ble.statemachine.connect.command", -1),
                        intent.getIntExtra("extra.wearable.ble.statemachine.connect.command.retry.count", 0),
                        intent.getStringExtra("extra.wearable.ble.statemachine.connect.command.device.address"));
                mHandler.sendMessage(msg);
            }
        };
        // Only broadcasts from senders that hold Constants.PERMISSION_BAND_COMMAND reach the
        // receiver.
        mContext.registerReceiver(mReceiver, new IntentFilter("action.wearable.ble.statemachine.connect.command"),
                Constants.PERMISSION_BAND_COMMAND, null);
        // Routes the protocol stack's outgoing frames to sendData.
        BlueTooth.getInstance().setBlueToothSend(this);
    }

    /**
     * All the reads are queued as operations. Only a connected link runs them; in any other state
     * processCommonMessage answers the callback at once with -1.
     */
    public void readManufactureName(ReadDeviceInformationCallback callback) {
        read(DEVICE_INFORMATION_SERVICE_UUID, MANUFACTURER_NAME_UUID, callback, null);
    }

    public void readModelNumber(ReadDeviceInformationCallback callback) {
        read(DEVICE_INFORMATION_SERVICE_UUID, MODEL_NUMBER_UUID, callback, null);
    }

    public void readHardwareRevision(ReadDeviceInformationCallback callback) {
        read(DEVICE_INFORMATION_SERVICE_UUID, HARDWARE_REVISION_UUID, callback, null);
    }

    public void readSoftwareRevision(ReadDeviceInformationCallback callback) {
        read(DEVICE_INFORMATION_SERVICE_UUID, SOFTWARE_REVISION_UUID, callback, null);
    }

    public void readBatterLevel(ReadBatteryLevelCallback callback) {
        read(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID, null, callback);
    }

    private void read(UUID service, UUID characteristic, ReadDeviceInformationCallback informationCallback,
            ReadBatteryLevelCallback batteryCallback) {
        Operation operation = new Operation();
        operation.service = service;
        operation.characteristic = characteristic;
        operation.informationCallback = informationCallback;
        operation.batteryCallback = batteryCallback;
        // Posted so it can be called from any thread; the state current when the message is
        // handled decides whether the read runs.
        mHandler.obtainMessage(MSG_OPERATION, operation).sendToTarget();
    }

    /** Writes one frame of the protocol stack to the band: 0 when queued on the link, -1 without a link. */
    @Override
    public int sendData(byte[] frame) {
        // The code is checked on the caller's thread, so 0 only means the frame was posted. If the
        // link is gone when the handler runs, processCommonMessage completes the frame, and a
        // write has no callback.
        if (mStateCode != 4) {
            return -1;
        }
        Operation operation = new Operation();
        operation.service = BAND_SERVICE_UUID;
        operation.characteristic = BAND_WRITE_UUID;
        // Copied, so the caller may reuse its buffer as soon as this returns.
        operation.frame = frame.clone();
        mHandler.obtainMessage(MSG_OPERATION, operation).sendToTarget();
        return 0;
    }

    public int getStateMachineState() {
        return mStateCode;
    }

    /** The band at this address is bound or logged in: a lost link is retried retryCount times (-1 for ever). */
    public void setBindOk(final int retryCount, final String address) {
        // Posted so that mAddress and mRetryCount change only on the main looper. A bind for an
        // address other than the current target is ignored.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (address != null && address.equals(mAddress)) {
                    mRetryCount = retryCount;
                }
            }
        });
    }

    /** Drops the link and stops listening for commands; getInstance makes a new machine after this. */
    @Override
    public void finalize() {
        // Only the first call does anything, whether it comes from the app or from the garbage
        // collector.
        if (mFinalized) {
            return; // also what the garbage collector calls
        }
        mFinalized = true;
        // Same lock as the static synchronized getInstance, so a later getInstance builds a new
        // machine.
        synchronized (BluetoothLeStateMachine.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // already unregistered
        }
        // Runs after messages already queued. closeGatt answers no callbacks now, because
        // mFinalized is set. The move to idle broadcasts 0, then every pending timer and command
        // is dropped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                closeGatt();
                transitionTo(mIdleState);
                mHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    private void transitionTo(IState state) {
        // Returns without exit or enter, which is why retryOrIdle restarts a scan by hand.
        if (state == mCurrentState) {
            return;
        }
        Log.d(TAG, mCurrentState.getName() + " -> " + state.getName());
        mCurrentState.exit();
        mCurrentState = state;
        state.enter();
    }

    private void broadcastState(int state) {
        // mStateCode is set before the broadcast, so a receiver that calls getStateMachineState
        // sees the new code.
        mStateCode = state;
        Intent intent = new Intent("action.wearable.ble.statemachine.connect.state");
        intent.putExtra("extra.wearable.ble.statemachine.connect.state", state);
        if (state == 4) {
            // Connected is only entered from Connecting after the descriptor write on the current
            // mGatt, so mGatt is non-null here.
            BluetoothDevice device = mGatt.getDevice();
            intent.putExtra("extra.wearable.ble.statemachine.connect.state.device.address", device.getAddress());
            intent.putExtra("extra.wearable.ble.statemachine.connect.state.device.name", device.getName());
        }
        mContext.sendBroadcast(intent);
    }

    /** Messages the current state left: finalize from any state, and the operations of a link that is not up. */
    private void processCommonMessage(Message msg) {
        // Command 1 closes the link and goes idle from any state; other leftover commands, stale
        // timeouts and results are dropped. An operation that reaches this point fails at once.
        switch (msg.what) {
            case MSG_COMMAND:
                if (msg.arg1 == 1) {
                    closeGatt();
                    transitionTo(mIdleState);
                }
                break;
            case MSG_OPERATION:
                complete((Operation) msg.obj, false, null);
                break;
            default:
                break;
        }
    }

    /** Scan (0) or connect (2) from a state that holds no link. */
    private boolean startCommand(Message msg) {
        // Anything else goes back to the state as unhandled and then to processCommonMessage,
        // where 1 finalizes the link.
        if (msg.what != MSG_COMMAND || (msg.arg1 != 0 && msg.arg1 != 2)) {
            return IState.NOT_HANDLED;
        }
        // Each scan or connect command replaces the retry count left over from the last one.
        mRetryCount = msg.arg2;
        if (msg.arg1 == 0) {
            transitionTo(mScanningState);
        } else {
            // A null or malformed address makes ConnectingState skip connectGatt, so the attempt
            // ends at the connect timeout.
            mAddress = (String) msg.obj;
            transitionTo(mConnectingState);
        }
        return IState.HANDLED;
    }

    /** A scan, connect or link failed: try again while retries are left, else go idle. */
    private void retryOrIdle(IState again) {
        // Closing first fails the pending operations and makes any later event from the old
        // connection stale.
        closeGatt();
        // With a count of 2, the first failure leaves 1, the second leaves 0, and the third goes
        // idle: three attempts in all.
        if (mRetryCount == 0) {
            transitionTo(mIdleState);
            return;
        }
        if (mRetryCount > 0) {
            mRetryCount--;
        }
        // A scan is restarted at once: exit stops it and clears its timers, and enter broadcasts 2
        // and scans again. A failed connect or a lost link waits RETRY_DELAY in WaitRetry instead.
        if (again == mScanningState) {
            mCurrentState.exit();
            mCurrentState.enter();
        } else {
            transitionTo(mWaitRetryState);
        }
    }

    /**
     * Disconnects and releases the handle, then fails the running and queued operations in order,
     * so each read callback gets -1 unless the machine is finalized.
     */
    private void closeGatt() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        if (mRunningOperation != null) {
            complete(mRunningOperation, false, null);
            mRunningOperation = null;
        }
        while (!mOperations.isEmpty()) {
            complete(mOperations.poll(), false, null);
        }
    }

    /** Answers an operation; a finalized machine answers no more, so its callers' retry chains end. */
    private void complete(Operation operation, boolean ok, byte[] value) {
        if (!mFinalized) {
            operation.finish(ok, value);
        }
    }

    private boolean isAdapterOn() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    private class IdleState implements IState {
        @Override
        public void enter() {
            // Only scan and connect commands leave this state.
            broadcastState(0);
        }

        @Override
        public void exit() {
        }

        @Override
        public boolean processMessage(Message msg) {
            return startCommand(msg);
        }

        @Override
        public String getName() {
            return "Idle";
        }
    }

    private class WaitRetryState implements IState {
        @Override
        public void enter() {
            broadcastState(1);
            // The retry connects again to mAddress, which is kept from the failed attempt.
            mHandler.sendEmptyMessageDelayed(MSG_RETRY, RETRY_DELAY);
        }

        @Override
        public void exit() {
            // A command that moves the machine elsewhere also cancels the pending retry.
            mHandler.removeMessages(MSG_RETRY);
        }

        @Override
        public boolean processMessage(Message msg) {
            if (msg.what == MSG_RETRY) {
                if (isAdapterOn()) {
                    transitionTo(mConnectingState);
                } else { // Bluetooth is off: no attempt until it is on again
                    // Polling while Bluetooth is off does not use up a retry.
                    mHandler.sendEmptyMessageDelayed(MSG_RETRY, RETRY_DELAY);
                }
                return IState.HANDLED;
            }
            return startCommand(msg);
        }

        @Override
        public String getName() {
            return "WaitRetry";
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Matches are posted so the state changes only on the main looper; extra matches that
            // queue up are removed in ScanningState.exit.
            if (advertisesBandService(scanRecord)) {
                mHandler.obtainMessage(MSG_SCAN_RESULT, device).sendToTarget();
            }
        }
    };

    /** Looks for BAND_SERVICE_UUID in the 128-bit service lists (AD types 6 and 7) of an advertisement. */
    private static boolean advertisesBandService(byte[] record) {
        // Each AD structure is a length byte, a type byte and length-1 bytes of data; the walk
        // stops at a zero length or at the end. For example, [17, 7, sixteen UUID bytes] gives
        // type 7 and end 18; the next structure starts at 0 + 17 + 1 = 18.
        for (int i = 0; record != null && i + 1 < record.length && record[i] != 0; i += (record[i] & 0xff) + 1) {
            int type = record[i + 1];
            // Clamped so that a length byte running past the record cannot index out of bounds.
            int end = Math.min(i + 1 + (record[i] & 0xff), record.length);
            for (int j = i + 2; (type == 6 || type == 7) && j + 16 <= end; j += 16) {
                long lsb = 0;
                long msb = 0;
                // UUIDs are sent least significant byte first: record[j] becomes the lowest byte
                // of lsb and record[j + 15] the highest byte of msb.
                for (int k = 7; k >= 0; k--) {
                    lsb = (lsb << 8) | (record[j + k] & 0xff);
                    msb = (msb << 8) | (record[j + 8 + k] & 0xff);
                }
                if (BAND_SERVICE_UUID.equals(new UUID(msb, lsb))) {
                    return true;
                }
            }
        }
        return false;
    }

    private class ScanningState implements IState {
        @Override
        public void enter() {
            broadcastState(2);
            // If Bluetooth is off or the scan won't start, the timeout is sent at once, so the
            // failure goes through retryOrIdle like an empty scan.
            if (!isAdapterOn() || !mAdapter.startLeScan(mLeScanCallback)) {
                mHandler.sendEmptyMessage(MSG_SCAN_TIMEOUT);
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, SCAN_PERIOD);
            }
        }

        @Override
        public void exit() {
            mHandler.removeMessages(MSG_SCAN_TIMEOUT);
            // Removes matches queued before the scan stopped, so they cannot start a connect if
            // scanning is entered again.
            mHandler.removeMessages(MSG_SCAN_RESULT);
            if (isAdapterOn()) {
                mAdapter.stopLeScan(mLeScanCallback);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_RESULT:
                    // The first matching band wins.
                    mAddress = ((BluetoothDevice) msg.obj).getAddress();
                    transitionTo(mConnectingState);
                    return IState.HANDLED;
                case MSG_SCAN_TIMEOUT:
                    retryOrIdle(mScanningState);
                    return IState.HANDLED;
                case MSG_COMMAND:
                    // A repeated scan command is ignored. A connect command switches to connecting
                    // with its own retry count, and command 1 falls through to
                    // processCommonMessage.
                    return msg.arg1 == 0 ? IState.HANDLED : startCommand(msg);
                default:
                    return IState.NOT_HANDLED;
            }
        }

        @Override
        public String getName() {
            return "Scanning";
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Every GATT event is posted, so all steps run on the main looper; the gatt goes along
            // in obj for the stale check.
            mHandler.obtainMessage(MSG_CONNECTION_STATE, status, newState, gatt).sendToTarget();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.obtainMessage(MSG_SERVICES_DISCOVERED, status, 0, gatt).sendToTarget();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.obtainMessage(MSG_DESCRIPTOR_WRITE, status, 0, gatt).sendToTarget();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            // Copied so that a later GATT event cannot change the bytes before the handler runs.
            mHandler.obtainMessage(MSG_OPERATION_DONE, status, 0, value == null ? null : value.clone()).sendToTarget();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.obtainMessage(MSG_OPERATION_DONE, status, 0, null).sendToTarget();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (BAND_NOTIFY_UUID.equals(characteristic.getUuid())) {
                mHandler.obtainMessage(MSG_NOTIFICATION, characteristic.getValue().clone()).sendToTarget();
            }
        }
    };

    private class ConnectingState implements IState {
        @Override
        public void enter() {
            // The timeout is armed before connecting, so an invalid address or Bluetooth turned
            // off still ends in a retry.
            broadcastState(3);
            mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT);
            if (isAdapterOn() && BluetoothAdapter.checkBluetoothAddress(mAddress)) {
                mGatt = mAdapter.getRemoteDevice(mAddress).connectGatt(mContext, false, mGattCallback);
            }
        }

        @Override
        public void exit() {
            mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        }

        @Override
        public boolean processMessage(Message msg) {
            if (msg.obj instanceof BluetoothGatt && msg.obj != mGatt) {
                return IState.HANDLED; // a callback of a closed connection
            }
            // For the timeout message arg1 is 0, but that case fails whatever ok is.
            boolean ok = msg.arg1 == BluetoothGatt.GATT_SUCCESS;
            switch (msg.what) {
                case MSG_CONNECTION_STATE:
                    // A connected link moves on to service discovery. A disconnect, an error
                    // status or a refused discovery falls through to a retry.
                    if (ok && msg.arg2 == BluetoothProfile.STATE_CONNECTED && mGatt.discoverServices()) {
                        return IState.HANDLED;
                    }
                    break;
                case MSG_SERVICES_DISCOVERED:
                    if (ok && enableNotification()) {
                        return IState.HANDLED;
                    }
                    break;
                case MSG_DESCRIPTOR_WRITE:
                    if (ok) {
                        transitionTo(mConnectedState);
                        return IState.HANDLED;
                    }
                    break;
                case MSG_CONNECT_TIMEOUT:
                    break;
                case MSG_COMMAND:
                    // Scan and connect commands are ignored while connecting; command 1 goes to
                    // processCommonMessage.
                    return msg.arg1 == 1 ? IState.NOT_HANDLED : IState.HANDLED;
                default:
                    return IState.NOT_HANDLED;
            }
            // Any failed step and the timeout come here; the target is a different state, so
            // transitionTo enters WaitRetry and exit clears the timeout.
            retryOrIdle(mConnectingState);
            return IState.HANDLED;
        }

        /** Turns on the band's notifications (CCC descriptor); the descriptor write completes the connect. */
        private boolean enableNotification() {
            // Both steps are needed: setCharacteristicNotification turns on delivery on the phone,
            // and the descriptor write asks the band to send. A missing service, characteristic or
            // descriptor fails the connect.
            BluetoothGattService service = mGatt.getService(BAND_SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(BAND_NOTIFY_UUID);
            BluetoothGattDescriptor ccc = notify == null ? null : notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            if (ccc == null || !mGatt.setCharacteristicNotification(notify, true)) {
                return false;
            }
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return mGatt.writeDescriptor(ccc);
        }

        @Override
        public String getName() {
            return "Connecting";
        }
    }

    private class ConnectedState implements IState {
        @Override
        public void enter() {
            broadcastState(4);
        }

        @Override
        public void exit() {
        }

        @Override
        public boolean processMessage(Message msg) {
            if (msg.obj instanceof BluetoothGatt && msg.obj != mGatt) {
                return IState.HANDLED;
            }
            switch (msg.what) {
                case MSG_CONNECTION_STATE:
                    // Only a disconnect ends the link; it goes through WaitRetry to a reconnect
                    // with the same address, and other state changes are ignored.
                    if (msg.arg2 == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d(TAG, "link lost: " + msg.arg1);
                        retryOrIdle(mConnectingState);
                    }
                    return IState.HANDLED;
                case MSG_OPERATION:
                    mOperations.add((Operation) msg.obj);
                    runNextOperation();
                    return IState.HANDLED;
                case MSG_OPERATION_DONE:
                    // A completion with nothing running is ignored, for example one for an
                    // operation that closeGatt already failed.
                    if (mRunningOperation != null) {
                        complete(mRunningOperation, msg.arg1 == BluetoothGatt.GATT_SUCCESS, (byte[]) msg.obj);
                        mRunningOperation = null;
                    }
                    runNextOperation();
                    return IState.HANDLED;
                case MSG_NOTIFICATION:
                    // Frames are handed to the protocol stack on the main looper, in the order the
                    // band sent them.
                    BlueTooth.getInstance().onReceive((byte[]) msg.obj);
                    return IState.HANDLED;
                case MSG_COMMAND:
                    return msg.arg1 == 1 ? IState.NOT_HANDLED : IState.HANDLED;
                default:
                    return IState.NOT_HANDLED;
            }
        }

        /** Starts the next queued read or write once the running one has finished. */
        private void runNextOperation() {
            // An operation that cannot start, because its service or characteristic is missing or
            // the stack refuses it, fails at once and the next one is tried, so one bad entry
            // never stalls the queue.
            while (mRunningOperation == null && !mOperations.isEmpty()) {
                Operation operation = mOperations.poll();
                BluetoothGattService service = mGatt.getService(operation.service);
                BluetoothGattCharacteristic characteristic =
                        service == null ? null : service.getCharacteristic(operation.characteristic);
                boolean started = false;
                if (characteristic != null && operation.frame != null) {
                    characteristic.setValue(operation.frame);
                    started = mGatt.writeCharacteristic(characteristic);
                } else if (characteristic != null) {
                    started = mGatt.readCharacteristic(characteristic);
                }
                if (started) {
                    mRunningOperation = operation;
                } else {
                    complete(operation, false, null);
                }
            }
        }

        @Override
        public String getName() {
            return "Connected";
        }
    }

    private static UUID uuid16(int shortUuid) {
        // Fills the Bluetooth base UUID; for example 0x180F gives
        // 0000180f-0000-1000-8000-00805f9b34fb.
        return new UUID(0x0000000000001000L | ((long) shortUuid << 32), 0x800000805F9B34FBL);
    }
}
