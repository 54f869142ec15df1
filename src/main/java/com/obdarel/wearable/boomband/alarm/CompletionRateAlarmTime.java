package com.obdarel.wearable.boomband.alarm;

/*
 * Define some properties of the alarm.
 */
public class CompletionRateAlarmTime {

    /**
     * Hour and minute of day; no range is enforced here.
     */
    public int hour;
    public int minute;
}
