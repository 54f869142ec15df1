/*
 * Checks that opening the app's database over a file left at schema version 2 rebuilds the sport
 * summary view so that it sums details per day. The old schema is written by hand with plain
 * SQLiteDatabase before anything in the app touches the file. The first query through the content
 * resolver then opens the helper, which runs the upgrade.
 */
package com.obdarel.wearable.boomband.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WearableDatabaseHelperTest {

    /** A version-2 file keeps its per-detail summary view until the upgrade regroups it by day. */
    @Test
    public void upgradeRegroupsAnExistingSummaryViewByDay() {
        Application app = RuntimeEnvironment.getApplication();
        // The databases directory may not exist yet, because no helper has run, and opening a file
        // inside it would fail without the directory.
        app.getDatabasePath(WearableDatabaseHelper.DATABASE_NAME).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                app.getDatabasePath(WearableDatabaseHelper.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE sport_detail (_id INTEGER PRIMARY KEY, timestamp INTEGER NOT NULL UNIQUE,"
                + " day INTEGER NOT NULL, steps INTEGER NOT NULL, calories REAL NOT NULL,"
                + " distance REAL NOT NULL, dirty INTEGER NOT NULL)");
        old.execSQL("CREATE VIEW sport_summary AS SELECT day AS timestamp, SUM(steps) as total_steps,"
                + " SUM(calories) as total_calories, SUM(distance) AS total_distance FROM sport_detail"
                + " GROUP BY timestamp ORDER BY timestamp");
        // Both details share day 0 but have different timestamps, so the upgraded view must fold
        // them into one row of 10 + 20 = 30 steps.
        old.execSQL("INSERT INTO sport_detail (timestamp, day, steps, calories, distance, dirty)"
                + " VALUES (1000, 0, 10, 1, 1, 0), (2000, 0, 20, 1, 1, 0)");
        // The version number is what marks this file as an old database for the helper to upgrade,
        // rather than a new one to create.
        old.setVersion(2);
        old.close();

        Cursor cursor = app.getContentResolver().query(WearableContract.SportSummaryColumns.CONTENT_URI,
                new String[] {"total_steps"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(30, cursor.getInt(0));
        cursor.close();
    }
}
