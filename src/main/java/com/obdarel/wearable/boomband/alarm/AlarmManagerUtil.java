package com.obdarel.wearable.boomband.alarm;

import android.content.Context;

/**
 * API SKELETON (bodies are written by the background-core issue).
 * The service keep-alive alarm and the daily completion-rate alarm.
 */
public class AlarmManagerUtil {

    public static void startServiceAlarm(Context context) {
    }

    public static void startCompletionRateAlarm(Context context) {
    }
}
