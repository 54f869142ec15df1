/*
 * Holds one eagerly created instance with the band's link code, its address, the strings read from
 * its Device Information service and its battery level. Each field is read and written on its own,
 * with no check, so a reader may see fields from different moments, such as a new address next to
 * the old model number.
 */
package com.obdarel.wearable.boomband.ble.connectmanager;

/**
 * Process-wide state of the band's link and what was last read from the band. Written from timer
 * threads and the main thread, so every field is volatile.
 */
public class BluetoothState {

    /**
     * Created when the class is initialized, so getInstance needs no lock.
     */
    private static final BluetoothState sInstance = new BluetoothState();

    /** -1 unknown, 0 disconnected, 1 waiting to retry, 2 scanning, 3 connecting, 4 linked, 5 logged in. */
    private volatile int mBleState = -1;
    /**
     * Null until set; the strings below stay null until they are read from the band.
     */
    private volatile String mDeviceAddress;
    private volatile String mManufactureName;
    private volatile String mModelNumber;
    private volatile String mHardwareRevision;
    private volatile String mSoftwareRevision;
    /** Percent, -1 while unknown. */
    private volatile int mBatteryLevel = -1;

    public static BluetoothState getInstance() {
        return sInstance;
    }

    public int getBleState() {
        return mBleState;
    }

    /**
     * Any value is stored; it is not checked against the codes listed on the field.
     */
    public void setBleState(int bleState) {
        mBleState = bleState;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        mDeviceAddress = deviceAddress;
    }

    public String getManufactureName() {
        return mManufactureName;
    }

    public void setManufactureName(String manufactureName) {
        mManufactureName = manufactureName;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public void setModelNumber(String modelNumber) {
        mModelNumber = modelNumber;
    }

    public String getHardwareRevision() {
        return mHardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        mHardwareRevision = hardwareRevision;
    }

    public String getSoftwareRevision() {
        return mSoftwareRevision;
    }

    public void setSoftwareRevision(String softwareRevision) {
        mSoftwareRevision = softwareRevision;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }
}
