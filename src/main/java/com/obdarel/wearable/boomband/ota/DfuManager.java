package com.obdarel.wearable.boomband.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.InputStream;

/**
 * Sends a firmware image to the band's bootloader over its DFU service (../shared/notes/ota.md 2.4).
 * API SKELETON: the members OtaService calls, so that it and DeviceSettingActivity compile; the
 * transfer is issue 9's.
 */
public class DfuManager {
	private static DfuManager sInstance;

	private DfuManagerCallbacks mCallbacks;

	public static synchronized DfuManager getDFUManager() {
		if (sInstance == null) {
			sInstance = new DfuManager();
		}
		return sInstance;
	}

	public void setGattCallbacks(DfuManagerCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void connect(Context context, BluetoothDevice device) {
	}

	public void openFile(InputStream in) {
	}

	public void enableNotification() {
	}

	public void disconnect() {
	}

	public void closeBluetoothGatt() {
	}

	public long getFileSize() {
		return 0;
	}
}
