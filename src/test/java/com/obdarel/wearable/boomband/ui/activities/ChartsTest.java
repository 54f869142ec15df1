/*
 * Drives the sport and sleep history charts end to end. Records are written with SportDao and
 * SleepDao, the main screen is built and paged back to a day, and the chart is opened from a tap
 * on that page; the intent it starts is built into the chart activity. Every time comes from at(),
 * which is local time relative to today, so the tests hold on any day. waitFor and idle pump the
 * main looper because the charts fill in after background loads.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.database.SleepDao;
import com.obdarel.wearable.boomband.database.SportDao;
import com.obdarel.wearable.boomband.preference.PlanPreference;
import com.obdarel.wearable.boomband.services.CheckUpdateService;
import com.obdarel.wearable.boomband.sleep.SleepDetail;
import com.obdarel.wearable.boomband.sleep.SleepDuration;
import com.obdarel.wearable.boomband.sleep.SleepState;
import com.obdarel.wearable.boomband.sport.SportDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The history charts, opened from the day page of the main screen, over sport and sleep records
 * written through the app's DAOs. What a chart shows is read from its touch tip (date and
 * value) and from what it draws.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    // ---- sports ----

    @Test
    public void sportsDayShowsHourlyStepsAndSwipesToTheDayBefore() {
        // Yesterday at 10:10 and 10:40, plus two days ago at 08:15.
        sport(1, 10, 10, 1000, 40f, 750f);
        sport(1, 10, 40, 500, 20f, 375f);
        sport(2, 8, 15, 600, 24f, 450f);
        Activity chart = openSports(1, R.id.steps);
        View day = chart.findViewById(R.id.chart_day_view);
        // The day view shows no target.
        assertEquals(View.INVISIBLE, chart.findViewById(R.id.target_area).getVisibility());

        // The page of yesterday: both records of 10:00-11:00 in the point at 11:00.
        Map<String, String> tips = tips(day);
        assertEquals("1500 steps", tips.get(date(1, "11:00")));
        // The point at 10:00 covers the hour before it, which has no records.
        assertEquals("0 steps", tips.get(date(1, "10:00")));
        // Two days ago does not appear on yesterday's page.
        assertEquals(null, tips.get(date(2, "09:00")));

        // After the swipe, the 08:15 record shows at 09:00 and yesterday is gone.
        swipeToPreviousDay(day);
        tips = tips(day);
        assertEquals("600 steps", tips.get(date(2, "09:00")));
        assertEquals(null, tips.get(date(1, "11:00")));
    }

    @Test
    public void sportsWeekShowsDailyCaloriesAndThePlanTarget() {
        // Yesterday sums to 40.5 + 80 = 120.5 kcal; twenty days ago lies outside the week.
        sport(1, 9, 0, 1000, 40.5f, 750f);
        sport(1, 18, 0, 2000, 80f, 1500f);
        sport(3, 12, 0, 500, 20f, 375f);
        sport(20, 12, 0, 9000, 360f, 6750f);
        Activity chart = openSports(0, R.id.calories);
        chart.findViewById(R.id.tab_week_area).performClick();
        idle();

        View week = chart.findViewById(R.id.chart_week_view);
        assertEquals(View.VISIBLE, week.getVisibility());
        assertEquals(View.INVISIBLE, chart.findViewById(R.id.chart_day_view).getVisibility());
        // No weight in the profile gives no estimate, so the plan's calorie target shows.
        assertTarget(chart, "100", "kcal");
        Map<String, String> tips = tips(week);
        // Seven days, one tip each.
        assertEquals(7, tips.size());
        assertEquals("120.5 kcal", tips.get(date(1, null)));
        assertEquals("20.0 kcal", tips.get(date(3, null)));
        // Today has no records and shows 0.0.
        assertEquals("0.0 kcal", tips.get(date(0, null)));
    }

    @Test
    public void sportsMonthShowsDailyDistanceThenStepsWithTheirTargets() {
        // A step target of 8000; the distance target is derived from it.
        PlanPreference.getInstance(RuntimeEnvironment.getApplication()).saveTargetStep(8000);
        sport(1, 9, 0, 1000, 40f, 750f);
        // 6754 m shows as 6.8 km, and 750 m as 0.8 km.
        sport(20, 12, 0, 9000, 360f, 6754f);
        // Thirty-one days ago lies just outside the month view, whose 31 tips run from today back
        // to thirty days ago.
        sport(31, 12, 0, 7000, 280f, 5000f);
        Activity chart = openSports(0, R.id.distance);
        chart.findViewById(R.id.tab_month_area).performClick();
        idle();

        View month = chart.findViewById(R.id.chart_month_view);
        assertEquals(View.VISIBLE, month.getVisibility());
        // 8000 steps of 0.75 m.
        assertTarget(chart, "6.0", "km");
        Map<String, String> tips = tips(month);
        assertEquals(31, tips.size());
        assertEquals("6.8 km", tips.get(date(20, null)));
        assertEquals("0.8 km", tips.get(date(1, null)));
        assertEquals(null, tips.get(date(31, null)));

        // Switching to steps changes both the target and the tips.
        chart.findViewById(R.id.left_tab_steps).performClick();
        idle();
        assertTarget(chart, "8000", "steps");
        assertEquals("9000 steps", tips(month).get(date(20, null)));
    }

    // ---- sleep ----

    @Test
    public void sleepDayShowsBarsAndFiguresOfTheNightAndSwipesToTheNightBefore() {
        nights();
        Activity chart = openSleep(1);
        assertEquals(View.VISIBLE, chart.findViewById(R.id.sleep_day_detail_info_area).getVisibility());
        assertEquals(View.VISIBLE, chart.findViewById(R.id.sleep_day_detail_symbol_area).getVisibility());
        assertEquals(View.INVISIBLE, chart.findViewById(R.id.sleep_detail_func_area).getVisibility());
        // Night ending yesterday: the 8 h span minus 30 min awake at each end gives 7:00; 7 / 8 =
        // 87.5 % is shown as 87%; falling asleep took 0:30.
        assertInfo(chart, "7:00", "87%", "0:30");

        // Light 23:30-01:00, deep 01:00-03:00, light 03:00-06:30; the awake half hour is not drawn.
        View day = chart.findViewById(R.id.chart_day_view);
        List<float[]> bars = bars(day);
        assertEquals(3, bars.size());
        // The deep bar spans two hours, so half its width is one hour on the chart.
        float hour = (bars.get(1)[2] - bars.get(1)[0]) / 2;
        // The light bars' bottoms are negative and the deep bar's is zero, so the two states are
        // drawn at different heights.
        assertTrue(bars.get(0)[3] < 0 && bars.get(1)[3] == 0 && bars.get(2)[3] < 0);
        // The bars meet edge to edge.
        assertEquals(bars.get(0)[2], bars.get(1)[0], 0.01);
        assertEquals(bars.get(1)[2], bars.get(2)[0], 0.01);
        // Light from 23:30 to 01:00 is 1.5 h.
        assertEquals(1.5, (bars.get(0)[2] - bars.get(0)[0]) / hour, 0.05);
        // Light from 03:00 to 06:30 is 3.5 h.
        assertEquals(3.5, (bars.get(2)[2] - bars.get(2)[0]) / hour, 0.05);

        swipeToPreviousDay(day);
        // Night ending two days ago: 22:00 to 06:00 is 8 h; awake from 22:00 to 23:00 and from
        // 05:00 to 06:00 leaves 6:00, so 6 / 8 = 75% and falling asleep took 1:00.
        assertInfo(chart, "6:00", "75%", "1:00");
    }

    @Test
    public void sleepWeekShowsTotalEfficiencyAndPreSleepPerNight() {
        nights();
        Activity chart = openSleep(0);
        chart.findViewById(R.id.tab_week_area).performClick();
        idle();
        // The day figures are hidden in the week view.
        assertEquals(View.INVISIBLE, chart.findViewById(R.id.sleep_day_detail_info_area).getVisibility());
        assertEquals(View.VISIBLE, chart.findViewById(R.id.sleep_detail_func_area).getVisibility());

        View week = chart.findViewById(R.id.chart_week_view);
        Map<String, String> tips = tips(week);
        assertEquals(7, tips.size());
        // The totals of the two nights.
        assertEquals("7:00", tips.get(date(1, null)));
        assertEquals("6:00", tips.get(date(2, null)));
        chart.findViewById(R.id.mid_tab_sleep_efficiency).performClick();
        idle();
        assertEquals("87%", tips(week).get(date(1, null)));
        chart.findViewById(R.id.right_tab_ready_sleep).performClick();
        idle();
        // Time to fall asleep for the night ending two days ago.
        assertEquals("1:00", tips(week).get(date(2, null)));
    }

    @Test
    public void sleepMonthShowsTheNightsOfThirtyOneDays() {
        nights();
        Activity chart = openSleep(0);
        chart.findViewById(R.id.tab_month_area).performClick();
        idle();

        View month = chart.findViewById(R.id.chart_month_view);
        assertEquals(View.VISIBLE, month.getVisibility());
        Map<String, String> tips = tips(month);
        assertEquals(31, tips.size());
        // A single light sample from 23:00 with no awake one gives 8:30 asleep, so the efficiency
        // is 100%.
        assertEquals("8:30", tips.get(date(20, null)));
        assertEquals("7:00", tips.get(date(1, null)));
        chart.findViewById(R.id.mid_tab_sleep_efficiency).performClick();
        idle();
        assertEquals("100%", tips(month).get(date(20, null)));
    }

    @Test
    public void backLeavesBothCharts() {
        // The same check runs for both charts.
        for (Activity chart : new Activity[] { openSports(0, R.id.steps), openSleep(0) }) {
            chart.findViewById(R.id.back_button).performClick();
            assertTrue(chart.isFinishing());
        }
    }

    // ---- records ----

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Local time, days before today, in ms. */
    private static long at(int daysAgo, int hour, int minute) {
        // Calendar.add rolls month and year over, so any daysAgo works.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The tip title of a day ("yyyy-MM-dd") or of an hour ("yyyy-MM-dd HH:mm"). */
    private static String date(int daysAgo, String time) {
        // Formats noon of the day so that only its date counts.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(at(daysAgo, 12, 0)));
        return time == null ? day : day + " " + time;
    }

    private static void sport(int daysAgo, int hour, int minute, int steps, float kcal, float meters) {
        // SportDetail takes its time in seconds.
        SportDao.replaceSportDetail(resolver(),
                new SportDetail(at(daysAgo, hour, minute) / 1000, steps, kcal, meters), false);
    }

    /**
     * Stores a span and its samples; samples alternate a time in ms and its SleepState, and each
     * sample's date string comes from its own time.
     */
    private static void night(long start, long end, Object... samples) {
        SleepDao.insertSleepDuration(resolver(), new SleepDuration(start / 1000, end / 1000), false);
        List<SleepDetail> details = new ArrayList<SleepDetail>();
        for (int i = 0; i < samples.length; i += 2) {
            long t = (Long) samples[i];
            details.add(new SleepDetail(t / 1000, new SimpleDateFormat("yyyy-MM-dd").format(new Date(t)),
                    (SleepState) samples[i + 1]));
        }
        SleepDao.bulkInsertSleepDetail(resolver(), details, false);
    }

    /** Nights that ended yesterday, two days ago and twenty days ago. */
    private static void nights() {
        night(at(2, 23, 0), at(1, 7, 0), at(2, 23, 0), SleepState.AWAKE, at(2, 23, 30), SleepState.LIGHT_SLEEP,
                at(1, 1, 0), SleepState.DEEP_SLEEP, at(1, 3, 0), SleepState.LIGHT_SLEEP,
                at(1, 6, 30), SleepState.AWAKE);
        night(at(3, 22, 0), at(2, 6, 0), at(3, 22, 0), SleepState.AWAKE, at(3, 23, 0), SleepState.DEEP_SLEEP,
                at(2, 5, 0), SleepState.AWAKE);
        night(at(21, 23, 0), at(20, 7, 30), at(21, 23, 0), SleepState.LIGHT_SLEEP);
    }

    // ---- opening from the day page of the main screen ----

    /** The main screen, moved back to the page of the given day with the page's own arrow. */
    private static View page(int daysAgo) {
        // Registers a CheckUpdateService binder so the main screen's bindService call is answered.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CheckUpdateService.class),
                Robolectric.setupService(CheckUpdateService.class).onBind(null));
        FlipActivity flip = Robolectric.buildActivity(FlipActivity.class).setup().get();
        idle();
        View pager = flip.findViewById(R.id.flip_activity_viewpager);
        for (int i = 0; i < daysAgo; i++) {
            // Pages are tagged DAYS minus days ago; each tap on the current page's left arrow
            // moves one day back.
            pager.findViewWithTag(FlipActivity.DAYS - i).findViewById(R.id.history_left).performClick();
            idle();
        }
        return pager.findViewWithTag(FlipActivity.DAYS - daysAgo);
    }

    private static Activity openSports(int daysAgo, int typeButton) {
        View page = page(daysAgo);
        // Selects the type on the page before the chart is opened.
        page.findViewById(typeButton).performClick();
        page.findViewById(R.id.sport_view_top_layer).performClick();
        final Activity chart = start(SportsChartActivity.class);
        // The target text is written once the records are loaded.
        waitFor(() -> ((TextView) chart.findViewById(R.id.target_content)).length() > 0);
        return chart;
    }

    private static Activity openSleep(int daysAgo) {
        View page = page(daysAgo);
        page.findViewById(R.id.sleep_view_top_layer).performClick();
        final Activity chart = start(SleepChartActivity.class);
        waitFor(() -> ((TextView) chart.findViewById(R.id.sleep_day_total_content)).length() > 0);
        return chart;
    }

    /** Builds the chart from the intent the page started. */
    private static Activity start(Class<? extends Activity> type) {
        Intent intent;
        // Skips started intents until the one for the requested chart; any skipped ones are
        // dropped.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // ---- looking at the screens ----

    private static void idle() {
        // Runs main-looper tasks that fall due within the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Idles the main looper while the background loads run. */
    private static void waitFor(BooleanSupplier condition) {
        // A 10 s wall-clock limit.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        // A final idle lets work posted after the condition became true run.
        idle();
    }

    private static void assertTarget(Activity chart, String value, String unit) {
        assertEquals(View.VISIBLE, chart.findViewById(R.id.target_area).getVisibility());
        assertEquals(value, ((TextView) chart.findViewById(R.id.target_content)).getText().toString());
        assertEquals(unit, ((TextView) chart.findViewById(R.id.target_suffix)).getText().toString());
    }

    private static void assertInfo(Activity chart, String total, String efficiency, String preSleep) {
        assertEquals(Arrays.asList(total, efficiency, preSleep), Arrays.asList(
                ((TextView) chart.findViewById(R.id.sleep_day_total_content)).getText().toString(),
                ((TextView) chart.findViewById(R.id.sleep_day_efficiency_content)).getText().toString(),
                ((TextView) chart.findViewById(R.id.sleep_day_ready_content)).getText().toString()));
    }

    private static ShadowLegacyCanvas draw(View chart) {
        // Draws into a bitmap of the view's size; the shadow canvas records the text and rects
        // drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(),
                Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        return (ShadowLegacyCanvas) Shadow.extract(canvas);
    }

    private static void touch(View chart, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Touches the bottom band of the chart at every x and collects the tips it draws: the title
     * (a date) and the value under it.
     */
    private static Map<String, String> tips(View chart) {
        // Draws once before any touch; after each touch a new draw records the tip.
        draw(chart);
        Map<String, String> tips = new HashMap<String, String>();
        // Two pixels above the bottom edge, in the band where a touch shows a tip.
        float y = chart.getHeight() - 2;
        for (int x = 0; x < chart.getWidth(); x++) {
            touch(chart, MotionEvent.ACTION_DOWN, x, y);
            ShadowLegacyCanvas canvas = draw(chart);
            // A date title is paired with the next drawn text, its value; the i + 1 bound keeps
            // that next text in range.
            for (int i = 0; i + 1 < canvas.getTextHistoryCount(); i++) {
                String text = canvas.getDrawnTextEvent(i).text;
                if (text.matches("\\d{4}-\\d\\d-\\d\\d( \\d\\d:\\d\\d)?")) {
                    tips.put(text, canvas.getDrawnTextEvent(i + 1).text);
                }
            }
            // Lifts the touch before moving to the next x.
            touch(chart, MotionEvent.ACTION_UP, x, y);
        }
        return tips;
    }

    /** The sleep state bars in view, as {left, top, right, bottom}, left to right. */
    private static List<float[]> bars(View chart) {
        draw(chart);
        // Only the second of the two draws is inspected.
        ShadowLegacyCanvas canvas = draw(chart);
        List<float[]> bars = new ArrayList<float[]>();
        for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = canvas.getDrawnRect(i);
            int color = rect.paint.getColor();
            // Rects in either of these two colors are not counted as bars.
            if (color != Color.rgb(236, 236, 238) && color != Color.rgb(229, 229, 231)) {
                bars.add(new float[] { rect.left, rect.top, rect.right, rect.bottom });
            }
        }
        return bars;
    }

    /** Drags the day chart to the right, above its bottom band. */
    private static void swipeToPreviousDay(View chart) {
        // A third of the height keeps the drag out of the bottom band, where a touch shows a tip.
        float y = chart.getHeight() / 3f;
        float x = chart.getWidth() * 0.3f;
        float step = chart.getWidth() * 0.06f;
        long down = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart, each 6% of the width (60% in all), end 220 ms after the down.
        for (int i = 1; i <= 10; i++) {
            chart.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x + i * step, y, 0));
        }
        chart.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP,
                x + 10 * step, y, 0));
        // Two seconds let the page change finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
