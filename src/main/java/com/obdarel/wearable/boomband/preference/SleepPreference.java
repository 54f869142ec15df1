/*
 * Persists one long, the start in seconds of the band's last opened sleep span, in a private
 * shared-preferences file. Each getInstance call builds a new handle, but all handles share that
 * file, and apply() updates memory at once and writes to disk later.
 */
package com.obdarel.wearable.boomband.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the start (seconds) of the sleep span the band opened last: -1 when nothing was ever
 * stored, 0 once that span is closed.
 */
public class SleepPreference {
    private static final String PREF_NAME = "sleep_preference";
    private static final String KEY_LAST_START_TIME_S = "last_start_time_s";

    private SharedPreferences mPrefs;

    private SleepPreference(Context context) {
        // The application context keeps a handle from holding on to the activity or service that
        // asked for it.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A light handle over the shared preferences file; every handle sees the same values.
     */
    public static SleepPreference getInstance(Context context) {
        return new SleepPreference(context);
    }

    public long getLastStartTimeS() {
        return mPrefs.getLong(KEY_LAST_START_TIME_S, -1);
    }

    public void saveLastStartTimeS(long startTimeS) {
        mPrefs.edit().putLong(KEY_LAST_START_TIME_S, startTimeS).apply();
    }
}
