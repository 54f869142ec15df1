/*
 * Holds an id, a date and time, and a repeat-day set, all fixed by the constructor; each day query
 * tests one bit of that set.
 */
package com.obdarel.wearable.boomband.ble.model;

import com.obdarel.wearable.boomband.clock.provider.DaysOfWeek;

public class Clock {
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    private long mId;
    private DaysOfWeek mDaysOfWeek; 

    /**
     * daysOfWeek is stored as given and must be non-null before any isMon to isSun call.
     */
    public Clock(long id, int year, int month, int day, int hour, int minute, DaysOfWeek daysOfWeek) {
        mId = id;
        mYear = year;
        mMonth = month;
        mDay = day;
        mHour = hour;
        mMinute = minute;
        mDaysOfWeek = daysOfWeek;
    }
    
    /**
     * Narrows the long id to int, so ids outside int range keep only their low 32 bits.
     */
    public int getAlarmId() {
        return (int) mId;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }
    
    // Day bits: Monday = 1, Tuesday = 2, ... Sunday = 64
    private boolean isDayOn(int day) {
        // Example: bit set 5 (Monday and Wednesday) masked with 4 gives 4, so Wednesday is on;
        // masked with 2 gives 0.
        return (mDaysOfWeek.getBitSet() & day) != 0;
    }
    
    public boolean isMon() {
        return isDayOn(1);
    }

    public boolean isTue() {
        return isDayOn(2);
    }

    public boolean isWed() {
        return isDayOn(4);
    }

    public boolean isThu() {
        return isDayOn(8);
    }

    public boolean isFri() {
        return isDayOn(16);
    }

    public boolean isSat() {
        return isDayOn(32);
    }

    public boolean isSun() {
        // Sunday is the top bit, so a bit set of 127 marks all seven days.
        return isDayOn(64);
    }
}
