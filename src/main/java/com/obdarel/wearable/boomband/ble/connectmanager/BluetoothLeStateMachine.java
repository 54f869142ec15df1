package com.obdarel.wearable.boomband.ble.connectmanager;

import android.content.Context;

/**
 * API SKELETON (bodies are written by the background-core issue).
 * The band's link state machine over Android's BluetoothAdapter and BluetoothGatt.
 */
public class BluetoothLeStateMachine {

    public interface ReadDeviceInformationCallback {
        /** errorCode 0 when value was read. */
        void onFinish(int errorCode, String value);
    }

    public interface ReadBatteryLevelCallback {
        /** errorCode 0 when value was read, -1 when it could not be. */
        void onFinish(int errorCode, int value);
    }

    private static BluetoothLeStateMachine sInstance;

    public static synchronized BluetoothLeStateMachine getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothLeStateMachine();
        }
        return sInstance;
    }

    public void readManufactureName(ReadDeviceInformationCallback callback) {
    }

    public void readModelNumber(ReadDeviceInformationCallback callback) {
    }

    public void readHardwareRevision(ReadDeviceInformationCallback callback) {
    }

    public void readSoftwareRevision(ReadDeviceInformationCallback callback) {
    }

    public void readBatterLevel(ReadBatteryLevelCallback callback) {
    }

    public int getStateMachineState() {
        return 0;
    }

    public void setBindOk(int retryCount, String address) {
    }

    @Override
    public void finalize() {
    }
}
