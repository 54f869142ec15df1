/*
 * Plays a band over Robolectric's Bluetooth shadows. The constructor builds Device Information,
 * Battery and band services whose readable characteristics compute their bytes from the public
 * fields and the firmware's battery level when read, sends frames written to the write
 * characteristic to the firmware, and notifies each frame the firmware emits on the main looper.
 * Once a notify finds the firmware in OTA mode, the band switches off and, REBOOT_MS later, starts
 * its bootloader under the same name; remove cancels that pending reboot first.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothLeStateMachine;

import java.nio.charset.StandardCharsets;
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
 * The radio plumbing over the shadows (advertising on a timer, completing the GATT connection,
 * catching the app's writes, notifying) is GattPeripheral's, shared with DfuBootloader. Reads go
 * through the shadow's own readCharacteristic; the characteristics compute their value from the
 * fields when read.
 */
public class FakeBand extends GattPeripheral {
    public static final long REBOOT_MS = 200;

    public final String address;
    public volatile String manufacturer = "Band Works";
    public volatile String modelNumber = "BB-01";
    public volatile String hardwareRevision = "1.0";
    public volatile String softwareRevision = "2.0.2";
    public final DfuBootloader bootloader;

    private final BandFirmware mFirmware;
    private final BluetoothGattCharacteristic mWrite;
    private final Runnable mReboot = this::reboot;

    public FakeBand(String address, String name, BandFirmware firmware) {
        super(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                BluetoothLeStateMachine.BAND_SERVICE_UUID);
        this.address = address;
        mFirmware = firmware;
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
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                BluetoothLeStateMachine.BAND_NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeStateMachine.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        band.addCharacteristic(mWrite);
        band.addCharacteristic(notify);
        serve(notify, information, battery, band);

        bootloader = new DfuBootloader(this, firmware, mDevice);
        firmware.setNotifier(frame -> mHandler.post(() -> {
            notifyValue(frame);
            if (mFirmware.otaMode && mOn) {
                mOn = false;
                mHandler.postDelayed(mReboot, REBOOT_MS);
            }
        }));
    }

    public void install() {
        switchOn();
    }

    public void remove() {
        mHandler.removeCallbacks(mReboot);
        switchOff();
        bootloader.remove();
    }

    /** ENTER_OTA was accepted and answered: the band restarts in its bootloader. */
    private void reboot() {
        switchOff();
        bootloader.start(mName);
    }

    public void setName(String name) {
        mName = name;
        shadowOf(mDevice).setName(name);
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

    @Override
    void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == mWrite) {
            mFirmware.onFrame(value);
        }
    }

    @Override
    void onLinkDown() {
        mFirmware.linkDown();
    }
}
