/*
 * Reads and writes sport records through a ContentResolver against the WearableContract URIs. Each
 * select method runs one query and copies every cursor row into a SportSummary or SportDetail,
 * using those classes' column index constants. It then closes the cursor and returns the list,
 * newest first. replaceSportDetail turns one detail into ContentValues and inserts it.
 */
package com.obdarel.wearable.boomband.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.obdarel.wearable.boomband.provider.WearableContract;
import com.obdarel.wearable.boomband.sport.SportDetail;
import com.obdarel.wearable.boomband.sport.SportSummary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SportDao {
    private static final String TAG = "SportDao";

    /**
     * Query summaries from startTimeS onward, newest first.
     */
    public static List<SportSummary> selectSportSummary(ContentResolver resolver, long startTimeS) {
        // The start bound is concatenated into the selection text rather than passed as a bound
        // argument.
        String selection = "timestamp>=" + startTimeS;
        String sortOrder = "timestamp DESC";

        // One Calendar and formatter are reused for every row; each row resets the calendar time
        // before formatting.
        Calendar calendar = GregorianCalendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Cursor cursor = resolver.query(WearableContract.SportSummaryColumns.CONTENT_URI, SportSummary.QUERY_COLUMNS,
                selection, null, sortOrder);
        List<SportSummary> summarys = new ArrayList<SportSummary>();
        while (cursor.moveToNext()) {
            long timestampS = cursor.getLong(SportSummary.TIMESTAMP_INDEX);
            // The stored value is read as milliseconds here; the day string comes out as
            // year-month-day.
            calendar.setTimeInMillis(timestampS);
            int steps = cursor.getInt(SportSummary.TOTAL_STEPS_INDEX);
            float calories = cursor.getFloat(SportSummary.TOTAL_CALORIES_INDEX);
            float distance = cursor.getFloat(SportSummary.TOTAL_DISTANCE_INDEX);
            summarys.add(new SportSummary(timestampS, sdf.format(calendar.getTime()), steps, calories,
                    distance));
        }

        // The cursor is closed only after the loop; an empty result still reaches here and yields
        // an empty list.
        cursor.close();
        return summarys;
    }

    public static List<SportDetail> selectSportDetail(ContentResolver resolver, long startTimeS, long endTimeS) {
        String[] args = new String[] {
                String.valueOf(startTimeS), String.valueOf(endTimeS)
        };
        String sortOrder = "timestamp DESC";
        // ?1 and ?2 bind args[0] and args[1], giving the half-open range start to before end.
        Cursor cursor = resolver.query(WearableContract.SportDetailColumns.CONTENT_URI, SportDetail.QUERY_COLUMNS,
                "(timestamp>=?1 AND timestamp<?2)", args,
                sortOrder);
        List<SportDetail> details = new ArrayList<SportDetail>();
        while (cursor.moveToNext()) {
            long timestampS = cursor.getLong(SportDetail.TIMESTAMP_INDEX);
            int steps = cursor.getInt(SportDetail.STEPS_INDEX);
            float calories = cursor.getFloat(SportDetail.CALORIES_INDEX);
            float distance = cursor.getFloat(SportDetail.DISTANCE_INDEX);
            details.add(new SportDetail(timestampS, steps, calories, distance));
        }

        cursor.close();
        return details;
    }

    public static long replaceSportDetail(ContentResolver resolver, SportDetail aSportDetail, boolean isDirty) {
        // A null detail or a timestamp below 1000 is rejected with 0, and nothing is inserted.
        if (aSportDetail == null || aSportDetail.getTimestampS() < 1000) {
            return 0;
        }
        ContentValues values = new ContentValues();
        // Stored in milliseconds
        values.put("timestamp", aSportDetail.getTimestampS()
                * 1000L);
        values.put("steps", aSportDetail.getSteps());
        values.put("calories", aSportDetail.getCalories());
        values.put("distance", aSportDetail.getDistance());
        values.put("dirty", isDirty);
        resolver.insert(WearableContract.SportDetailColumns.CONTENT_URI, values);
        // Returns 1 after the insert call regardless of what insert returned.
        return 1;
    }
}
