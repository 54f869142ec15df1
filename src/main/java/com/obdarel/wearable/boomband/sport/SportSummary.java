/*
 * Carries ready-made totals plus a date and timestamp, storing the totals through SportBase's
 * setters instead of summing details the way Sport does.
 */
package com.obdarel.wearable.boomband.sport;

public class SportSummary extends SportBase {

    public static final String[] QUERY_COLUMNS = { "timestamp", "total_steps", "total_calories", "total_distance" };

    /**
     * Indices are positions in QUERY_COLUMNS, for example TOTAL_DISTANCE_INDEX 3 is
     * "total_distance"; this layout has no id or dirty column.
     */
    public static final int TIMESTAMP_INDEX = 0;
    public static final int TOTAL_STEPS_INDEX = 1;
    public static final int TOTAL_CALORIES_INDEX = 2;
    public static final int TOTAL_DISTANCE_INDEX = 3;

    private String date;
    private long timestampS;

    public SportSummary(long timestampS, String date, int totalSteps, float totalCalories, float totalDistance) {
        this.date = date;
        this.timestampS = timestampS;
        setSteps(totalSteps);
        setCalories(totalCalories);
        setDistance(totalDistance);
    }

    public String getDate() {
        return date;
    }

    public long getTimestampS() {
        return timestampS;
    }
}
