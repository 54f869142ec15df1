package com.obdarel.wearable.boomband.ble.stack;

/**
 * Bluetooth interface data transmission
 */
public interface IBlueToothSend {
    /**
     * Sends raw bytes; implementations define what the returned int means.
     */
    public int sendData(byte[] values);
}
