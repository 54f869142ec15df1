/*
 * A single timestamped sport reading whose steps, calories and distance are kept through
 * SportBase's setters; QUERY_COLUMNS names the columns in the order the index constants expect.
 */
package com.obdarel.wearable.boomband.sport;

public class SportDetail extends SportBase {

    public static final String[] QUERY_COLUMNS = { "_id", "timestamp", "steps", "calories", "distance", "dirty" };

    /**
     * Each index is a position in QUERY_COLUMNS, for example STEPS_INDEX 2 is "steps".
     */
    public static final int ID_INDEX = 0;
    public static final int TIMESTAMP_INDEX = 1;
    public static final int STEPS_INDEX = 2;
    public static final int CALORIES_INDEX = 3;
    public static final int DISTANCE_INDEX = 4;
    public static final int DIRTY_INDEX = 5;

    private long timestampS;

    public SportDetail(long timestampS, int steps, float calories, float distance) {
        this.timestampS = timestampS;
        setSteps(steps);
        setCalories(calories);
        setDistance(distance);
    }

    public long getTimestampS() {
        return timestampS;
    }

}
