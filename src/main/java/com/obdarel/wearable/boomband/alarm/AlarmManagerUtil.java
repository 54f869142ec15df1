/*
 * Schedules two repeating system alarms: one starts WearableService every fifteen minutes, the
 * other broadcasts the completion-rate warning once a day at the stored time. Each alarm uses a
 * fixed PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, so calling a method again
 * replaces its alarm instead of adding a second one.
 */
package com.obdarel.wearable.boomband.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.services.WearableService;
import com.obdarel.wearable.boomband.util.Constants;

import java.util.Calendar;

/**
 * The service keep-alive alarm and the daily completion-rate alarm.
 */
public class AlarmManagerUtil {

    /** How often the keep-alive alarm starts WearableService again (a running service just stays). */
    private static final long SERVICE_ALARM_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    public static void startServiceAlarm(Context context) {
        PendingIntent operation = PendingIntent.getService(context, 0,
                new Intent(context, WearableService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime time ignores changes to the wall clock and wakes the device; the first
        // start comes one full interval after this call.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + SERVICE_ALARM_INTERVAL, SERVICE_ALARM_INTERVAL, operation);
    }

    /**
     * Broadcasts ACTION_WARN_FINISH_RATE every day at the time AlarmPreference keeps; a new time
     * replaces the old alarm.
     */
    public static void startCompletionRateAlarm(Context context) {
        CompletionRateAlarmTime time = AlarmPreference.getInstance(context).getCompletionRateTime();
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, time.hour);
        next.set(Calendar.MINUTE, time.minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // The stored hour and minute are tried for today first. For example, 21:30 asked for at
        // 22:00 is already past, so the first alarm is tomorrow at 21:30; a time exactly equal to
        // now also moves to tomorrow.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        PendingIntent operation = PendingIntent.getBroadcast(context, 0,
                new Intent(Constants.ACTION_WARN_FINISH_RATE_INTENT), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This alarm uses wall-clock time, so it follows the user's clock, and it repeats every 24
        // hours from the first time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                operation);
    }
}
