/*
 * Forwards debug messages to android.util.Log.d under the given tag.
 */
package com.obdarel.wearable.boomband.util;

import android.util.Log;

/**
 * Debug logging through android.util.Log.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
