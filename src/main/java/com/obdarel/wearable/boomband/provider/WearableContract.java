/*
 * Defines the provider authority, the content URIs and the column names shared by the database
 * helper and its callers for sport and sleep data. Each URI is AUTHORITY plus a path segment equal
 * to the table or view name the helper creates. The sport summary interface does not extend
 * BaseColumns because its rows come from a grouped view that has no _id column.
 */
package com.obdarel.wearable.boomband.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class WearableContract {

    /**
     * The private constructor keeps the constants holder from being instantiated outside itself.
     */
    private WearableContract() {
    }

    /**
     * 提供者的AUTHORITY。
     */
    public static final String AUTHORITY = "com.obdarel.wearable.boomband";

    /**
     * 每日各时刻的运动数据。
     */
    public interface SportDetailColumns extends BaseColumns {
        /**
         * 时间戳。
         */
        String TIMESTAMP = "timestamp";
        /**
         * 当地时区当天零点的时间戳。
         */
        String DAY = "day";
        /**
         * 计步传感器的读数。
         */
        String STEPS = "steps";
        /**
         * 卡路里。
         */
        String CALORIES = "calories";
        /**
         * 距离。
         */
        String DISTANCE = "distance";
        /**
         * Stored as a non-null integer; migrated rows copy it unchanged from the old table.
         */
        String DIRTY = "dirty";

        /**
         * The path segment matches the sport_detail table name used by the helper.
         */
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sport_detail");
    }

    /**
     * 每日运动的汇总数据。
     */
    public interface SportSummaryColumns {
        /**
         * 时间戳，为当地时区的一天的最开始构成的时间戳。
         */
        String TIMESTAMP = "timestamp";
        /**
         * 当日总步数。
         */
        String TOTAL_STEPS = "total_steps";
        /**
         * 当日总卡路里。
         */
        String TOTAL_CALORIES = "total_calories";
        /**
         * 当日总距离。
         */
        String TOTAL_DISTANCE = "total_distance";
        String DATE = "date";

        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sport_summary");
    }

    /**
     * 睡眠状态明细。
     */
    public interface SleepDetailColumns extends BaseColumns {
        /**
         * 时间戳。
         */
        String TIMESTAMP = "timestamp";
        /**
         * Stored as text and copied unchanged from the version 1 sleep table.
         */
        String DATE = "date";
        /**
         * 睡眠状态。
         */
        String STATE = "state";
        String DIRTY = "dirty";

        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sleep_detail");
    }

    /**
     * 睡眠时间段。
     */
    public interface SleepDurationColumns extends BaseColumns {
        /**
         * Span bounds in seconds, as fixedSleepDuration multiplies them by 1000 to set a calendar;
         * START_TIME is unique per table.
         */
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        String DIRTY = "dirty";
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sleep_duration");
    }

    /**
     * Inherits the span columns and adds FIXED; its CONTENT_URI hides the parent's.
     */
    public interface SleepDurationFixedColumns extends SleepDurationColumns {
        String FIXED = "fixed";
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sleep_duration_fixed");
    }
}
