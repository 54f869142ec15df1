package com.obdarel.wearable.boomband.alarm;

import android.content.Context;

/**
 * API SKELETON (bodies are written by the background-core issue).
 * The app's notifications.
 */
public class NotificationUtil {

    public static void showCompletionRateNotification(Context context) {
    }

    public static void cancelAllNotification(Context context) {
    }
}
