/*
 * Keeps the last connected tracker's name and address in one shared-preferences file and reads
 * them back, with the empty string as the default for both. setTracker writes the two values
 * together, and hasTracker treats a non-empty stored address as the sign that a tracker is known.
 * getName separately builds a local device name from the build's device and serial fields.
 */
package com.obdarel.wearable.boomband.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * 此处注意，Tracker.TRACKER_NONE 常量的含义为，没有连接的tracker device
 * 当连接过tracker device后，会记录下这个tracker device的模块类型，blue tooth address
 */
public class Tracker {
    /**
     * Preference file name; every method opens this same file, so the getters return what
     * setTracker last committed.
     */
    private static final String TRACKER = "tracker_info";
    private static final String TRACKER_NAME = "tracker_model_key";
    private static final String TRACKER_ADDRESS = "tracker_id_key";
    public static final String TRACKER_NONE = "";

    public static String getTrackerName(Context c) {
        SharedPreferences sp = c.getSharedPreferences(TRACKER, Context.MODE_MULTI_PROCESS);
        return sp.getString(TRACKER_NAME, TRACKER_NONE);
    }

    public static String getTrackerAddress(Context c) {
        SharedPreferences sp = c.getSharedPreferences(TRACKER, Context.MODE_MULTI_PROCESS);
        return sp.getString(TRACKER_ADDRESS, TRACKER_NONE);
    }

    public static void setTracker(Context c, String trackerName, String trackerAddress) {
        SharedPreferences sp = c.getSharedPreferences(TRACKER, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TRACKER_NAME, trackerName);
        editor.putString(TRACKER_ADDRESS, trackerAddress);
        // commit() stores both keys together and blocks until written, so a read right after sees
        // the new name and address as a pair.
        editor.commit();
    }
    
    //判断是否有连接设备
    public static boolean hasTracker(Context c) {
    	// Only the address decides; a stored name with an empty address, or nothing stored at all,
    	// gives false.
    	return getTrackerAddress(c).length() > 0;
    }
    
    //device name长度限制为不超过0x20，超出时保留末尾部分
    public static String getName() {
    	String deviceName = Build.DEVICE + Build.SERIAL;
    	if(deviceName.length() > 0x20) {
    		// For a 40-character string this is substring(8), which keeps the last 32 characters.
    		deviceName = deviceName.substring(deviceName.length() - 0x20);
    	}
		return deviceName;
    }
}
