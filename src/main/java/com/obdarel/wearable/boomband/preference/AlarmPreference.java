/*
 * Typed accessors over one private preferences file. Each getter supplies its own default, and
 * each setter uses apply: the new value can be read at once in this process, while the disk write
 * happens later. Keys defined here and keys from Constants live in the same file. A handle holds
 * only the preferences object, so creating many handles costs little and changes nothing.
 */
package com.obdarel.wearable.boomband.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdarel.wearable.boomband.alarm.CompletionRateAlarmTime;
import com.obdarel.wearable.boomband.util.Constants;

import java.util.HashSet;
import java.util.Set;

/**
 * Reminder settings. Defaults: the daily completion-rate reminder on at 20:00, every other
 * switch off, incoming-call reminders for all callers, device mode 0 (normal; 1 is sleep).
 */
public class AlarmPreference {
    private static final String PREF_NAME = "alarm_preference";
    private static final String KEY_COMPLETION_RATE_SWITCH = "completion_rate_switch";
    private static final String KEY_COMPLETION_RATE_HOUR = "completion_rate_hour";
    private static final String KEY_COMPLETION_RATE_MINUTE = "completion_rate_minute";
    private static final String KEY_CALL_REMIND_ALL = "call_remind_all";
    private static final String KEY_CLOCK_ALARM_ALL_ENABLED = "clock_alarm_all_enabled";
    private static final String KEY_ENABLE_UNLOCK_SCREEN = "enable_unlock_screen";

    private SharedPreferences mPrefs;

    private AlarmPreference(Context context) {
        // The application context keeps a handle from holding on to an activity.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A light handle over the shared preferences file; every handle sees the same values.
     */
    public static AlarmPreference getInstance(Context context) {
        return new AlarmPreference(context);
    }

    public boolean getCompletionRateSwitch() {
        return mPrefs.getBoolean(KEY_COMPLETION_RATE_SWITCH, true);
    }

    public void saveCompletionRateSwitch(boolean on) {
        putBoolean(KEY_COMPLETION_RATE_SWITCH, on);
    }

    public CompletionRateAlarmTime getCompletionRateTime() {
        CompletionRateAlarmTime time = new CompletionRateAlarmTime();
        // Hour and minute are two separate ints, read without a range check.
        time.hour = mPrefs.getInt(KEY_COMPLETION_RATE_HOUR, 20);
        time.minute = mPrefs.getInt(KEY_COMPLETION_RATE_MINUTE, 0);
        return time;
    }

    public void saveCompletionRateTime(CompletionRateAlarmTime time) {
        // One edit applies both fields together, so a reader never sees a new hour with an old
        // minute.
        mPrefs.edit().putInt(KEY_COMPLETION_RATE_HOUR, time.hour)
                .putInt(KEY_COMPLETION_RATE_MINUTE, time.minute).apply();
    }

    /**
     * Whether the phone anti-lost alert is on.
     */
    public boolean getMyphoneAntiLostState() {
        return mPrefs.getBoolean(Constants.KEY_MY_PHONE_ANTI_LOST_ALERTED, false);
    }

    /**
     * Turns the anti-lost alert on or off; turning it on also records that its explanation dialog
     * has been shown.
     */
    public void setMyphoneAntiLostStateAlerted(boolean on) {
        // One editor applies both keys together. Turning the alert off leaves the dialog-shown
        // flag set.
        SharedPreferences.Editor editor = mPrefs.edit().putBoolean(Constants.KEY_MY_PHONE_ANTI_LOST_ALERTED, on);
        if (on) {
            editor.putBoolean(Constants.KEY_MY_PHONE_ANTI_LOST_DIALOG_SHOWED, true);
        }
        editor.apply();
    }

    public boolean getMyphoneAntiDialogShowed() {
        return mPrefs.getBoolean(Constants.KEY_MY_PHONE_ANTI_LOST_DIALOG_SHOWED, false);
    }

    /**
     * Whether the incoming-call explanation dialog has been shown.
     */
    public boolean getCallingAlarmState() {
        return mPrefs.getBoolean(Constants.KEY_CALLING_ALARM_ALERTED, false);
    }

    public void setCallingAlarmStateAlerted() {
        // Only ever sets true; nothing in this class clears the flag.
        putBoolean(Constants.KEY_CALLING_ALARM_ALERTED, true);
    }

    public boolean getCallingAlarmSwitcher() {
        return mPrefs.getBoolean(Constants.KEY_CALLING_ALARM_SWITCHER, false);
    }

    public void setCallingAlarmSwitcher(boolean on) {
        putBoolean(Constants.KEY_CALLING_ALARM_SWITCHER, on);
    }

    public boolean getCallRemindAll() {
        return mPrefs.getBoolean(KEY_CALL_REMIND_ALL, true);
    }

    public void setCallRemindAll(boolean all) {
        putBoolean(KEY_CALL_REMIND_ALL, all);
    }

    /**
     * The chosen callers ("@name_…@number_…"), as a new HashSet the caller may change, or null
     * when none were stored.
     */
    public Set<String> getContactIDs() {
        // The copy matters because the set returned by getStringSet belongs to SharedPreferences
        // and must not be changed.
        Set<String> ids = mPrefs.getStringSet(Constants.KEY_CALLING_CONTACT_IDS_new, null);
        return ids == null ? null : new HashSet<String>(ids);
    }

    /**
     * Stores a copy of ids; null removes the stored set.
     */
    public void setContactIDs(Set<String> ids) {
        if (ids == null) {
            mPrefs.edit().remove(Constants.KEY_CALLING_CONTACT_IDS_new).apply();
        } else {
            // Storing a copy keeps later changes to the caller's set out of the stored value.
            mPrefs.edit().putStringSet(Constants.KEY_CALLING_CONTACT_IDS_new, new HashSet<String>(ids)).apply();
        }
    }

    public boolean getSilentSleepState() {
        return mPrefs.getBoolean(Constants.KEY_SILENT_SLEEP, false);
    }

    public void setSilentSleepState(boolean on) {
        putBoolean(Constants.KEY_SILENT_SLEEP, on);
    }

    public int getDeviceMode() {
        return mPrefs.getInt(Constants.KEY_BARCELET_SLEEP, 0);
    }

    public void setDeviceMode(int mode) {
        // Any int is stored without a check.
        mPrefs.edit().putInt(Constants.KEY_BARCELET_SLEEP, mode).apply();
    }

    public boolean getClockAlarmAllEnabled() {
        return mPrefs.getBoolean(KEY_CLOCK_ALARM_ALL_ENABLED, false);
    }

    public void setClockAlarmAllEnabled(boolean enabled) {
        putBoolean(KEY_CLOCK_ALARM_ALL_ENABLED, enabled);
    }

    /**
     * Whether a double click on the band wakes the screen.
     */
    public boolean getEnableUnlockScreen() {
        return mPrefs.getBoolean(KEY_ENABLE_UNLOCK_SCREEN, false);
    }

    public void setEnableUnlockScreen(boolean enable) {
        putBoolean(KEY_ENABLE_UNLOCK_SCREEN, enable);
    }

    private void putBoolean(String key, boolean value) {
        // The shared path for every boolean setter.
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
