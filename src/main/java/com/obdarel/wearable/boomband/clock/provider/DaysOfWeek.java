/*
 * Stores the repeat-day mask exactly as given, with no range check; isRepeating is true for any
 * nonzero value, for example 64 (Sunday only).
 */
package com.obdarel.wearable.boomband.clock.provider;

/**
 * The days an alarm repeats on, as bits: Monday = 1, Tuesday = 2, ... Sunday = 64. No bit set
 * means a one-shot alarm.
 */
public class DaysOfWeek {
    private int mBitSet;

    public DaysOfWeek(int bitSet) {
        mBitSet = bitSet;
    }

    public int getBitSet() {
        return mBitSet;
    }

    public boolean isRepeating() {
        return mBitSet != 0;
    }
}
