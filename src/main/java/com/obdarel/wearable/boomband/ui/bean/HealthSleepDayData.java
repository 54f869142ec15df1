/*
 * Parallel per-day sleep arrays, in which index i links date, start, end and a slot list. The slot
 * lists stay null until they are assigned.
 */
package com.obdarel.wearable.boomband.ui.bean;

import com.obdarel.wearable.boomband.sleep.SleepSlot;

import java.util.List;

public class HealthSleepDayData {
    public long[] date;

    public long[] start;

    public long[] end;

    public List<SleepSlot>[] slots;

    public HealthSleepDayData(int size) {
        date = new long[size];
        start = new long[size];
        end = new long[size];
        slots = new List[size];
    }

}
