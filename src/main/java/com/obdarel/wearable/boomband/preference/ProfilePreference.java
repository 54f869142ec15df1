/*
 * Typed accessors over a private profile preferences file. Each save of a profile value applies it
 * and then broadcasts; because apply updates memory at once, receivers in this process read the
 * new value back. The profile-set flag is separate: it neither broadcasts nor changes when values
 * are saved. sendProfileToBlueTooth reads every stored value fresh and hands it to the band.
 */
package com.obdarel.wearable.boomband.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obdarel.wearable.boomband.ble.stack.BlueTooth;
import com.obdarel.wearable.boomband.profile.Gender;
import com.obdarel.wearable.boomband.util.Constants;

/**
 * The user's profile: gender (male until chosen, as the screens show it), birth date (0-based
 * month), height (cm) and weight (kg), 0 while unset. Each change of a value is broadcast as
 * ACTION_PROFILE_CHANGE_INTENT.
 */
public class ProfilePreference {
    private static final String PREF_NAME = "profile_preference";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_BIRTH_YEAR = "birth_year";
    private static final String KEY_BIRTH_MONTH = "birth_month";
    private static final String KEY_BIRTH_DAY = "birth_day";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_WEIGHT = "weight";
    private static final String KEY_PROFILE_SET = "profile_set";

    private Context mContext;
    private SharedPreferences mPrefs;

    private ProfilePreference(Context context) {
        // Kept for the broadcasts; the application context avoids holding an activity.
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A light handle over the shared preferences file; every handle sees the same values.
     */
    public static ProfilePreference getInstance(Context context) {
        return new ProfilePreference(context);
    }

    public Gender getGender() {
        // Stored as the enum constant's name by saveGender, so renaming a constant makes valueOf
        // throw for values saved under the old name.
        return Gender.valueOf(mPrefs.getString(KEY_GENDER, Gender.male.name()));
    }

    public void saveGender(Gender gender) {
        mPrefs.edit().putString(KEY_GENDER, gender.name()).apply();
        notifyProfileChange();
    }

    public int getYear() {
        return mPrefs.getInt(KEY_BIRTH_YEAR, Constants.PROFILE_DEFAULT_YEAR);
    }

    public int getMonth() {
        return mPrefs.getInt(KEY_BIRTH_MONTH, Constants.PROFILE_DEFAULT_MONTH);
    }

    public int getDay() {
        return mPrefs.getInt(KEY_BIRTH_DAY, Constants.PROFILE_DEFAULT_DAY);
    }

    public void saveBirth(int year, int month, int day) {
        // One edit applies all three fields together, and one broadcast follows.
        mPrefs.edit().putInt(KEY_BIRTH_YEAR, year).putInt(KEY_BIRTH_MONTH, month)
                .putInt(KEY_BIRTH_DAY, day).apply();
        // Sent after apply, so a receiver that reads the preferences sees the new date.
        notifyProfileChange();
    }

    public int getHeight() {
        return mPrefs.getInt(KEY_HEIGHT, 0);
    }

    public void saveHeight(int height) {
        mPrefs.edit().putInt(KEY_HEIGHT, height).apply();
        notifyProfileChange();
    }

    public int getWeight() {
        return mPrefs.getInt(KEY_WEIGHT, 0);
    }

    public void saveWeight(int weight) {
        mPrefs.edit().putInt(KEY_WEIGHT, weight).apply();
        notifyProfileChange();
    }

    public boolean isSetProfile() {
        return mPrefs.getBoolean(KEY_PROFILE_SET, false);
    }

    public void setProfile(boolean set) {
        // No broadcast: this flag is not part of the profile values.
        mPrefs.edit().putBoolean(KEY_PROFILE_SET, set).apply();
    }

    /**
     * Hands the stored profile to the band.
     */
    public void sendProfileToBlueTooth() {
        // All six values are read at call time, with defaults for any not saved yet.
        BlueTooth.getInstance().setProfile(null, getGender(), getYear(), getMonth(), getDay(),
                getHeight(), getWeight());
    }

    private void notifyProfileChange() {
        // The intent carries no extras; receivers read the values back from the preferences.
        mContext.sendBroadcast(new Intent(Constants.ACTION_PROFILE_CHANGE_INTENT));
    }
}
