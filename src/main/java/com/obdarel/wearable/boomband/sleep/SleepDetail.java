/*
 * Holds one sleep-state reading taken at a time in seconds, with a date string. constructSleepList
 * copies matching readings into each Sleep, and the column constants describe its stored row.
 */
package com.obdarel.wearable.boomband.sleep;

import java.io.Serializable;

public class SleepDetail implements Comparable<SleepDetail>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The timestamp has no setter, so a reading's time is fixed after construction while its date
     * and state can still change.
     */
    private long timestampS;
    private String date;
    private SleepState state;

    // sleep detail columns
    public static final String[] QUERY_COLUMNS = new String[] {
            "_id", "timestamp", "date", "state", "dirty"
    };
    // projection array index
    public static final int ID_INDEX = 0;
    /**
     * Each index is the position of its column in QUERY_COLUMNS, so reordering that array means
     * changing these as well.
     */
    public static final int TIMESTAMP_INDEX = 1;
    public static final int DATE_INDEX = 2;
    public static final int STATE_INDEX = 3;
    public static final int DIRTY_INDEX = 4;

    public SleepDetail(long timestampS, String date, SleepState state) {
        super();
        this.timestampS = timestampS;
        this.date = date;
        this.state = state;
    }

    public long getTimestampS() {
        return timestampS;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public SleepState getState() {
        return state;
    }

    public void setState(SleepState state) {
        this.state = state;
    }

    @Override
    public int compareTo(SleepDetail another) {
        // sort sleep detail in ascending order as its timestamp
        Integer timestamp = (int) this.getTimestampS();
        Integer anotherTimestamp = (int) another.getTimestampS();
        return timestamp - anotherTimestamp;
    }

}
