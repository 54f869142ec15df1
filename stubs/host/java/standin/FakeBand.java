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

import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothLeStateMachine;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * STAND-IN for the band's radio (a device), played through Robolectric's Bluetooth shadows.
 *
 * Use: {@code FakeBand band = new FakeBand(address, name, firmware); band.install();} with the
 * phone's Bluetooth on ({@code shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)};
 * BandFixture does both). Everything runs on the main looper, so a test idles it
 * ({@code shadowOf(Looper.getMainLooper()).idleFor(...)}) to let the band answer.
 * <ul>
 * <li>{@link #install()}: the band is switched on and in range: it advertises (name, and
 * BAND_SERVICE_UUID in its service list) every {@link #ADVERTISING_INTERVAL_MS} while it has no link,
 * and accepts a GATT connection to its address.</li>
 * <li>{@link #remove()}: switched off or out of range: the link drops, it no longer advertises, and
 * a connect to it never completes (as on a phone, the app's own timeout must end it).</li>
 * <li>{@link #disconnect()}: the link drops (the band stays in range).</li>
 * <li>{@link #isConnected()}: a phone holds a link to the band.</li>
 * <li>{@link #setName(String)}: the name it advertises and that the phone sees.</li>
 * <li>public fields {@link #manufacturer}, {@link #modelNumber}, {@link #hardwareRevision},
 * {@link #softwareRevision}: what its Device Information service (0x180A) answers; its Battery
 * service (0x180F) answers the firmware's {@code batteryLevel} (one battery for both).</li>
 * <li>{@link #bootloader}: once its firmware has accepted ENTER_OTA, the band reboots
 * ({@link #REBOOT_MS}) into this bootloader (firmware-update mode, see DfuBootloader), which resets
 * it back into the band when a new image is activated.</li>
 * </ul>
 * The band's own service (BluetoothLeStateMachine.BAND_SERVICE_UUID) hands every frame written to
 * BAND_WRITE to the {@link BandFirmware} and notifies on BAND_NOTIFY each frame the firmware emits
 * (while the phone has turned notifications on; frames emitted without a link are lost).
 *
 * Where the shadows stop: ShadowBluetoothDevice.connectGatt only records the connection, so the
 * band completes it (a GattConnectionInterceptor, then ShadowBluetoothGatt.notifyConnection); the
 * shadows do not pass written values on, so the band wraps the app's BluetoothGattCallback and takes
 * each BAND_WRITE write from onCharacteristicWrite before handing the callback on; they have no
 * incoming notification, so the band calls the app's onCharacteristicChanged itself (as Android
 * does, after setting the characteristic's value); and no scan is told when it starts, so the band
 * advertises to ShadowBluetoothAdapter's LeScanCallbacks on a timer. Reads go through the shadow's
 * own readCharacteristic; the characteristics compute their value from the fields when read.
 */
public class FakeBand {
    public static final long ADVERTISING_INTERVAL_MS = 500;
    public static final long REBOOT_MS = 200;
    private static final int RSSI = -60;

    public final String address;
    public volatile String manufacturer = "Band Works";
    public volatile String modelNumber = "BB-01";
    public volatile String hardwareRevision = "1.0";
    public volatile String softwareRevision = "2.0.2";
    public final DfuBootloader bootloader;

    private final BandFirmware mFirmware;
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService[] mServices;
    private final BluetoothGattCharacteristic mWrite;
    private final BluetoothGattCharacteristic mNotify;
    private String mName;
    private boolean mInRange;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private boolean mNotifying;
    private final Runnable mReboot = this::reboot;

    private final Runnable mAdvertiser = new Runnable() {
        @Override
        public void run() {
            if (!mInRange) {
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

    public FakeBand(String address, String name, BandFirmware firmware) {
        this.address = address;
        mFirmware = firmware;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        setName(name);

        BluetoothGattService information = new BluetoothGattService(
                BluetoothLeStateMachine.DEVICE_INFORMATION_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        information.addCharacteristic(readable(BluetoothLeStateMachine.MANUFACTURER_NAME_UUID));
        information.addCharacteristic(readable(BluetoothLeStateMachine.MODEL_NUMBER_UUID));
        information.addCharacteristic(readable(BluetoothLeStateMachine.HARDWARE_REVISION_UUID));
        information.addCharacteristic(readable(BluetoothLeStateMachine.SOFTWARE_REVISION_UUID));
        BluetoothGattService battery = new BluetoothGattService(
                BluetoothLeStateMachine.BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(readable(BluetoothLeStateMachine.BATTERY_LEVEL_UUID));
        BluetoothGattService band = new BluetoothGattService(
                BluetoothLeStateMachine.BAND_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mWrite = new BluetoothGattCharacteristic(BluetoothLeStateMachine.BAND_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mNotify = new BluetoothGattCharacteristic(BluetoothLeStateMachine.BAND_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mNotify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeStateMachine.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        band.addCharacteristic(mWrite);
        band.addCharacteristic(mNotify);
        mServices = new BluetoothGattService[] { information, battery, band };

        bootloader = new DfuBootloader(this, firmware, mDevice);
        firmware.setNotifier(frame -> mHandler.post(() -> {
            notifyFrame(frame);
            if (mFirmware.otaMode && mInRange) {
                mInRange = false;
                mHandler.postDelayed(mReboot, REBOOT_MS);
            }
        }));
    }

    public void install() {
        mInRange = true;
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        mHandler.removeCallbacks(mAdvertiser);
        mHandler.post(mAdvertiser);
    }

    public void remove() {
        mInRange = false;
        mHandler.removeCallbacks(mAdvertiser);
        mHandler.removeCallbacks(mReboot);
        disconnect();
        bootloader.remove();
    }

    public void disconnect() {
        if (isConnected()) {
            shadowOf(mGatt).notifyDisconnection(address);
        }
        linkDown(mGatt);
    }

    /** ENTER_OTA was accepted and answered: the band restarts in its bootloader. */
    private void reboot() {
        mHandler.removeCallbacks(mAdvertiser);
        disconnect();
        bootloader.start(mName);
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected() && !shadowOf(mGatt).isClosed();
    }

    public void setName(String name) {
        mName = name;
        shadowOf(mDevice).setName(name);
    }

    /** Flags, the complete list of 128-bit services, the complete local name. */
    private byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        UUID service = BluetoothLeStateMachine.BAND_SERVICE_UUID;
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    private BluetoothGattCharacteristic readable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public byte[] getValue() {
                if (BluetoothLeStateMachine.BATTERY_LEVEL_UUID.equals(uuid)) {
                    return new byte[] { (byte) mFirmware.batteryLevel };
                }
                String value = BluetoothLeStateMachine.MANUFACTURER_NAME_UUID.equals(uuid) ? manufacturer
                        : BluetoothLeStateMachine.MODEL_NUMBER_UUID.equals(uuid) ? modelNumber
                        : BluetoothLeStateMachine.HARDWARE_REVISION_UUID.equals(uuid) ? hardwareRevision
                        : softwareRevision;
                return value.getBytes(StandardCharsets.UTF_8);
            }
        };
    }

    /** The app called connectGatt on the band's device: a band in range accepts, one out of range never answers. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        if (!mInRange || isConnected()) {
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
        mHandler.post(() -> {
            if (mInRange && mGatt == gatt && !shadow.isClosed()) {
                shadow.notifyConnection(address);
            }
        });
    }

    private void notifyFrame(byte[] frame) {
        if (mNotifying && isConnected()) {
            mNotify.setValue(frame);
            mAppCallback.onCharacteristicChanged(mGatt, mNotify, frame.clone());
        }
    }

    private void linkDown(BluetoothGatt gatt) {
        if (gatt != null && mGatt == gatt) {
            mGatt = null;
            mNotifying = false;
            mFirmware.linkDown();
        }
    }

    /** Hands the app its callbacks, and the band what the app wrote. */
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
            if (characteristic == mWrite && gatt == mGatt) {
                mFirmware.onFrame(characteristic.getValue().clone());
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
