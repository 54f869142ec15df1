package com.obdarel.wearable.boomband.sync;

import android.content.Context;

/**
 * API SKELETON (bodies are written by the background-core issue).
 * Sends the settings the band keeps (anti-lost, alarm clocks) and reports when the band has them.
 */
public class SettingsSyncManager {

    private static SettingsSyncManager sInstance;

    public static synchronized SettingsSyncManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SettingsSyncManager();
        }
        return sInstance;
    }

    public static synchronized SettingsSyncManager getInstance() {
        return sInstance;
    }

    public void updatePhoneLossSetting(boolean on) {
    }

    public void notifyClockAlarmChanged() {
    }

    public void setSyncCompleteListener(SettingsSyncManagerListener listener) {
    }

    public boolean getIsSyncCompleted() {
        return true;
    }
}
