/*
 * Creates and upgrades the SQLite database behind the provider: a sport detail table with a
 * per-day summary view, a sleep state table, and two sleep span tables, one raw and one with spans
 * over twelve hours trimmed. onCreate builds the current schema directly, while onUpgrade copies
 * rows out of the version 1 tables into the new ones, converting sport timestamps from seconds to
 * milliseconds and deriving each row's local day, then drops the old tables. Each open of a
 * writable database rechecks recent sport rows' day column against the default time zone. The two
 * public static helpers trim an over-long sleep span and look up the sleep state that replaces its
 * fixed flag.
 */
package com.obdarel.wearable.boomband.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LongSparseArray;

import com.obdarel.wearable.boomband.provider.WearableContract.SleepDetailColumns;
import com.obdarel.wearable.boomband.provider.WearableContract.SleepDurationColumns;
import com.obdarel.wearable.boomband.provider.WearableContract.SleepDurationFixedColumns;
import com.obdarel.wearable.boomband.provider.WearableContract.SportDetailColumns;
import com.obdarel.wearable.boomband.provider.WearableContract.SportSummaryColumns;
import com.obdarel.wearable.boomband.tracker.Tracker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class WearableDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "WearableDatabaseHelper";
    /**
     * The file name is the string Tracker.getName returns plus ".db".
     */
    static final String DATABASE_NAME = Tracker.getName() + ".db";

    private static final boolean DEBUG = false;

    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    private static final int VERSION_3 = 3;

    /**
     * The _V1 names are the version 1 tables, used only by onUpgrade to read old rows and drop
     * them; the _V2 names and the fixed table name form the current schema and match the
     * contract's URI paths.
     */
    static final String SPORT_DETAIL_TABLE_NAME_V1 = "SportDetail";
    static final String SPORT_DETAIL_TABLE_NAME_V2 = "sport_detail";
    static final String SPORT_SUMMARY_TABLE_NAME_V1 = "SportSummary";
    static final String SPORT_SUMMARY_TABLE_NAME_V2 = "sport_summary";
    static final String SLEEP_DETAIL_TABLE_NAME_V1 = "SleepDetail";
    static final String SLEEP_DETAIL_TABLE_NAME_V2 = "sleep_detail";
    static final String SLEEP_DURATION_TABLE_NAME_V1 = "SleepDuration";
    static final String SLEEP_DURATION_TABLE_NAME_V2 = "sleep_duration";
    static final String SLEEP_DURATION_FIXED_TABLE_NAME = "sleep_duration_fixed";

    public WearableDatabaseHelper(Context context) {
        // Opening at VERSION_3 sends a new file through onCreate and an older file through
        // onUpgrade.
        super(context, DATABASE_NAME, null, VERSION_3);
    }

    /**
     * Runs only for a new file; every create method uses IF NOT EXISTS, so onUpgrade can reuse
     * them on a database that already holds some of these objects.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createSportDetailTable(db);
        createSportSummaryView(db);
        createSleepDetailTable(db);
        createSleepDurationTable(db);
        createSleepDurationFixedTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // The day repair below writes updates, so it is skipped when the database was opened
        // read-only.
        if (db.isReadOnly()) {
            return;
        }

        final Calendar now = GregorianCalendar.getInstance();
        final Calendar cal = GregorianCalendar.getInstance();
        // clear() is needed because set(year, month, day) alone keeps the current hour, minute and
        // millisecond; after clearing, the result is local midnight of today.
        cal.clear();
        cal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // 检查最近8天的数据，修正与timestamp不一致的day字段。
        cal.add(Calendar.DAY_OF_YEAR, -7 - 1);
        // Example: if today is the 10th, cal now holds midnight of the 2nd, and the strict ">"
        // selects rows stamped after that instant, oldest first.
        final String[] SPORT_DETAIL_TABLE_COLUMNS = new String[]{SportDetailColumns._ID, SportDetailColumns.TIMESTAMP, SportDetailColumns.DAY};
        final String selection = SportDetailColumns.TIMESTAMP + ">?";
        final String[] selectionArgs = new String[]{"" + cal.getTimeInMillis()};
        final String orderBy = SportDetailColumns.TIMESTAMP + " ASC";
        Cursor cursor = db.query(SPORT_DETAIL_TABLE_NAME_V2, SPORT_DETAIL_TABLE_COLUMNS,
                selection, selectionArgs, null, null, orderBy);
        final ContentValues values = new ContentValues();
        // For each row the local midnight of its timestamp is recomputed with the same
        // clear-then-set steps, and day is rewritten only when it differs; now, cal and values are
        // reused as scratch, values holding just the DAY key overwritten per row.
        while (cursor.moveToNext()) {
            final long id = cursor.getLong(0);
            final long timestamp = cursor.getLong(1);
            final long day = cursor.getLong(2);
            now.setTimeInMillis(timestamp);
            cal.clear();
            cal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            if (cal.getTimeInMillis() != day) {
                values.put(SportDetailColumns.DAY, cal.getTimeInMillis());
                db.update(SPORT_DETAIL_TABLE_NAME_V2, values, SportDetailColumns._ID + "=?", new String[]{id + ""});
            }
        }
        cursor.close();
    }

    /**
     * Runs in two stages: the first block moves all data out of the version 1 tables, the second
     * rebuilds the summary view for any file older than version 3, so a version 1 file passes
     * through both in that order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, final int newVersion) {
        // 从数据库版本1升级到版本2的代码。
        if (oldVersion == VERSION_1 || newVersion == VERSION_2) {
            // 删除旧的Clock表。
            db.execSQL("DROP TABLE IF EXISTS Clock;");

            // ==================== 运动数据表。====================
            // 将原有的SportDetail表保留为临时的。
            // 创建新的sport_detail表和sport_summary视图。
            createSportDetailTable(db);
            createSportSummaryView(db);
            // 从SportDetail表中读出数据，转换为Timestamp和day一起插入到新的sport_detail表中。
            final String[] SPORT_DETAIL_TABLE_COLUMNS_v1 = new String[]{
                    "timestamp",
                    "steps",
                    "calories",
                    "distance",
                    "dirty",
            };
            final Calendar now = GregorianCalendar.getInstance();
            final Calendar cal = GregorianCalendar.getInstance();
            // Example: a version 1 row at 1,000 s becomes 1,000,000 ms, and day is midnight of
            // that date in the default time zone.
            Cursor cursor = db.query(SPORT_DETAIL_TABLE_NAME_V1, SPORT_DETAIL_TABLE_COLUMNS_v1, null, null, null, null, null);
            while (cursor.moveToNext()) {
                long timestamp = cursor.getLong(0);  // 单位是秒。
                int steps = cursor.getInt(1);
                float calories = cursor.getFloat(2);
                float distance = cursor.getFloat(3);
                int dirty = cursor.getInt(4);
                timestamp *= 1000;
                now.setTimeInMillis(timestamp);
                cal.clear();
                cal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                long day = cal.getTimeInMillis();
                ContentValues values = new ContentValues();
                values.put(SportDetailColumns.TIMESTAMP, timestamp);
                values.put(SportDetailColumns.DAY, day);
                values.put(SportDetailColumns.STEPS, steps);
                values.put(SportDetailColumns.CALORIES, calories);
                values.put(SportDetailColumns.DISTANCE, distance);
                values.put(SportDetailColumns.DIRTY, dirty);
                // insert returns -1 instead of throwing when the UNIQUE timestamp already exists,
                // so a repeated old timestamp keeps only its first row.
                db.insert(SPORT_DETAIL_TABLE_NAME_V2, null, values);
            }
            cursor.close();
            // The old tables are dropped only after the cursor is closed and every row has been
            // copied.
            db.execSQL("DROP TABLE IF EXISTS " + SPORT_DETAIL_TABLE_NAME_V1 + ";");
            db.execSQL("DROP TABLE IF EXISTS " + SPORT_SUMMARY_TABLE_NAME_V1 + ";");

            // ==================== 睡眠数据表和状态数据表。 ====================
            // 将原有的SleepDetail表保留为临时的。
            // 创建新的sleep_detail表。
            createSleepDetailTable(db);
            // 从SleepDetail表中读出数据，保存到新的sleep_detail表中。
            final String[] SLEEP_DETAIL_TABLE_COLUMNS_v1 = new String[]{
                    "timestamp",
                    "date",
                    "state",
                    "dirty",
            };
            // Sleep state rows are copied field for field, without unit or time zone conversion.
            cursor = db.query(SLEEP_DETAIL_TABLE_NAME_V1, SLEEP_DETAIL_TABLE_COLUMNS_v1, null, null, null, null, null);
            while (cursor.moveToNext()) {
                long timestamp = cursor.getLong(0);
                String date = cursor.getString(1);
                int state = cursor.getInt(2);
                int dirty = cursor.getInt(3);
                ContentValues values = new ContentValues();
                values.put(SleepDetailColumns.TIMESTAMP, timestamp);
                values.put(SleepDetailColumns.DATE, date);
                values.put(SleepDetailColumns.STATE, state);
                values.put(SleepDetailColumns.DIRTY, dirty);
                db.insert(SLEEP_DETAIL_TABLE_NAME_V2, null, values);
            }
            cursor.close();
            db.execSQL("DROP TABLE IF EXISTS " + SLEEP_DETAIL_TABLE_NAME_V1 + ";");

            // ==================== 睡眠时长表。 ====================
            // 将原有的SleepDuration表保留为临时的。
            // 创建新的sleep_duration表和sleep_duration_fixed表。
            createSleepDurationTable(db);
            createSleepDurationFixedTable(db);
            // 从SleepDuration表中读出数据，根据其中的startTime和endTime调整到实际的startTime，
            // 保存到新的sleep_duration表和sleep_duration_fixed表中。
            final String[] SLEEP_DURATION_TABLE_COLUMNS_v1 = new String[]{
                    "startTime",
                    "endTime",
                    "dirty",
            };
            // Reading spans in ascending start order means a later span that trims to the same
            // start replaces an earlier one in adjusted.
            final String orderBy = SLEEP_DURATION_TABLE_COLUMNS_v1[0] + " ASC";
            // Keyed by the fixed start time; LongSparseArray keeps keys sorted, so reading by
            // index later yields ascending start order.
            final LongSparseArray<ContentValues> adjusted = new LongSparseArray<ContentValues>();
            cursor = db.query(SLEEP_DURATION_TABLE_NAME_V1, SLEEP_DURATION_TABLE_COLUMNS_v1, null, null, null, null, orderBy);
            while (cursor.moveToNext()) {
                long startTime = cursor.getLong(0);
                long endTime = cursor.getLong(1);
                int dirty = cursor.getInt(2);
                ContentValues values = new ContentValues();
                values.put(SleepDurationColumns.START_TIME, startTime);
                values.put(SleepDurationColumns.END_TIME, endTime);
                values.put(SleepDurationColumns.DIRTY, dirty);
                // insert到新的sleep_duration表。
                db.insert(SLEEP_DURATION_TABLE_NAME_V2, null, values);
                // A span whose end is not after its start is kept only in the raw table.
                if (endTime <= startTime) {
                    // 有脏数据，不写入sleep_duration_fixed表。
                    continue;
                }
                // fixedSleepDuration may rewrite START_TIME or END_TIME in values and set FIXED to
                // 1 when the span exceeds twelve hours; otherwise values stay as read and FIXED
                // takes the column default 0 on insert.
                long fixedStartTime = fixedSleepDuration(startTime, values);
                // 若发生了调整，以区间内最后一条睡眠状态作为fixed的值。
                if (fixedStartTime != startTime) {
                    // When the start moved, FIXED is replaced by the last sleep state in
                    // [startTime, fixedStartTime], or -1 if there is none; when only the end was
                    // trimmed, FIXED stays 1.
                    final int fixed = fixedSleepDetail(db, startTime, fixedStartTime);
                    values.put(SleepDurationFixedColumns.FIXED, fixed);
                }
                // 记录调整好的值，相同开始时间的只保留最后一条。
                adjusted.put(fixedStartTime, values);
            }
            cursor.close();
            db.execSQL("DROP TABLE IF EXISTS " + SLEEP_DURATION_TABLE_NAME_V1 + ";");
            // 修复过的睡眠数据按开始时间顺序写入到sleep_duration_fixed表。
            for (int i = 0; i < adjusted.size(); i++) {
                ContentValues value = adjusted.valueAt(i);
                db.insert(SLEEP_DURATION_FIXED_TABLE_NAME, null, value);
            }
        }
        // Version 3 regroups the sport_summary view by day.
        if (oldVersion < VERSION_3) {
            // CREATE VIEW IF NOT EXISTS would leave any existing view in place, so it is dropped
            // first for the day-grouped definition to take effect.
            db.execSQL("DROP VIEW IF EXISTS " + SPORT_SUMMARY_TABLE_NAME_V2 + ";");
            createSportSummaryView(db);
        }
    }

    /**
     * timestamp is UNIQUE and day is required; day must equal the local midnight of timestamp,
     * which the migration and onOpen maintain, because the summary view groups on it.
     */
    private void createSportDetailTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SPORT_DETAIL_TABLE_NAME_V2
                + " (" +
                SportDetailColumns._ID + " INTEGER PRIMARY KEY, " +
                SportDetailColumns.TIMESTAMP + " INTEGER NOT NULL UNIQUE, " +
                SportDetailColumns.DAY + " INTEGER NOT NULL, " +
                SportDetailColumns.STEPS + " INTEGER NOT NULL, " +
                SportDetailColumns.CALORIES + " REAL NOT NULL, " +
                SportDetailColumns.DISTANCE + " REAL NOT NULL, " +
                SportDetailColumns.DIRTY + " INTEGER NOT NULL" +
                ");"
        );
    }

    /**
     * One summary row per distinct day: timestamp holds that day's midnight and each total sums
     * the detail rows sharing it, e.g. rows of 300 and 200 steps on one day give total_steps 500.
     */
    private void createSportSummaryView(SQLiteDatabase db) {
        db.execSQL("CREATE VIEW IF NOT EXISTS " + SPORT_SUMMARY_TABLE_NAME_V2
                + " AS SELECT "
                + SportDetailColumns.DAY + " AS " + SportSummaryColumns.TIMESTAMP + ", "
                + "SUM(" + SportDetailColumns.STEPS + ") "
                + "as " + SportSummaryColumns.TOTAL_STEPS + ", "
                + "SUM(" + SportDetailColumns.CALORIES + ") "
                + "as " + SportSummaryColumns.TOTAL_CALORIES + ", "
                + "SUM(" + SportDetailColumns.DISTANCE + ") "
                + "AS " + SportSummaryColumns.TOTAL_DISTANCE
                + " FROM " + SPORT_DETAIL_TABLE_NAME_V2
                + " GROUP BY " + SportDetailColumns.DAY
                + " ORDER BY " + SportSummaryColumns.TIMESTAMP
                + ";");
    }

    /**
     * Sleep states keyed by a unique timestamp, with date kept as text.
     */
    private void createSleepDetailTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + SLEEP_DETAIL_TABLE_NAME_V2
                        + " ("
                        + SleepDetailColumns._ID + " INTEGER PRIMARY KEY, "
                        + SleepDetailColumns.TIMESTAMP + " INTEGER NOT NULL UNIQUE, "
                        + SleepDetailColumns.DATE + " TEXT NOT NULL, "
                        + SleepDetailColumns.STATE + " INTEGER NOT NULL, "
                        + SleepDetailColumns.DIRTY + " INTEGER NOT NULL"
                        + ");"
        );
    }

    /**
     * Raw sleep spans; start_time is unique and end_time may be null.
     */
    private void createSleepDurationTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + SLEEP_DURATION_TABLE_NAME_V2
                        + " ("
                        + SleepDurationColumns._ID + " INTEGER PRIMARY KEY, "
                        + SleepDurationColumns.START_TIME + " INTEGER NOT NULL UNIQUE, "
                        + SleepDurationColumns.END_TIME + " INTEGER, "
                        + SleepDurationColumns.DIRTY + " INTEGER NOT NULL"
                        + ");"
        );
    }

    /**
     * Same span columns as sleep_duration but end_time is required, plus fixed, which defaults to
     * 0 for spans that were not trimmed.
     */
    private void createSleepDurationFixedTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + SLEEP_DURATION_FIXED_TABLE_NAME
                        + " ("
                        + SleepDurationColumns._ID + " INTEGER PRIMARY KEY, "
                        + SleepDurationColumns.START_TIME + " INTEGER NOT NULL UNIQUE, "
                        + SleepDurationColumns.END_TIME + " INTEGER NOT NULL, "
                        + SleepDurationColumns.DIRTY + " INTEGER NOT NULL, "
                        + SleepDurationFixedColumns.FIXED + " INTEGER NOT NULL DEFAULT 0"
                        + ");"
        );
    }

    /**
     * Uses numbered parameters ?1 and ?2 for the inclusive bounds and LIMIT 1 with descending
     * order to read only the newest state; returns -1 when no row falls in range, and closes the
     * cursor before returning.
     */
    public static int fixedSleepDetail(SQLiteDatabase db, long startTime, long fixedStartTime) {
        int fixed = -1;
        final String selection = SleepDetailColumns.TIMESTAMP + ">=?1 AND " + SleepDetailColumns.TIMESTAMP + "<=" + "?2";
        final String[] selectionArgs = new String[]{startTime + "", fixedStartTime + ""};
        final String orderBy = SleepDetailColumns.TIMESTAMP + " DESC";
        final String limit = "1";
        // 取区段[startTime, fixedStartTime]内时间戳最大的一条状态记录。
        Cursor cursor = db.query(SLEEP_DETAIL_TABLE_NAME_V2, new String[]{SleepDetailColumns.STATE}, selection, selectionArgs, null, null, orderBy, limit);
        if (cursor != null && cursor.moveToNext()) {
            fixed = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return fixed;
    }

    /**
     * Times are in seconds, so 12 * 60 * 60 is 43,200 s. values must hold END_TIME, since it is
     * unboxed to a long. Spans of twelve hours or less, or with start after end, return startTime
     * unchanged. Otherwise FIXED becomes 1 and either the end or the start is moved, and the
     * possibly new start is returned. Example: start 15:00, end 05:00 next day (14 h) gives start
     * 17:00.
     */
    public static long fixedSleepDuration(long startTime, ContentValues values) {
        long endTime = values.getAsLong(SleepDurationColumns.END_TIME);
        if (startTime <= endTime) {
            if (endTime - startTime > 12 * 60 * 60) {
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTimeInMillis(startTime * 1000L);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                // Example: a span starting at 22:00 and lasting 14 hours keeps its start and ends
                // at 10:00 the next day.
                if (hour >= 21 && hour < 24) {
                    // [21:00, 24:00]之间，生成的调整时间点是睡眠发生的时段的暂定开始时间，因此，调整end_time，保持start_time不变。
                    endTime = startTime + 12 * 60 * 60;
                    values.put(SleepDurationColumns.END_TIME, endTime);
                } else {
                    // 非[21:00, 24:00]之间，生成的调整时间点是睡眠发生的时段的结束时间，因此，调整start_time，保持end_time不变。
                    startTime = endTime - 12 * 60 * 60;
                    values.put(SleepDurationColumns.START_TIME, startTime);
                }
                values.put(SleepDurationFixedColumns.FIXED, 1);
            }
        }
        return startTime;
    }
}
