/*
 * One band mode change, sleep or sport, at a time in seconds. dealWithSleepSetting walks a list of
 * these in order, pairing a sleep entry with the sport entry after it to form a SleepDuration.
 */
package com.obdarel.wearable.boomband.sleep;

public class SleepSettingDetail implements Comparable<SleepSettingDetail> {
    /**
     * Read-only after construction; only the date and state have setters.
     */
    private long timestampS;
    private String date;
    private SleepSettingState state;

    public SleepSettingDetail(long timestampS, String date, SleepSettingState state) {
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

    public SleepSettingState getState() {
        return state;
    }

    public void setState(SleepSettingState state) {
        this.state = state;
    }

    @Override
    public int compareTo(SleepSettingDetail another) {
        // sort sleep detail in ascending order as its timestamp
        Integer timestamp = (int) this.getTimestampS();
        Integer anotherTimestamp = (int) another.getTimestampS();
        return timestamp - anotherTimestamp;
    }

}
