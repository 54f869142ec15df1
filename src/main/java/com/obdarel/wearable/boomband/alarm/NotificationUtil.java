/*
 * Posts the daily completion-rate reminder under a fixed id and can cancel it again. The text
 * joins two string resources around the percent from CompletionRate. Tapping the notification
 * launches the app's start screen and removes the notification.
 */
package com.obdarel.wearable.boomband.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.obdarel.wearable.boomband.R;

/**
 * The app's reminder notifications. The silent-sleep (1000) and low-battery (1004) notifications
 * belong to their owners and stay.
 */
public class NotificationUtil {

    /**
     * Evaluates to 1002, apart from the 1000 and 1004 used elsewhere, so cancelling this id leaves
     * those notifications alone.
     */
    public static final int NOTIFICATION_ID_COMPLETION_RATE = 1000 + 2;

    /** Today's completion rate of the step target; a tap opens the app. */
    public static void showCompletionRateNotification(Context context) {
        // With a percent of 80 the text is desp1, then "80%", then desp2; no spaces are added
        // between the parts.
        String text = context.getString(R.string.setting_my_warn_noti_desp1)
                + CompletionRate.getFinishRateWarnPercent(context) + "%"
                + context.getString(R.string.setting_my_warn_noti_desp2);
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.setting_my_warn_noti_title))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same id replaces an earlier reminder, so repeated alarms show one
        // notification.
        manager.notify(NOTIFICATION_ID_COMPLETION_RATE, builder.build());
    }

    public static void cancelAllNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID_COMPLETION_RATE);
    }
}
