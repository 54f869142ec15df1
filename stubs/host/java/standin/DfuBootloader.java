package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothLeStateMachine;
import com.obdarel.wearable.boomband.ota.DfuManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * STAND-IN for the band's bootloader (a device): the band in firmware-update mode, played through
 * Robolectric's Bluetooth shadows by the radio plumbing it shares with FakeBand (GattPeripheral). It
 * serves the DFU service written down at the top of the app's ota.DfuManager (the UUIDs are taken
 * from there; the band's side is its own).
 *
 * FakeBand switches to it once its firmware has accepted ENTER_OTA: the band's link drops, the
 * phone's bond with it goes (the BOND_NONE broadcast the phone's Bluetooth stack sends), and it
 * advertises as {@link #NAME} with the band's address every FakeBand.ADVERTISING_INTERVAL_MS and
 * accepts a GATT connection. It takes an image of at most {@link #MAX_IMAGE_SIZE} bytes, writes
 * each block to flash before it sends the block's receipt ({@link #FLASH_WRITE_MS}), checks on
 * VALIDATE that it received exactly the size announced, and on ACTIVATE_AND_RESET keeps the image
 * ({@link #image}), drops the link and resets: the band comes back as itself (FakeBand.install()).
 * A link lost before that leaves it in update mode. FakeBand.remove() switches it off too.
 * <ul>
 * <li>{@link #isActive()}: the band is in update mode (and switched on).</li>
 * <li>{@link #image}: the last image activated, null before.</li>
 * </ul>
 */
public class DfuBootloader extends GattPeripheral {
    public static final String NAME = "DfuTarg";
    public static final int MAX_IMAGE_SIZE = 128 * 1024;
    public static final long FLASH_WRITE_MS = 30;

    private static final int STATUS_INVALID_STATE = 2;
    private static final int STATUS_NOT_SUPPORTED = 3;
    private static final int STATUS_TOO_LARGE = 4;
    private static final int STATUS_SIZE_MISMATCH = 5;

    /** What the last request started. */
    private static final int STEP_IDLE = 0;
    private static final int STEP_SIZE = 1;
    private static final int STEP_READY = 2;
    private static final int STEP_RECEIVING = 3;
    private static final int STEP_RECEIVED = 4;
    private static final int STEP_VALID = 5;

    public volatile byte[] image;

    private final FakeBand mBand;
    private final BandFirmware mFirmware;
    private final BluetoothGattCharacteristic mControlPoint;
    private final BluetoothGattCharacteristic mPacket;
    private String mBandName;

    private int mStep;
    private int mSize;
    private ByteArrayOutputStream mReceived;
    private int mReceiptEvery;
    private int mPackets;

    DfuBootloader(FakeBand band, BandFirmware firmware, BluetoothDevice device) {
        super(device, DfuManager.DFU_SERVICE_UUID);
        mBand = band;
        mFirmware = firmware;
        mName = NAME;
        BluetoothGattService service = new BluetoothGattService(DfuManager.DFU_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mControlPoint = new BluetoothGattCharacteristic(DfuManager.DFU_CONTROL_POINT_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mControlPoint.addDescriptor(new BluetoothGattDescriptor(BluetoothLeStateMachine.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        mPacket = new BluetoothGattCharacteristic(DfuManager.DFU_PACKET_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(mControlPoint);
        service.addCharacteristic(mPacket);
        serve(mControlPoint, service);
    }

    public boolean isActive() {
        return mOn;
    }

    /** The band rebooted into its bootloader (its radio is already down). */
    void start(String bandName) {
        mBandName = bandName;
        mStep = STEP_IDLE;
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_NONE);
        Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bond.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        bond.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        bond.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(bond);
        mBand.setName(NAME);
        switchOn();
    }

    /** Switched off or out of range. */
    void remove() {
        switchOff();
    }

    private void reset() {
        remove();
        mFirmware.otaMode = false;
        mBand.setName(mBandName);
        mBand.install();
    }

    @Override
    void onLinkUp() {
        mStep = STEP_IDLE;
    }

    @Override
    void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == mControlPoint) {
            mHandler.post(() -> onControlPoint(value));
        } else if (characteristic == mPacket) {
            mHandler.post(() -> onPacket(value));
        }
    }

    private void onControlPoint(byte[] request) {
        int op = request.length > 0 ? request[0] & 0xFF : -1;
        switch (op) {
            case DfuManager.OP_START_DFU:
                mStep = STEP_SIZE;
                break;
            case DfuManager.OP_RECEIPT_REQUEST:
                mReceiptEvery = request.length >= 3 ? (request[1] & 0xFF) | (request[2] & 0xFF) << 8 : 0;
                break;
            case DfuManager.OP_RECEIVE_IMAGE:
                if (mStep != STEP_READY) {
                    respond(op, STATUS_INVALID_STATE);
                } else {
                    mStep = STEP_RECEIVING;
                    mReceived = new ByteArrayOutputStream();
                    mPackets = 0;
                }
                break;
            case DfuManager.OP_VALIDATE:
                if (mStep != STEP_RECEIVED) {
                    respond(op, STATUS_INVALID_STATE);
                } else if (mReceived.size() != mSize) {
                    mStep = STEP_IDLE;
                    respond(op, STATUS_SIZE_MISMATCH);
                } else {
                    mStep = STEP_VALID;
                    respond(op, DfuManager.STATUS_SUCCESS);
                }
                break;
            case DfuManager.OP_ACTIVATE_AND_RESET:
                if (mStep == STEP_VALID) {
                    image = mReceived.toByteArray();
                    mHandler.post(this::reset);
                }
                break;
            default:
                respond(op, STATUS_NOT_SUPPORTED);
                break;
        }
    }

    private void onPacket(byte[] packet) {
        if (mStep == STEP_SIZE) {
            mSize = packet.length == 4 ? (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8 | (packet[2] & 0xFF) << 16
                    | (packet[3] & 0xFF) << 24 : -1;
            boolean fits = mSize > 0 && mSize <= MAX_IMAGE_SIZE;
            mStep = fits ? STEP_READY : STEP_IDLE;
            respond(DfuManager.OP_START_DFU, fits ? DfuManager.STATUS_SUCCESS : STATUS_TOO_LARGE);
        } else if (mStep == STEP_RECEIVING) {
            mReceived.write(packet, 0, packet.length);
            mPackets++;
            if (mReceived.size() >= mSize) {
                mStep = STEP_RECEIVED;
                notifyLater(new byte[] { DfuManager.OP_RESPONSE, DfuManager.OP_RECEIVE_IMAGE, DfuManager.STATUS_SUCCESS });
            } else if (mReceiptEvery > 0 && mPackets % mReceiptEvery == 0) {
                int n = mReceived.size();
                notifyLater(new byte[] { DfuManager.OP_RECEIPT, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
            }
        }
    }

    private void respond(int op, int status) {
        notifyValue(new byte[] { DfuManager.OP_RESPONSE, (byte) op, (byte) status });
    }

    /** Sent once the block is written to flash. */
    private void notifyLater(byte[] value) {
        BluetoothGatt gatt = mGatt;
        mHandler.postDelayed(() -> {
            if (gatt == mGatt) {
                notifyValue(value);
            }
        }, FLASH_WRITE_MS);
    }
}
