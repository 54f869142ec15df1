package com.obdarel.wearable.boomband.util;

/**
 * the constant values here.
 */
public class Constants {

    /**
     * Key to store the steps condition.
     */
    public static final String KEY_TARGET_STEPS = "target_steps";

    /**
     * Key to store the calories condition.
     */
    public static final String KEY_TARGET_CALORIES = "target_calories";

    /**
     * Key to store the distances condition.
     */
    public static final String KEY_TARGET_DISTANCES = "target_distances";
    
    /**
     * Key to store the sleep state
     */
    public static final String KEY_BARCELET_SLEEP = "key_bracelet_sleep";
    
    /**
     * Key to store the silent sleep state
     */
    public static final String KEY_SILENT_SLEEP = "key_silent_sleep";

    /**
     * the action transaction between wearable and phone.
     */
    public static final String ACTION_TRANSACTION_SLEEPSTATE_INTENT = "com.obdarel.wearable.boomband.ACTION_TRANSACTION_SLEEPSTATE";

    /**
     * the extra transaction between wearable and phone.
     */
    public static final String EXTRA_TRANSACTION_SLEEPSTATE_INTENT = "com.obdarel.wearable.boomband.EXTRA_TRANSACTION_SLEEPSTATE";

    /**
     * the notify intent.
     */
    public static final String ACTION_WARN_FINISH_RATE_INTENT = "com.obdarel.wearable.boomband.ACTION_WARN_FINISH_RATE";

    /**
     * the clock intent.
     */
    public static final String ACTION_CLOCK_INTENT = "com.obdarel.wearable.boomband.ACTION_CLOCK";

    /**
     * the change to bracelet mode intent.
     */
    public static final String ACTION_CHANGE_TO_BRACELET_INTENT = "com.obdarel.wearable.boomband.ACTION_CHANGE_TO_BRACELET";

    /**
     * the change to phone mode intent.
     */
    public static final String ACTION_CHANGE_TO_PHONE_INTENT = "com.obdarel.wearable.boomband.ACTION_CHANGE_TO_PHONE";

    /**
     * the update warning activity intent.
     */
    public static final String ACTION_UPDATE_WARN_ACTIVITY_INTENT = "com.obdarel.wearable.boomband.ACTION_UPDATE_WARN_ACTIVITY";

    /**
     * the action between the two app to get data from background.
     */
    public static final String ACTION_GET_DATA_BACKGROUND = "com.obdarel.wearable.boomband.ACTION_GET_DATA_BACKGROUND";

    /**
     * the action between the two app to get data from foreground.
     */
    public static final String ACTION_GET_DATA_FOREGROUND = "com.obdarel.wearable.boomband.ACTION_GET_DATA_FOREGROUND";

    /**
     * the action user to change phone app plan.
     */
    public static final String ACTION_PLAN_INIT_CHANGE_INTENT = "com.obdarel.wearable.boomband.ACTION_PLAN_INIT_CHANGE";

    /**
     * the action user to change phone app profile.
     */
    public static final String ACTION_PROFILE_CHANGE_INTENT = "com.obdarel.wearable.boomband.ACTION_PROFILE_CHANGE";
    
    /**
     * notify app that sleep setting has changed
     */
    public static final String ACTION_SLEEP_SETTING_STORE_COMPLETE = "com.obdarel.wearable.boomband.ACTION_SLEEP_SETTING_COMPLETE";

    /**
     * Signature permission that a sender needs for the service's and the link's receivers, so
     * that no other app's broadcast makes them connect, bind or act on a state.
     */
    public static final String PERMISSION_BAND_COMMAND = "com.obdarel.wearable.boomband.permission.BAND_COMMAND";

    /**
     * the intent two app to transaction data between wearable and phone.
     */
    public static final String BRACELET_DATA_COLLECT_INTENT = "com.obdarel.wearable.boomband.BRACELET_DATA_COLLECT";
    /**
     * the intent two app to transaction data between wearable and phone.
     */
    public static final String BRACELET_SEND_TEST_DATA_INTENT = "com.obdarel.wearable.boomband.BRACELET_SEND_TEST_DATA";
    /**
     * the intent two app to request data between wearable and phone.
     */
    public static final String BRACELET_REQUEST_DATA_INTENT = "com.obdarel.wearable.boomband.BRACELET_REQUEST_DATA";

    /**
     * the intent to collect step.
     */
    public static final String STEP_COLLECT_INTENT = "com.obdarel.wearable.boomband.STEP_COLLECT";

    /**
     * the sampling rate.
     */
    public static final int SamplingRate = 20;

    /**
     * the field for the message to send to phone.
     */
    public static final String Key_TimeStamp_For_Data_From_Bracelet = "timestamp";
    /**
     * Field names of a data message from the bracelet, alongside the timestamp key above. A
     * message carries the string values, not the Java names, so each value must stay distinct from
     * the others in the group.
     */
    public static final String Key_Date_For_Data_From_Bracelet = "date";
    public static final String Key_Delta_Steps_For_Data_From_Bracelet = "delta_steps";
    public static final String Key_Delta_Calories_For_Data_From_Bracelet = "delta_calories";
    public static final String Key_Delta_Distance_For_Data_From_Bracelet = "delta_distance";
    public static final String Key_Sum_Steps_For_Data_From_Bracelet = "sum_steps";
    public static final String Key_Sum_Calories_For_Data_From_Bracelet = "sum_calories";
    public static final String Key_Sum_Distance_For_Data_From_Bracelet = "sum_distance";

    /**
     * the separator string.
     */
    public static final String SEPARATOR = "/";

    /**
     * the default plan value.
     */
    public static final long DEFAULT_PLAN_STEP = 10000;

    /**
     * the default plan value.
     */
    public static final int DEFAULT_PLAN_CALORIE = 100;

    /**
     * the default plan value.
     */
    public static final int DEFAULT_PLAN_DISTANCE = 6;

    /**
     * the min value of profile height.
     */
    public static final int PROFILE_HEIGHT_MIN = 50;

    /**
     * the max value of profile height.
     */
    public static final int PROFILE_HEIGHT_MAX = 272;

    /**
     * the unit of profile height.
     */
    public static final String PROFILE_HEIGHT_UNIT = "cm";

    /**
     * the min value of profile weight.
     */
    public static final int PROFILE_WEIGHT_MIN = 2;

    /**
     * the max value of profile weight.
     */
    public static final int PROFILE_WEIGHT_MAX = 453;

    /**
     * the unit of profile weight.
     */
    public static final String PROFILE_WEIGHT_UNIT = "kg";

    /**
     * the default value of male profile weight.
     */
    public static final int PROFILE_DEFAULT_MALE_WEIGHT = 70;

    /**
     * the default value of male profile height.
     */
    public static final int PROFILE_DEFAULT_MALE_HEIGHT = 170;

    /**
     * the default value of female profile weight.
     */
    public static final int PROFILE_DEFAULT_FEMALE_WEIGHT = 50;

    /**
     * the default value of female profile height.
     */
    public static final int PROFILE_DEFAULT_FEMALE_HEIGHT = 160;

    /**
     * the default value of profile birth year.
     */
    public static final int PROFILE_DEFAULT_YEAR = 1985;

    /**
     * the default value of profile birth month.
     */
    public static final int PROFILE_DEFAULT_MONTH = 2;

    /**
     * the default value of profile birth day.
     */
    public static final int PROFILE_DEFAULT_DAY = 12;
    
    /**
     * The string values, not the Java names, are the keys. Changing a value means anything saved
     * under the old string is no longer found.
     */
    public static final String KEY_CALLING_ALARM_SWITCHER = "key_calling_alarm_switcher";
    
    public static final String KEY_CALLING_CONTACT_IDS = "key_calling_contact_ids";
    
    /**
     * A separate key from KEY_CALLING_CONTACT_IDS; the two strings differ, so they never address
     * the same entry.
     */
    public static final String KEY_CALLING_CONTACT_IDS_new = "key_calling_contact_ids_new";
    
    public static final String KEY_CALLING_ALARM_ALERTED = "key_calling_alarm_alerted";
    
    /**
     * Like the keys above, renaming the string value detaches any state already stored under it.
     */
    public static final String KEY_MY_PHONE_ANTI_LOST_ALERTED = "key_my_phone_anti_lost_alerted";
    
    public static final String KEY_MY_PHONE_ANTI_LOST_DIALOG_SHOWED = "key_my_phone_anti_lost_dialog_showed";
}
