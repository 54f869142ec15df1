/*
 * Runs the upload as a state machine on the main looper. GATT callbacks are posted there as events
 * and dispatched by handle. Writes wait in a first-in, first-out queue that writeNext drains one
 * at a time; image packets are sent only when that queue is empty. mWriting holds each write back
 * until its callback arrives, while mSending, mSent and mPacketsSinceReceipt pace the image in
 * receipt windows. The caller connects and must have both onDFUServiceFound and a successfully
 * read image before enableNotification, which otherwise returns silently. error and stopWrites
 * clear the queue and the pacing, so no further write starts after a failure.
 */
package com.obdarel.wearable.boomband.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothLeStateMachine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Sends a firmware image to the band's bootloader ("DfuTarg", the band's own address) over its
 * DFU service, and reports each step and the progress to its DfuManagerCallbacks (OtaService).
 *
 * <h3>The DFU service</h3>
 * <pre>
 *   service        00001530-1212-EFDE-1523-785FEABCD123
 *   control point  00001531-1212-EFDE-1523-785FEABCD123  write, notify (CCC descriptor 0x2902)
 *   packet         00001532-1212-EFDE-1523-785FEABCD123  write without response
 * </pre>
 * Requests, written to the control point (opcode, then its arguments; numbers little-endian):
 * <pre>
 *   01 START_DFU           then the image size (u32) is written to the packet characteristic
 *   08 RECEIPT_REQUEST n   n (u16): notify a receipt after every n image packets (0: none)
 *   03 RECEIVE_IMAGE       then the image is written to the packet characteristic, 20 bytes a packet
 *   04 VALIDATE            the band checks the image it received
 *   05 ACTIVATE_AND_RESET  the band starts the new image: it drops the link and resets
 * </pre>
 * Notifications on the control point:
 * <pre>
 *   10 op status           the answer to request op (01 once the size is written, 03 once the whole
 *                          image is in, 04): 1 success, 2 invalid state, 3 not supported, 4 image
 *                          larger than the band holds, 5 image not of the size announced,
 *                          6 operation failed
 *   11 n                   packet receipt: n (u32) image bytes received so far
 * </pre>
 * <h3>The flow</h3>
 * connect: connectGatt; connected: onDeviceConnected, discoverServices; the DFU service found:
 * onDFUServiceFound. openFile: the whole image (a plain binary) is read; getFileSize is its size.
 * enableNotification: CCC of the control point on, 01 + size, "10 01 01", 08 n, 03, then the
 * packets, n at a time (onFileTransferStarted with the first, onFileTransfer on each receipt),
 * "10 03 01": onFileTransferCompleted, 04, "10 04 01": onFileTransferValidation, 05. The band
 * resets: onDeviceDisconnected.
 * Any other status: onError(message, status); a GATT step that fails, discovery without the DFU
 * service, or an image that cannot be read: onError(message, the GATT status or -1). A link that
 * drops: onDeviceDisconnected.
 *
 * One GATT write runs at a time. The GATT callbacks (binder threads on a phone) are handled on the
 * main looper, where OtaService calls this class; callbacks of a closed connection are dropped.
 */
public class DfuManager {
	private static final String TAG = "DfuManager";

	public static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
	public static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
	public static final UUID DFU_PACKET_UUID = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");

	public static final int OP_START_DFU = 0x01;
	public static final int OP_RECEIVE_IMAGE = 0x03;
	public static final int OP_VALIDATE = 0x04;
	public static final int OP_ACTIVATE_AND_RESET = 0x05;
	public static final int OP_RECEIPT_REQUEST = 0x08;
	public static final int OP_RESPONSE = 0x10;
	public static final int OP_RECEIPT = 0x11;
	public static final int STATUS_SUCCESS = 1;

	/**
	 * Image bytes per packet write: a 1000-byte image takes 50 packets.
	 */
	private static final int PACKET_SIZE = 20;
	/**
	 * Used both as the sender's window and as n in RECEIPT_REQUEST, so the band's receipts line up
	 * with the point where writeNext stops. It goes into a byte array as the low byte, so it must
	 * stay below 128.
	 */
	private static final int PACKETS_PER_RECEIPT = 10;

	/**
	 * Event kinds posted from the binder callbacks. Descriptor writes and characteristic writes
	 * share EVENT_WRITE, because both only end the write in flight.
	 */
	private static final int EVENT_CONNECTION_STATE = 0;
	private static final int EVENT_SERVICES_DISCOVERED = 1;
	private static final int EVENT_WRITE = 2;
	private static final int EVENT_NOTIFICATION = 3;

	/**
	 * The one shared instance; connection, queue and image state live here across calls.
	 */
	private static DfuManager sInstance;

	/**
	 * Posts every GATT event to the main looper, so the fields below are only touched there.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Two parallel queues: write() appends to both and writeNext polls both, so they always hold
	 * the same number of items.
	 */
	private final LinkedList<BluetoothGattCharacteristic> mWriteTargets = new LinkedList<BluetoothGattCharacteristic>();
	private final LinkedList<byte[]> mWriteValues = new LinkedList<byte[]>();

	private DfuManagerCallbacks mCallbacks;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mControlPoint;
	private BluetoothGattCharacteristic mPacket;
	/**
	 * The whole image held in memory; null until openFile succeeds.
	 */
	private byte[] mImage;
	/**
	 * True while a GATT write is in flight; writeNext starts nothing else until EVENT_WRITE clears
	 * it.
	 */
	private boolean mWriting;
	/**
	 * True from the success of START_DFU until the response to RECEIVE_IMAGE; only then may
	 * writeNext send packets.
	 */
	private boolean mSending;
	/**
	 * Offset of the next image byte to send, and so the number of bytes already handed to GATT.
	 */
	private int mSent;
	/**
	 * Packets sent since the last receipt; sending pauses when it reaches PACKETS_PER_RECEIPT.
	 */
	private int mPacketsSinceReceipt;

	/**
	 * Synchronized so that two threads calling at once still get the same single instance.
	 */
	public static synchronized DfuManager getDFUManager() {
		if (sInstance == null) {
			sInstance = new DfuManager();
		}
		return sInstance;
	}

	/**
	 * Must be set before any event arrives, because handle and error call mCallbacks without a
	 * null check.
	 */
	public void setGattCallbacks(DfuManagerCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void connect(Context context, BluetoothDevice device) {
		// Clears the characteristics of an earlier connection so that enableNotification waits for
		// a new discovery.
		mControlPoint = null;
		mPacket = null;
		stopWrites();
		// Replacing mGatt makes post drop every callback that still arrives from the previous
		// connection.
		mGatt = device.connectGatt(context, false, mGattCallback);
	}

	/** Reads the whole image; it is sent once enableNotification has started the exchange. */
	public void openFile(InputStream in) {
		// Drops any exchange in progress before the image changes.
		stopWrites();
		mImage = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at end of stream; a return of 0 also ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			mImage = out.toByteArray();
		} catch (IOException e) {
			// mImage stays null on failure, so a later enableNotification does nothing.
			error("Firmware image could not be read", -1);
		}
	}

	/** Turns on the control point's notifications, then starts the DFU exchange. */
	public void enableNotification() {
		// Returns silently until both discovery and openFile have succeeded.
		if (mGatt == null || mControlPoint == null || mImage == null) {
			return;
		}
		BluetoothGattDescriptor ccc = mControlPoint.getDescriptor(BluetoothLeStateMachine.CLIENT_CHARACTERISTIC_CONFIG_UUID);
		// setCharacteristicNotification only routes notifications locally; the CCC write below
		// turns them on at the band.
		if (ccc == null || !mGatt.setCharacteristicNotification(mControlPoint, true)) {
			error("DFU notifications could not be enabled", -1);
			return;
		}
		// START_DFU and the size are only queued here. They go out after the descriptor write
		// completes, because its EVENT_WRITE calls writeNext.
		write(mControlPoint, new byte[] { OP_START_DFU });
		// Size as u32 little-endian: 70000 (0x00011170) becomes 70 11 01 00.
		write(mPacket, new byte[] { (byte) mImage.length, (byte) (mImage.length >> 8),
				(byte) (mImage.length >> 16), (byte) (mImage.length >> 24) });
		ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// Set before the descriptor write so that nothing else starts while it is in flight.
		mWriting = true;
		if (!mGatt.writeDescriptor(ccc)) {
			error("DFU notifications could not be enabled", -1);
		}
	}

	public void disconnect() {
		if (mGatt != null) {
			mGatt.disconnect();
		}
	}

	public void closeBluetoothGatt() {
		stopWrites();
		if (mGatt != null) {
			// With mGatt null, callbacks that are still posted fail the identity check in post and
			// are dropped.
			mGatt.close();
			mGatt = null;
		}
	}

	/**
	 * 0 until an image has been read.
	 */
	public long getFileSize() {
		return mImage == null ? 0 : mImage.length;
	}

	/**
	 * Runs on binder threads and only posts, so that all state changes happen on the main looper.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			post(gatt, EVENT_CONNECTION_STATE, status, newState, null);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			post(gatt, EVENT_SERVICES_DISCOVERED, status, 0, null);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			post(gatt, EVENT_WRITE, status, 0, null);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			post(gatt, EVENT_WRITE, status, 0, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (DFU_CONTROL_POINT_UUID.equals(characteristic.getUuid())) {
				// The value is cloned because the characteristic's buffer can be overwritten by
				// the next notification before the posted task runs.
				post(gatt, EVENT_NOTIFICATION, 0, 0, characteristic.getValue().clone());
			}
		}
	};

	private void post(final BluetoothGatt gatt, final int event, final int status, final int state, final byte[] value) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The identity check drops events from a connection that was closed or replaced
				// after the callback fired.
				if (gatt == mGatt) {
					handle(event, status, state, value);
				}
			}
		});
	}

	private void handle(int event, int status, int state, byte[] value) {
		switch (event) {
		case EVENT_CONNECTION_STATE:
			if (state == BluetoothProfile.STATE_DISCONNECTED) {
				// Pending writes are cleared; mGatt stays open until closeBluetoothGatt.
				stopWrites();
				mCallbacks.onDeviceDisconnected();
			} else if (state == BluetoothProfile.STATE_CONNECTED) {
				mCallbacks.onDeviceConnected();
				// A false return means discovery never started, so no EVENT_SERVICES_DISCOVERED
				// will follow.
				if (!mGatt.discoverServices()) {
					error("Service discovery could not start", -1);
				}
			}
			break;
		case EVENT_SERVICES_DISCOVERED:
			// The service is looked up only when discovery succeeded.
			BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? mGatt.getService(DFU_SERVICE_UUID) : null;
			if (service != null) {
				mControlPoint = service.getCharacteristic(DFU_CONTROL_POINT_UUID);
				mPacket = service.getCharacteristic(DFU_PACKET_UUID);
			}
			// A missing service leaves both characteristics null from connect. Success without one
			// of the characteristics is reported with status 0 (GATT_SUCCESS).
			if (mControlPoint == null || mPacket == null) {
				error("DFU service not found", status);
			} else {
				// Android still reports each no-response write through onCharacteristicWrite, and
				// that report clears mWriting for the next packet.
				mPacket.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				mCallbacks.onDFUServiceFound();
			}
			break;
		case EVENT_WRITE:
			// The write in flight has ended, successful or not.
			mWriting = false;
			if (status != BluetoothGatt.GATT_SUCCESS) {
				error("DFU write failed", status);
			} else {
				writeNext();
			}
			break;
		case EVENT_NOTIFICATION:
			onNotification(value);
			break;
		}
	}

	private void onNotification(byte[] value) {
		// An empty value becomes -1, which matches no branch and is ignored.
		int op = value.length > 0 ? value[0] & 0xFF : -1;
		if (op == OP_RECEIPT && value.length >= 5) {
			// A receipt opens a new window of packets before sending resumes.
			mPacketsSinceReceipt = 0;
			// Little-endian u32: the bytes 11 C8 00 00 00 report 200 bytes received.
			mCallbacks.onFileTransfer((value[1] & 0xFFL) | (value[2] & 0xFFL) << 8 | (value[3] & 0xFFL) << 16
					| (value[4] & 0xFFL) << 24);
			writeNext();
		} else if (op == OP_RESPONSE && value.length >= 3) {
			int request = value[1] & 0xFF;
			int status = value[2] & 0xFF;
			// Any status other than 1 stops all writes through error.
			if (status != STATUS_SUCCESS) {
				error("DFU request " + request + " refused", status);
				return;
			}
			switch (request) {
			case OP_START_DFU:
				// n as u16 little-endian: 08 0A 00 asks for a receipt every 10 packets.
				write(mControlPoint, new byte[] { OP_RECEIPT_REQUEST, PACKETS_PER_RECEIPT, 0 });
				write(mControlPoint, new byte[] { OP_RECEIVE_IMAGE });
				mSent = 0;
				mPacketsSinceReceipt = 0;
				mSending = true;
				// Starts the RECEIPT_REQUEST write; RECEIVE_IMAGE and then the packets follow as
				// each write completes.
				writeNext();
				break;
			case OP_RECEIVE_IMAGE:
				// Stops packet sending so that only the queued requests go out from here on.
				mSending = false;
				mCallbacks.onFileTransferCompleted();
				write(mControlPoint, new byte[] { OP_VALIDATE });
				writeNext();
				break;
			case OP_VALIDATE:
				mCallbacks.onFileTransferValidation();
				write(mControlPoint, new byte[] { OP_ACTIVATE_AND_RESET });
				writeNext();
				break;
			}
		}
	}

	/**
	 * Only queues the write; the caller must call writeNext to start it.
	 */
	private void write(BluetoothGattCharacteristic target, byte[] value) {
		mWriteTargets.add(target);
		mWriteValues.add(value);
	}

	/** Starts the next queued write, else the next image packet the band is ready for. */
	private void writeNext() {
		// Keeps one write at a time and does nothing after closeBluetoothGatt.
		if (mWriting || mGatt == null) {
			return;
		}
		BluetoothGattCharacteristic target;
		byte[] value;
		if (!mWriteTargets.isEmpty()) {
			target = mWriteTargets.poll();
			value = mWriteValues.poll();
		} else if (mSending && mSent < mImage.length && mPacketsSinceReceipt < PACKETS_PER_RECEIPT) {
			if (mSent == 0) {
				mCallbacks.onFileTransferStarted();
			}
			target = mPacket;
			// The last packet may be shorter: for 1005 bytes, the final packet covers bytes
			// 1000..1004 (5 bytes).
			value = Arrays.copyOfRange(mImage, mSent, Math.min(mSent + PACKET_SIZE, mImage.length));
			mSent += value.length;
			mPacketsSinceReceipt++;
		} else {
			return;
		}
		// The shared characteristic object carries the value into writeCharacteristic.
		target.setValue(value);
		mWriting = true;
		if (!mGatt.writeCharacteristic(target)) {
			error("DFU write could not start", -1);
		}
	}

	private void stopWrites() {
		mWriteTargets.clear();
		mWriteValues.clear();
		// mSent and mPacketsSinceReceipt are left as they are; the success of START_DFU resets
		// them.
		mWriting = false;
		mSending = false;
	}

	private void error(String message, int errorCode) {
		Log.w(TAG, message + ": " + errorCode);
		// Stops the exchange but keeps the connection; the callback decides whether to disconnect.
		stopWrites();
		mCallbacks.onError(message, errorCode);
	}
}
