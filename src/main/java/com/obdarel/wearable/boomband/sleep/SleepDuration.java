/*
 * One sleep period, as start and end in seconds plus a fixed code. An end of 0 marks a period
 * still open, as created when sleep mode is entered and later closed by dealWithSleepSetting.
 */
package com.obdarel.wearable.boomband.sleep;

import java.io.Serializable;

public class SleepDuration implements Comparable<SleepDuration>, Serializable {
    private static final long serialVersionUID = 1L;

    private long startTimeS;
    private long endTimeS;
    /**
     * A value above 0 makes constructSleepList add a synthetic detail at the start time.
     */
    private int fixed;

    // sleep duration columns
    public static final String[] QUERY_COLUMNS = new String[] {
            "_id", "start_time", "end_time", "dirty"
    };
    /**
     * The first four columns match QUERY_COLUMNS, so ID_INDEX through DIRTY_INDEX work with either
     * projection, while FIXED_INDEX only works with this one.
     */
    public static final String[] FIXED_QUERY_COLUMNS = new String[] {
            "_id", "start_time", "end_time", "dirty", "fixed"
    };
    // projection array index
    public static final int ID_INDEX = 0;
    public static final int START_TIME_INDEX = 1;
    public static final int END_TIME_INDEX = 2;
    public static final int DIRTY_INDEX = 3;
    public static final int FIXED_INDEX = 4;

    /**
     * End and fixed stay 0, which gives the open period that the controller later checks with
     * getEndTime() == 0.
     */
    public SleepDuration(long startTimeS) {
        this.startTimeS = startTimeS;
    }

    public SleepDuration(long startTimeS, long endTimeS) {
        this(startTimeS, endTimeS, 0);
    }

    public SleepDuration(long startTimeS, long endTimeS, int fixed) {
        super();
        this.startTimeS = startTimeS;
        this.endTimeS = endTimeS;
        this.fixed = fixed;
    }

    public long getStartTime() {
        return startTimeS;
    }

    public long getEndTime() {
        return endTimeS;
    }

    public void setEndTime(long endTimeS) {
        this.endTimeS = endTimeS;
    }

    /**
     * An open period yields a negative total, for example -1000 for a start of 1000, so any closed
     * period beats it in the longest-per-day choice.
     */
    public long getTotalTime() {
        return this.endTimeS - this.startTimeS;
    }

    public int getFixed() {
        return fixed;
    }

    @Override
    public int compareTo(SleepDuration another) {
        // sort sleep duration in ascending order as its start time
        Integer startTime = (int) this.getStartTime();
        Integer anotherStartTime = (int) another.getStartTime();
        return startTime - anotherStartTime;
    }

}
