/*
 * Runs the shared radio side of a fake peripheral on the main looper. switchOn installs the
 * connection interceptor and starts a self-reposting advertiser; onNewGattConnection registers the
 * services and wraps the app's callback in Relay, which feeds writes to onWrite and tracks whether
 * notifications are on before passing each callback to the app. mGatt is the one current link, and
 * linkDown clears it only for that same gatt, so a late disconnect of an older gatt cannot drop a
 * newer link.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Part of the band STAND-IN (a device): the radio plumbing that FakeBand (the band) and DfuBootloader (the band in
 * firmware-update mode) share over Robolectric's Bluetooth shadows. Each supplies its services, the characteristic
 * it notifies on, its name and advertised service, and what to do with a written value ({@link #onWrite}).
 *
 * {@link #switchOn()}: it advertises (its name, and its service in the service list) every
 * {@link #ADVERTISING_INTERVAL_MS} while it has no link, and accepts a GATT connection to its device.
 * {@link #switchOff()}: the link drops, it no longer advertises, and a connect to it never completes.
 *
 * Where the shadows stop: ShadowBluetoothDevice.connectGatt only records the connection, so the peripheral
 * completes it (a GattConnectionInterceptor, then ShadowBluetoothGatt.notifyConnection); the shadows do not pass
 * written values on, so it wraps the app's BluetoothGattCallback and takes each write from onCharacteristicWrite
 * before handing the callback on; they have no incoming notification, so {@link #notifyValue} calls the app's
 * onCharacteristicChanged itself (as Android does, after setting the characteristic's value, and only while the
 * phone has turned notifications on); and no scan is told when it starts, so it advertises to
 * ShadowBluetoothAdapter's LeScanCallbacks on a timer. Reads go through the shadow's own readCharacteristic.
 */
abstract class GattPeripheral {
    public static final long ADVERTISING_INTERVAL_MS = 500;
    /**
     * Every advertisement reports this fixed signal strength, where a real radio reports a varying
     * RSSI.
     */
    private static final int RSSI = -60;

    final BluetoothDevice mDevice;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Switched on and in range. */
    boolean mOn;
    /** The name it advertises. */
    String mName;
    BluetoothGatt mGatt;
    private final UUID mAdvertisedService;
    private BluetoothGattService[] mServices;
    private BluetoothGattCharacteristic mNotify;
    private BluetoothGattCallback mAppCallback;
    private boolean mNotifying;

    private final Runnable mAdvertiser = new Runnable() {
        @Override
        public void run() {
            if (!mOn) {
                return;
            }
            if (!isConnected()) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                for (BluetoothAdapter.LeScanCallback callback
                        : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(mDevice, RSSI, scanRecord());
                }
            }
            mHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    GattPeripheral(BluetoothDevice device, UUID advertisedService) {
        mDevice = device;
        mAdvertisedService = advertisedService;
    }

    /** What it serves, and the characteristic it notifies on. */
    void serve(BluetoothGattCharacteristic notify, BluetoothGattService... services) {
        mNotify = notify;
        mServices = services;
    }

    /** The app wrote value to characteristic (called before the app gets the write's callback). */
    abstract void onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    /** A phone's connection was accepted. */
    void onLinkUp() {
    }

    /** The phone's link dropped. */
    void onLinkDown() {
    }

    void switchOn() {
        mOn = true;
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        mHandler.removeCallbacks(mAdvertiser);
        mHandler.post(mAdvertiser);
    }

    void switchOff() {
        mOn = false;
        mHandler.removeCallbacks(mAdvertiser);
        disconnect();
    }

    public void disconnect() {
        if (isConnected()) {
            shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
        }
        linkDown(mGatt);
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected() && !shadowOf(mGatt).isClosed();
    }

    /** Flags, the complete list of 128-bit services, the complete local name. */
    private byte[] scanRecord() {
        // The record holds flags (3 bytes), the UUID (18) and the whole name (2 plus its bytes)
        // with no 31-byte cap, unlike legacy BLE advertising, where only 8 name bytes would fit
        // after the 23 fixed ones.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(mAdvertisedService.getLeastSignificantBits()).putLong(mAdvertisedService.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /** The app called connectGatt on the device: a peripheral switched on accepts, one switched off never answers. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        if (!mOn || isConnected()) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : mServices) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(mNotify);
        mAppCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(mAppCallback));
        mGatt = gatt;
        mNotifying = false;
        onLinkUp();
        mHandler.post(() -> {
            if (mOn && mGatt == gatt && !shadow.isClosed()) {
                shadow.notifyConnection(mDevice.getAddress());
            }
        });
    }

    void notifyValue(byte[] value) {
        if (mNotifying && isConnected()) {
            mNotify.setValue(value);
            mAppCallback.onCharacteristicChanged(mGatt, mNotify, value.clone());
        }
    }

    private void linkDown(BluetoothGatt gatt) {
        if (gatt != null && mGatt == gatt) {
            mGatt = null;
            mNotifying = false;
            onLinkDown();
        }
    }

    /** Hands the app its callbacks, and the peripheral what the app wrote. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Relay(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkDown(gatt);
            }
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            mApp.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            if (gatt == mGatt) {
                onWrite(characteristic, characteristic.getValue().clone());
            }
            mApp.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == mGatt && descriptor.getCharacteristic() == mNotify) {
                mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
