/*
 * The callbacks arrive on the main looper in the order of the flow; onError can come at any step
 * and halts further writes.
 */
package com.obdarel.wearable.boomband.ota;

/**
 * What DfuManager reports to OtaService while it sends a firmware image to the band's
 * bootloader.
 */
public interface DfuManagerCallbacks {
	void onDeviceConnected();
	void onDFUServiceFound();
	void onDeviceDisconnected();
	void onFileTransferStarted();
	void onFileTransfer(long sizeTransferred);
	void onFileTransferCompleted();
	void onFileTransferValidation();
	void onError(String message, int errorCode);
}
