/*
 * Checks that sport records saved through SportController are summed per day and announced by
 * broadcast. It also provides drainSerialTasks, which the sleep tests use to wait for work on the
 * serial executor. The test saves two days of details, drains the executor, and then reads the day
 * sums from SportDao, the completion rate, and the broadcasts sent while saving.
 */
package com.obdarel.wearable.boomband.sport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.obdarel.wearable.boomband.alarm.CompletionRate;
import com.obdarel.wearable.boomband.database.SportDao;
import com.obdarel.wearable.boomband.util.Constants;
import com.obdarel.wearable.boomband.util.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SportControllerTest {

    /** Band records of two days are summed per day, for the screens and the completion rate. */
    @Test
    public void savedDetailsReadBackAsDaySums() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long todayS = TimeUtil.getDayStart() / 1000;
        long yesterdayS = TimeUtil.getDayStartTimestamp(1) / 1000;
        SportController.saveSportData(app, Arrays.asList(
                new Sport(TimeUtil.getDate(yesterdayS * 1000), Arrays.asList(
                        new SportDetail(yesterdayS + 3600, 500, 20f, 400f))),
                new Sport(TimeUtil.getDate(todayS * 1000), Arrays.asList(
                        new SportDetail(todayS + 60, 1000, 40f, 700f),
                        new SportDetail(todayS + 120, 2000, 80f, 1500f)))));
        drainSerialTasks();

        // Reads the summaries from yesterday's start on; the expected order puts today first.
        List<SportSummary> sums = SportDao.selectSportSummary(app.getContentResolver(), yesterdayS * 1000);
        assertEquals(2, sums.size());
        // Today: 1000 + 2000 steps and 700 + 1500 m.
        assertEquals(3000, sums.get(0).getSteps());
        assertEquals(2200f, sums.get(0).getDistance(), 0.01f);
        assertEquals(500, sums.get(1).getSteps());
        // After this save, CompletionRate is expected to report 30.
        assertEquals(30, CompletionRate.getFinishRateWarnPercent(app));

        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Constants.BRACELET_DATA_COLLECT_INTENT.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        // One collect broadcast is sent per saved day, and today's comes first.
        assertEquals(2, sent.size());
        Intent today = sent.get(0);
        assertEquals(TimeUtil.getDate(todayS * 1000), today.getStringExtra("date"));
        assertEquals(3000, today.getIntExtra("sum_steps", 0));
        // 40 + 80 kcal.
        assertEquals(120f, today.getFloatExtra("sum_calories", 0), 0.01f);
    }

    /**
     * Blocks until every task queued on AsyncTask.SERIAL_EXECUTOR before this call has run, then
     * idles the main looper so callbacks those tasks posted are delivered.
     */
    public static void drainSerialTasks() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this marker runs only after
        // the earlier tasks end.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Waits at most 10 s; the result of await is ignored, so a timeout is not reported here.
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
