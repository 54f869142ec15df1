/*
 * Exposes the wearable band's sport and sleep records, held in five SQLite tables, through a
 * content provider whose URIs are mapped by sURLMatcher to integer codes that getType, query,
 * insert, delete and update switch on. Inserts act as upserts: under one static lock they look up
 * a row by its timestamp or start time, rewrite it through update if found, and otherwise add a
 * new row. A sleep duration that ends after it starts is also written, keyed by a start time
 * adjusted by the database helper, into the fixed table. Insert, update and delete notify the
 * content resolver so cursors returned by query can reload.
 */
package com.obdarel.wearable.boomband.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class WearableProvider extends ContentProvider {
    private static final String TAG = "WearableProvider";
    private static final boolean DEBUG = false;

    /**
     * Codes returned by sURLMatcher; each plain code names a whole table and the _ID code after it
     * names one row by the numeric id at the end of the path.
     */
    private static final int SPORT_DETAIL = 1;
    private static final int SPORT_DETAIL_ID = 2;
    private static final int SPORT_SUMMARY = 3;
    private static final int SPORT_SUMMARY_ID = 4;
    private static final int SLEEP_DETAIL = 5;
    private static final int SLEEP_DETAIL_ID = 6;
    private static final int SLEEP_DURATION = 7;
    private static final int SLEEP_DURATION_ID = 8;
    private static final int SLEEP_DURATION_FIXED = 9;
    private static final int SLEEP_DURATION_FIXED_ID = 10;

    /**
     * NO_MATCH makes any unregistered path match as -1, which each switch below sends to its
     * default branch and an IllegalArgumentException.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    /**
     * Created once in onCreate; every data method asks it for a database on each call rather than
     * keeping one.
     */
    private WearableDatabaseHelper mOpenHelper;

    private static final Object sMutex = new Object(); //serializes the lookup-then-insert of all tables

    static {

        sURLMatcher.addURI(WearableContract.AUTHORITY, "sport_detail",
                SPORT_DETAIL);
        // The # wildcard matches only a numeric segment, so sport_detail/12 yields SPORT_DETAIL_ID
        // while sport_detail/abc matches nothing.
        sURLMatcher.addURI(WearableContract.AUTHORITY,
                "sport_detail/#", SPORT_DETAIL_ID);
        sURLMatcher.addURI(WearableContract.AUTHORITY, "sport_summary",
                SPORT_SUMMARY);
        sURLMatcher.addURI(WearableContract.AUTHORITY,
                "sport_summary/#", SPORT_SUMMARY_ID);
        sURLMatcher.addURI(WearableContract.AUTHORITY, "sleep_detail",
                SLEEP_DETAIL);
        sURLMatcher.addURI(WearableContract.AUTHORITY,
                "sleep_detail/#", SLEEP_DETAIL_ID);
        sURLMatcher.addURI(WearableContract.AUTHORITY, 
                "sleep_duration", SLEEP_DURATION);
        sURLMatcher.addURI(WearableContract.AUTHORITY, 
                "sleep_duration/#", SLEEP_DURATION_ID);
        sURLMatcher.addURI(WearableContract.AUTHORITY,
                "sleep_duration_fixed", SLEEP_DURATION_FIXED);
        sURLMatcher.addURI(WearableContract.AUTHORITY,
                "sleep_duration_fixed/#", SLEEP_DURATION_FIXED_ID);
    }

    /*
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; the helper is created here so it exists
        // before any query or write arrives.
        mOpenHelper = new WearableDatabaseHelper(getContext());

        return true;
    }

    /*
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        String ret = null;
        // Plain table codes map to a vnd.android.cursor.dir type for a set of rows and _ID codes
        // to vnd.android.cursor.item for a single row, with the table name as the subtype.
        int match = sURLMatcher.match(uri);
        switch (match) {
        case SPORT_DETAIL:
            ret = "vnd.android.cursor.dir/sport_detail";
            break;
        case SPORT_DETAIL_ID:
            ret = "vnd.android.cursor.item/sport_detail";
            break;
        case SPORT_SUMMARY:
            ret = "vnd.android.cursor.dir/sport_summary";
            break;
        case SPORT_SUMMARY_ID:
            ret = "vnd.android.cursor.item/sport_summary";
            break;
        case SLEEP_DETAIL:
            ret = "vnd.android.cursor.dir/sleep_detail";
            break;
        case SLEEP_DETAIL_ID:
            ret = "vnd.android.cursor.item/sleep_detail";
            break;
        case SLEEP_DURATION:
            ret = "vnd.android.cursor.dir/sleep_duration";
            break;
        case SLEEP_DURATION_ID:
            ret = "vnd.android.cursor.item/sleep_duration";
            break;
        case SLEEP_DURATION_FIXED:
            ret = "vnd.android.cursor.dir/sleep_duration_fixed";
            break;
        case SLEEP_DURATION_FIXED_ID:
            ret = "vnd.android.cursor.item/sleep_duration_fixed";
            break;
        default:
            throw new IllegalArgumentException("Unknown URL");
        }

        return ret;
    }

    /*
     * @see android.content.ContentProvider#query(android.net.Uri,
     * java.lang.String[], java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        // The table is chosen from the URI code; for _ID codes the last path segment is appended
        // as an _id condition, which SQLiteQueryBuilder joins to the caller's selection with AND,
        // so sleep_detail/5 plus a selection reads only row 5 and only if it also meets that
        // selection.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int uriType = sURLMatcher.match(uri);

        switch (uriType) {
        case SPORT_DETAIL:
            qb.setTables("sport_detail");
            break;
        case SPORT_DETAIL_ID:
            qb.setTables("sport_detail");
            qb.appendWhere("_id=");
            qb.appendWhere(uri.getLastPathSegment());
            break;
        // Only the whole sport_summary table is readable here; a sport_summary/# URI falls to the
        // default branch.
        case SPORT_SUMMARY:
            qb.setTables("sport_summary");
            break;
        case SLEEP_DETAIL:
            qb.setTables("sleep_detail");
            break;
        case SLEEP_DETAIL_ID:
            qb.setTables("sleep_detail");
            qb.appendWhere("_id=");
            qb.appendWhere(uri.getLastPathSegment());
            break;
        case SLEEP_DURATION:
            qb.setTables("sleep_duration");
            break;
        case SLEEP_DURATION_ID:
            qb.setTables("sleep_duration");
            qb.appendWhere("_id=");
            qb.appendWhere(uri.getLastPathSegment());
            break;
        case SLEEP_DURATION_FIXED:
            qb.setTables("sleep_duration_fixed");
            break;
        case SLEEP_DURATION_FIXED_ID:
            qb.setTables("sleep_duration_fixed");
            qb.appendWhere("_id=");
            qb.appendWhere(uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // A readable database is enough since this path only selects; grouping and having are not
        // offered to callers and go in as null.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor ret = qb.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);

        if (ret == null) {
            Log.e(TAG, "Wearable.query: failed");
        } else {
            // Registering the request URI lets the cursor hear the notifyChange calls made by
            // insert, update and delete, so a loader holding it can requery.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return ret;
    }

    /*
     * @see android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues inputValues) {
        // rowId stays -1 and uriReal null until a branch sets them; branches that rewrite an
        // existing row return early, while new rows fall through to the shared notify step at the
        // end.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = -1;
        Uri uriReal = null;
        
        switch (sURLMatcher.match(uri)) {
        case SPORT_DETAIL:
            // Holding sMutex across lookup and insert keeps two concurrent inserts of the same
            // timestamp from both finding no row and adding two; query, update and delete do not
            // take this lock.
            synchronized(sMutex) {
                Calendar time = GregorianCalendar.getInstance();
                Calendar dayStart = GregorianCalendar.getInstance();
                // A missing timestamp makes getAsLong return null and unboxing it throws
                // NullPointerException, so callers must supply it.
                long timestamp = inputValues.getAsLong("timestamp");
                time.setTimeInMillis(timestamp);/*time now*/
                // clear() drops the time-of-day fields so setting only year, month and day leaves
                // local midnight; a timestamp at 14:30 local time gives a day value for 00:00 of
                // that same local day, and it is stored on both the update and insert paths.
                dayStart.clear();
                dayStart.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));/*time day*/
                inputValues.put("day", dayStart.getTimeInMillis());
                // An existing row with exactly the same timestamp is overwritten rather than
                // duplicated.
                Cursor cursor = db.query("sport_detail", 
                        new String[] {"_id"},
                        "timestamp = ?",
                        new String[] {timestamp + ""}, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    cursor.close();
                    // The id-bearing URI routes update to the SPORT_DETAIL_ID case, which picks
                    // the row from this path segment and sends the change notification itself, so
                    // this path returns without reaching the notify at the end.
                    uriReal = ContentUris.withAppendedId(uri, id);
                    String wherePlus = "_id=" + id;
                    update(uriReal, inputValues, wherePlus, null);
                    
                    return uriReal;
                } else {
                    rowId = db.insert("sport_detail", null, inputValues);
                    // The returned URI is built after the switch from this content URI plus rowId;
                    // db.insert yields -1 when it adds no row, and that value is appended as it
                    // stands.
                    uriReal = WearableContract.SportDetailColumns.CONTENT_URI;
                    if(cursor != null)
                        cursor.close();
                }
            }
            break;
        case SLEEP_DETAIL:
            synchronized(sMutex) {
                // Same upsert as sport detail, keyed on timestamp, but with no derived day column.
                long timestamp = inputValues.getAsLong("timestamp");
                Cursor cursor = db.query("sleep_detail", 
                        new String[] {"_id"},
                        "timestamp = ?",
                        new String[] {timestamp + ""}, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    cursor.close();
                    uriReal = ContentUris.withAppendedId(uri, id);
                    String wherePlus = "_id=" + id;
                    update(uriReal, inputValues, wherePlus, null);
                    return uriReal;
                } else {
                    rowId = db.insert("sleep_detail", null, inputValues);
                    uriReal = WearableContract.SleepDetailColumns.CONTENT_URI;
                    if(cursor != null)
                        cursor.close();
                }
            }
            break;
        case SLEEP_DURATION:
            synchronized(sMutex) {
                // isReturn records that an existing row was rewritten; the early return waits
                // until after the fixed-table step so that step runs for both rewritten and newly
                // added durations.
                boolean isReturn = false;
                long id = -1;
                // Both start_time and end_time must be present, since unboxing a missing value
                // throws.
                long startTime = inputValues.getAsLong("start_time");
                long endTime = inputValues.getAsLong("end_time");
                Cursor cursor = db.query("sleep_duration", 
                        new String[] {"_id"},
                        "start_time = ?",
                        new String[] {startTime + ""}, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    isReturn = true;
                    id = cursor.getLong(0);
                    uriReal = ContentUris.withAppendedId(uri, id);
                    String wherePlus = "_id=" + id;
                    update(uriReal, inputValues, wherePlus, null);
                } else {
                    rowId = db.insert("sleep_duration", null, inputValues);
                    uriReal = WearableContract.SleepDurationColumns.CONTENT_URI;
                }
                // Closed here rather than in a branch because both branches go on to the
                // fixed-table step, which reuses this variable.
                if(cursor != null)
                    cursor.close();
                    
                // Only a duration that ends after it starts reaches sleep_duration_fixed; a zero
                // or negative span leaves that table untouched.
                if(endTime > startTime) {                   
                    /*fixed data when insert sleep time data*/
                    long fixedTime = WearableDatabaseHelper.fixedSleepDuration(startTime, inputValues);
                    // When the adjusted start time differs, the latest detail state in the range,
                    // or -1 if there is none, is recorded in "fixed", which reaches only the
                    // sleep_duration_fixed row.
                    if(fixedTime != startTime) {
                        int fixed = WearableDatabaseHelper.fixedSleepDetail(db, startTime, fixedTime);
                        inputValues.put("fixed", fixed);
                    }
                    /*store fixed sleep time data into fixed table*/
                    cursor = db.query("sleep_duration_fixed", 
                            new String[] {"_id"},
                            "start_time = ?",
                            new String[] {fixedTime + ""}, null, null, null);
                    // The fixed row is looked up by the adjusted start time, so two durations
                    // whose starts adjust to the same value share one fixed row and the later
                    // write overwrites it.
                    if (cursor != null && cursor.moveToNext()) {
                        id = cursor.getLong(0);
                        Uri fixedUri = ContentUris.withAppendedId(WearableContract.SleepDurationFixedColumns.CONTENT_URI, id);
                        String wherePlusFixed = "_id=" + id;
                        // Writing through the provider's own update also notifies observers of
                        // this fixed-table row URI.
                        update(fixedUri, inputValues, wherePlusFixed, null);
                    } else {
                        db.insert("sleep_duration_fixed", null, inputValues);
                    }
                    if(cursor != null)
                        cursor.close();
                }
                
                if(isReturn) {
                    return uriReal;
                }
            }
            break;
        case SLEEP_DURATION_FIXED:
            synchronized(sMutex) {
                // Direct writes to the fixed table use the same start_time upsert, with no
                // adjustment of the start time.
                boolean isReturn = false;
                long id = -1;
                long startTime = inputValues.getAsLong("start_time");
                Cursor cursor = db.query("sleep_duration_fixed", 
                        new String[] {"_id"},
                        "start_time = ?",
                        new String[] {startTime + ""}, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    isReturn = true;
                    id = cursor.getLong(0);
                    uriReal = ContentUris.withAppendedId(uri, id);
                    String wherePlus = "_id=" + id;
                    update(uriReal, inputValues, wherePlus, null);
                } else {
                    rowId = db.insert("sleep_duration_fixed", null, inputValues);
                    uriReal = WearableContract.SleepDurationFixedColumns.CONTENT_URI;
                }
                if(cursor != null)
                    cursor.close();
                if(isReturn) {
                    return uriReal;
                }
            }
            break;
        default:
            throw new IllegalArgumentException("Cannot insert from URL: " + uri);
        }

        // Reached only for newly added rows: a rowId of 42 on sleep_detail yields the contract URI
        // with /42 appended, which is notified and returned.
        uriReal = ContentUris.withAppendedId(uriReal, rowId);
        getContext().getContentResolver().notifyChange(uriReal, null);

        return uriReal;
    }

    /*
     * @see android.content.ContentProvider#delete(android.net.Uri,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int ret = 0;
        String primaryKey = null;
        switch (sURLMatcher.match(uri)) {
        case SPORT_DETAIL:
            // Plain codes pass the caller's where and arguments straight through, so a null where
            // deletes every row of that table.
            ret = db.delete("sport_detail", where,
                    whereArgs);
            break;
        case SPORT_DETAIL_ID:
            // The caller's filter is parenthesised after the id so its OR terms cannot widen the
            // match: a where of a=1 OR b=2 on sport_detail/7 becomes _id=7 AND (a=1 OR b=2), with
            // whereArgs still bound to its placeholders.
            primaryKey = uri.getLastPathSegment();
            ret = db.delete("sport_detail",
                    TextUtils.isEmpty(where) ? "_id="
                            + primaryKey : "_id="
                            + primaryKey + " AND (" + where + ")", whereArgs);
            break;
        case SLEEP_DETAIL:
            ret = db.delete("sleep_detail", where,
                    whereArgs);
            break;
        case SLEEP_DETAIL_ID:
            primaryKey = uri.getLastPathSegment();
            ret = db.delete("sleep_detail",
                    TextUtils.isEmpty(where) ? "_id="
                            + primaryKey : "_id="
                            + primaryKey + " AND (" + where + ")", whereArgs);
            break;
        case SLEEP_DURATION:
            ret = db.delete("sleep_duration", where,
                    whereArgs);
            break;
        case SLEEP_DURATION_ID:
            primaryKey = uri.getLastPathSegment();
            ret = db.delete("sleep_duration",
                    TextUtils.isEmpty(where) ? "_id="
                            + primaryKey : "_id="
                            + primaryKey + " AND (" + where + ")", whereArgs);
            break;
        case SLEEP_DURATION_FIXED:
            ret = db.delete("sleep_duration_fixed", where,
                    whereArgs);
            break;
        case SLEEP_DURATION_FIXED_ID:
            primaryKey = uri.getLastPathSegment();
            ret = db.delete("sleep_duration_fixed",
                    TextUtils.isEmpty(where) ? "_id="
                            + primaryKey : "_id="
                            + primaryKey + " AND (" + where + ")", whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Cannot delete from URL: " + uri);
        }

        // Notification goes out on the request URI even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return ret;
    }

    /*
     * @see android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        // Only single-row _ID URIs are accepted; the row comes from the path and the where and
        // whereArgs parameters are not read, so the clause insert passes does not change which row
        // is written.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int ret = 0;
        String primaryKey = null;
        switch (sURLMatcher.match(uri)) {
        case SPORT_DETAIL_ID:
            primaryKey = uri.getLastPathSegment();
            // ret is the count of rows changed, 0 when no row has that id.
            ret = db.update("sport_detail", values,
                    "_id=" + primaryKey, null);
            break;
        case SLEEP_DETAIL_ID:
            primaryKey = uri.getLastPathSegment();
            ret = db.update("sleep_detail", values,
                    "_id=" + primaryKey, null);
            break;
        case SLEEP_DURATION_ID:
            primaryKey = uri.getLastPathSegment();
            ret = db.update("sleep_duration", values,
                    "_id=" + primaryKey, null);
            break;
        case SLEEP_DURATION_FIXED_ID:
            primaryKey = uri.getLastPathSegment();
            ret = db.update("sleep_duration_fixed", values,
                    "_id=" + primaryKey, null);
            break;
        default:
            throw new IllegalArgumentException("Cannot update from URL: " + uri);
        }

        // Cursors registered on a table URI also receive this row URI notification, since
        // setNotificationUri watches descendant URIs.
        getContext().getContentResolver().notifyChange(uri, null);

        return ret;
    }
}
