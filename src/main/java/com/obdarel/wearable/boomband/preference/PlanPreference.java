/*
 * Reads the daily targets from their own preferences file, falling back to the defaults in
 * Constants, and pushes the step target to the band. Only the step target can be saved here;
 * calories and distance are only read.
 */
package com.obdarel.wearable.boomband.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdarel.wearable.boomband.ble.stack.BlueTooth;
import com.obdarel.wearable.boomband.util.Constants;

/**
 * The user's daily targets: steps, calories (kCal) and distance (km).
 */
public class PlanPreference {
    private static final String PREF_NAME = "plan_preference";

    private SharedPreferences mPrefs;

    private PlanPreference(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A light handle over the shared preferences file; every handle sees the same values.
     */
    public static PlanPreference getInstance(Context context) {
        return new PlanPreference(context);
    }

    public long getTargetStep() {
        // Stored as a long, so it must be written with putLong, as saveTargetStep does.
        return mPrefs.getLong(Constants.KEY_TARGET_STEPS, Constants.DEFAULT_PLAN_STEP);
    }

    public void saveTargetStep(long steps) {
        mPrefs.edit().putLong(Constants.KEY_TARGET_STEPS, steps).apply();
    }

    public int getTargetCalorie() {
        return mPrefs.getInt(Constants.KEY_TARGET_CALORIES, Constants.DEFAULT_PLAN_CALORIE);
    }

    public float getTargetDistance() {
        return mPrefs.getFloat(Constants.KEY_TARGET_DISTANCES, Constants.DEFAULT_PLAN_DISTANCE);
    }

    /**
     * Hands the step target to the band.
     */
    public void sendPlanToBlueTooth() {
        // Reads the target at call time, so the saved value (or the default) is what gets sent.
        BlueTooth.getInstance().setTargetStep(null, getTargetStep());
    }
}
