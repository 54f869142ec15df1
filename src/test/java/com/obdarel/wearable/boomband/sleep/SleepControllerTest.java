/*
 * Tests that sleep data from the band goes through SleepController into storage and back out. Each
 * test queues writes with SleepController, then calls SportControllerTest.drainSerialTasks so
 * those background writes finish before anything is read. The first test reads back through
 * getMaxSleepSomeDays and its listener; the second reads the stored spans straight from SleepDao.
 * The second test swaps the default time zone and restores it in finally, so other tests keep the
 * host zone.
 */
package com.obdarel.wearable.boomband.sleep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obdarel.wearable.boomband.database.SleepDao;
import com.obdarel.wearable.boomband.preference.SleepPreference;
import com.obdarel.wearable.boomband.sport.SportControllerTest;
import com.obdarel.wearable.boomband.util.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SleepControllerTest {
    /**
     * One hour in seconds; every timestamp in these tests is in epoch seconds.
     */
    private static final long H = 3600;

    /** Mode switches and samples from the band read back as the longest sleep of each day. */
    @Test
    public void bandSleepReadsBackAsLongestSleepPerDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Start of yesterday; getDayStartTimestamp gives milliseconds, so it is divided by 1000,
        // and date is that day's string.
        long y = TimeUtil.getDayStartTimestamp(1) / 1000;
        String date = TimeUtil.getDate(y * 1000);
        // a night from 23:00 to 07:00 and a nap from 13:00 to 14:00, both ending yesterday
        SleepController.addSleepSettingTask(app, Arrays.asList(
                new SleepSettingDetail(y - H, date, SleepSettingState.SLEEP_MODE),
                new SleepSettingDetail(y + 7 * H, date, SleepSettingState.SPORT_MODE),
                new SleepSettingDetail(y + 13 * H, date, SleepSettingState.SLEEP_MODE),
                new SleepSettingDetail(y + 14 * H, date, SleepSettingState.SPORT_MODE)));
        // The samples fall only inside the night span (awake at 23:00, light at 23:30, deep at
        // 01:00, awake at 06:00); the nap has no samples.
        SleepController.saveSleepToDb(app, Arrays.asList(
                new SleepDetail(y - H, date, SleepState.AWAKE),
                new SleepDetail(y - H / 2, date, SleepState.LIGHT_SLEEP),
                new SleepDetail(y + H, date, SleepState.DEEP_SLEEP),
                new SleepDetail(y + 6 * H, date, SleepState.AWAKE)), true);
        // Waits for both queued writes to finish before any assertion.
        SportControllerTest.drainSerialTasks();
        // The preference's last start time is expected to read zero once these writes are done.
        assertEquals(0, SleepPreference.getInstance(app).getLastStartTimeS());

        // A one-slot array lets the anonymous listener hand its list back to the test thread.
        final List<Sleep>[] result = new List[1];
        SleepController.getMaxSleepSomeDays(app, 6, new SleepController.SleepListener() {
            @Override
            public void onReceive(List<Sleep> sleeps) {
                result[0] = sleeps;
            }
        });
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so a
        // result posted there is delivered.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Two spans end yesterday, but only one sleep comes back for the day, and it must be the
        // night rather than the nap.
        assertEquals(1, result[0].size());
        Sleep night = result[0].get(0);
        assertEquals(date, night.getDate());
        assertEquals(y - H, night.getStartSleepInSeconds());
        // Falling asleep runs from the awake sample at 23:00 to the light sample at 23:30, which
        // is 1800 s.
        assertEquals(H / 2, night.getSleepConsumeInSeconds());
        // Asleep from 23:30 until the awake sample at 06:00: 6.5 h, which is 23400 s.
        assertEquals(6 * H + H / 2, night.getTotalSleepInSeconds());
        // 6.5 h asleep over the 8 h span from 23:00 to 07:00.
        assertEquals(6.5 / 8, night.getSleepEfficiency(), 1e-9);
        // The light, deep and final awake samples, counted from falling asleep to waking.
        assertEquals(3, night.getSleepDataFromFallAsleepToWake().size());
    }

    /** A span over 12 h that starts between 21:00 and 24:00 keeps its start. */
    @Test
    public void longSleepStartingAtNightIsCutAtItsEnd() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Under UTC the fixed start falls at 22:00 local, inside the 21:00 to 24:00 window.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            long start = 1709676000L; // 2024-03-05 22:00 UTC
            SleepController.addSleepSettingTask(app, Arrays.asList(
                    new SleepSettingDetail(start, "2024-03-05", SleepSettingState.SLEEP_MODE),
                    new SleepSettingDetail(start + 14 * H, "2024-03-06", SleepSettingState.SPORT_MODE)));
            SportControllerTest.drainSerialTasks();

            // Passing the widest range reads every stored span.
            List<SleepDuration> spans = SleepDao.selectSleepDuration(app.getContentResolver(), 0, Long.MAX_VALUE);
            assertEquals(1, spans.size());
            assertEquals(start, spans.get(0).getStartTime());
            // The 14 h span is cut to end 12 h after its start, and getFixed reads 1 for the cut
            // span.
            assertEquals(start + 12 * H, spans.get(0).getEndTime());
            assertEquals(1, spans.get(0).getFixed());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
