/*
 * Static helpers turn provider rows into SleepDuration and SleepDetail objects and back, through
 * the ContentResolver the caller passes in. Reads build an inclusive range selection with bound
 * string arguments, walk the cursor and close it before returning. Writes fill ContentValues and
 * store the dirty flag as 1 or 0. selectSleepDuration and selectSleepDetail work as a pair: the
 * spans found for a window set the time range of the samples to read. selectLastSleepDuration
 * returns the newest span, open or closed.
 */
package com.obdarel.wearable.boomband.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obdarel.wearable.boomband.provider.WearableContract.SleepDetailColumns;
import com.obdarel.wearable.boomband.provider.WearableContract.SleepDurationColumns;
import com.obdarel.wearable.boomband.provider.WearableContract.SleepDurationFixedColumns;
import com.obdarel.wearable.boomband.sleep.SleepDetail;
import com.obdarel.wearable.boomband.sleep.SleepDuration;
import com.obdarel.wearable.boomband.sleep.SleepState;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes sleep records through WearableProvider. Every time here is in seconds.
 */
public class SleepDao {
    private static final String TAG = "SleepDao";

    /**
     * Closed spans, as the fixed table holds them, that end within [startTimeS, endTimeS],
     * ascending by start. Never null.
     */
    public static List<SleepDuration> selectSleepDuration(ContentResolver resolver, long startTimeS, long endTimeS) {
        // Starts empty so that a query with no matching rows returns an empty list, never null.
        List<SleepDuration> durations = new ArrayList<SleepDuration>();
        // Both bounds are inclusive: with the window 1000..2000, a span ending at 2000 is taken
        // and one ending at 2001 is not. The index constants read below must match the order of
        // FIXED_QUERY_COLUMNS.
        Cursor cursor = resolver.query(SleepDurationFixedColumns.CONTENT_URI, SleepDuration.FIXED_QUERY_COLUMNS,
                SleepDurationColumns.END_TIME + ">=? AND " + SleepDurationColumns.END_TIME + "<=?",
                new String[] {String.valueOf(startTimeS), String.valueOf(endTimeS)},
                SleepDurationColumns.START_TIME + " ASC");
        // Rows arrive ascending by start, so the list keeps that order.
        while (cursor.moveToNext()) {
            durations.add(new SleepDuration(cursor.getLong(SleepDuration.START_TIME_INDEX),
                    cursor.getLong(SleepDuration.END_TIME_INDEX), cursor.getInt(SleepDuration.FIXED_INDEX)));
        }
        cursor.close();
        return durations;
    }

    /**
     * The samples from the earliest start to the latest end of the spans, ascending by time.
     * Never null.
     */
    public static List<SleepDetail> selectSleepDetail(ContentResolver resolver, List<SleepDuration> durations) {
        List<SleepDetail> details = new ArrayList<SleepDetail>();
        // Without this early return, the bounds below would stay at Long.MAX_VALUE and
        // Long.MIN_VALUE and give an inverted range.
        if (durations.isEmpty()) {
            return details;
        }
        // Starting from the extremes lets the first span set both bounds. For spans 100..400 and
        // 600..900 the range is 100..900, so samples in the gap 400..600 are returned as well.
        long startTimeS = Long.MAX_VALUE;
        long endTimeS = Long.MIN_VALUE;
        for (SleepDuration duration : durations) {
            startTimeS = Math.min(startTimeS, duration.getStartTime());
            endTimeS = Math.max(endTimeS, duration.getEndTime());
        }
        Cursor cursor = resolver.query(SleepDetailColumns.CONTENT_URI, SleepDetail.QUERY_COLUMNS,
                SleepDetailColumns.TIMESTAMP + ">=? AND " + SleepDetailColumns.TIMESTAMP + "<=?",
                new String[] {String.valueOf(startTimeS), String.valueOf(endTimeS)},
                SleepDetailColumns.TIMESTAMP + " ASC");
        while (cursor.moveToNext()) {
            // The state is stored as an int and is turned back into a SleepState here.
            details.add(new SleepDetail(cursor.getLong(SleepDetail.TIMESTAMP_INDEX),
                    cursor.getString(SleepDetail.DATE_INDEX),
                    SleepState.valueOf(cursor.getInt(SleepDetail.STATE_INDEX))));
        }
        cursor.close();
        return details;
    }

    /**
     * Each sample replaces the one stored at the same time; returns how many were written.
     */
    public static int bulkInsertSleepDetail(ContentResolver resolver, List<SleepDetail> details, boolean dirty) {
        // One ContentValues per sample, in list order; an empty list sends an empty array.
        ContentValues[] values = new ContentValues[details.size()];
        for (int i = 0; i < values.length; i++) {
            SleepDetail detail = details.get(i);
            values[i] = new ContentValues();
            values[i].put(SleepDetailColumns.TIMESTAMP, detail.getTimestampS());
            values[i].put(SleepDetailColumns.DATE, detail.getDate());
            values[i].put(SleepDetailColumns.STATE, detail.getState().value());
            // The same dirty flag is written for every row in this batch.
            values[i].put(SleepDetailColumns.DIRTY, dirty ? 1 : 0);
        }
        // The returned count is whatever the provider's bulkInsert reports.
        return resolver.bulkInsert(SleepDetailColumns.CONTENT_URI, values);
    }

    /**
     * Stores a span, open when its end is 0; returns its row id, or -1 on failure.
     */
    public static long insertSleepDuration(ContentResolver resolver, SleepDuration duration, boolean dirty) {
        ContentValues values = new ContentValues();
        values.put(SleepDurationColumns.START_TIME, duration.getStartTime());
        values.put(SleepDurationColumns.END_TIME, duration.getEndTime());
        // Stored as 1 or 0, as in bulkInsertSleepDetail.
        values.put(SleepDurationColumns.DIRTY, dirty ? 1 : 0);
        Uri uri = resolver.insert(SleepDurationColumns.CONTENT_URI, values);
        // parseId reads the row id from the last path segment of the returned Uri; a null Uri
        // becomes -1.
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * Replaces the span with the same start. The provider's insert is the one path that does this
     * and also writes the fixed table; returns the row id, or -1 on failure.
     */
    public static long updateSleepDuration(ContentResolver resolver, SleepDuration duration, boolean dirty) {
        return insertSleepDuration(resolver, duration, dirty);
    }

    /**
     * The span with the latest start, open or closed (an open one has end 0), or null if none.
     */
    public static SleepDuration selectLastSleepDuration(ContentResolver resolver) {
        SleepDuration duration = null;
        // No selection, so every span is read, newest start first; only the first row is used.
        Cursor cursor = resolver.query(SleepDurationColumns.CONTENT_URI, SleepDuration.QUERY_COLUMNS,
                null, null, SleepDurationColumns.START_TIME + " DESC");
        if (cursor.moveToFirst()) {
            // getLong gives 0 for a NULL end.
            duration = new SleepDuration(cursor.getLong(SleepDuration.START_TIME_INDEX),
                    cursor.getLong(SleepDuration.END_TIME_INDEX));
        }
        // Closed on both paths, whether or not a row was found.
        cursor.close();
        return duration;
    }
}
