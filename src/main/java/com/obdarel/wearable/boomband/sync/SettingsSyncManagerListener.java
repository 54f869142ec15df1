/*
 * Single-method callback; implementers get onSettingsSyncComplete with no arguments.
 */
package com.obdarel.wearable.boomband.sync;

public interface SettingsSyncManagerListener {
    void onSettingsSyncComplete();
}
