/*
 * Tests the main screen as the splash reaches it with a stored profile. The tests cover day pages
 * filled from the sport and sleep databases, paging and the step target, sharing a PNG and the
 * back-twice exit. They also cover the drawer's reminder switches, the connection status line and
 * the sleep mode button, with BandFixture's band paired only where a test says so. setUp stores
 * the profile, binds the update service and clears FlipActivity's static self field. start then
 * runs the splash, builds the main screen from the intent it started and waits until the data
 * loader is done. The helpers idle the main looper, find pages by their tag and press dialog OK
 * buttons.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.boomband.BandFixture;
import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.database.SleepDao;
import com.obdarel.wearable.boomband.database.SportDao;
import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.preference.PlanPreference;
import com.obdarel.wearable.boomband.preference.ProfilePreference;
import com.obdarel.wearable.boomband.profile.Gender;
import com.obdarel.wearable.boomband.services.CheckUpdateService;
import com.obdarel.wearable.boomband.sleep.SleepDetail;
import com.obdarel.wearable.boomband.sleep.SleepDuration;
import com.obdarel.wearable.boomband.sleep.SleepState;
import com.obdarel.wearable.boomband.sport.SportDetail;
import com.obdarel.wearable.boomband.ui.activities.device.AddDeviceGuidActivity_charge;
import com.obdarel.wearable.boomband.ui.view.NumberPicker;
import com.obdarel.wearable.boomband.util.SportsIndexCalcUtil;
import com.obdarel.wearable.boomband.util.TimeUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import standin.ServiceHost;
import standin.StickyBroadcasts;

/**
 * The main screen, opened as the app opens it: the splash with a stored profile goes on to it. The
 * band is the stand-in (BandFixture), in range but not paired unless a test says so.
 */
@RunWith(RobolectricTestRunner.class)
public class FlipActivityTest {
    @Rule
    public BandFixture mBand = new BandFixture();
    /**
     * The Robolectric application; its shadow records the intents started by any screen.
     */
    private Application mApp;
    /**
     * Kept so tests can pause, resume or recreate the screen that start built.
     */
    private ActivityController<FlipActivity> mFlip;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ProfilePreference profile = ProfilePreference.getInstance(mApp);
        profile.saveGender(Gender.male);
        profile.saveBirth(1990, 0, 1);
        profile.saveHeight(175);
        profile.saveWeight(70);
        // setProfile(true) comes after the values and marks the profile as stored, which start
        // relies on for the splash to go to the main screen.
        profile.setProfile(true);
        // the phone binds the app's own update service when the main screen asks for it
        ServiceHost.bind(CheckUpdateService.class);
        // each test is a new process: drop the pages' loader of the last one
        Field self = FlipActivity.class.getDeclaredField("self");
        self.setAccessible(true);
        self.set(null, null);
    }

    /** The splash with a stored profile moves on to the main screen. */
    private FlipActivity start() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Advancing the looper 1.5 s lets the splash's delayed step start the main screen.
        idle(1500);
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(FlipActivity.class.getName(), next.getComponent().getClassName());
        mFlip = Robolectric.buildActivity(FlipActivity.class, next).setup();
        FlipActivity flip = mFlip.get();
        // the nights come from a worker thread
        mBand.runUntil(() -> FlipActivity.FlipActivityDataLoader.getInstance(flip).isDataLoaded(), 5000);
        return flip;
    }

    private static void idle(long ms) {
        // idleFor advances the paused looper's clock and runs every task due within that span, so
        // the app's delays behave as elapsed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View page(FlipActivity flip, int index) {
        // Pages are tagged with their index: DAYS is today, and each lower index is one day
        // further back, as the assertions below use it.
        return flip.findViewById(R.id.flip_activity_viewpager).findViewWithTag(index);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void pagesShowTheWeekFromTheDatabase() {
        // Day starts converted to seconds; the argument counts days back, 0 for today and 3 for
        // three days ago.
        long todayS = TimeUtil.getDayStartTimestamp(0) / 1000;
        long threeDaysAgoS = TimeUtil.getDayStartTimestamp(3) / 1000;
        SportDao.replaceSportDetail(mApp.getContentResolver(), new SportDetail(todayS + 60, 1234, 56f, 900f), true);
        SportDao.replaceSportDetail(mApp.getContentResolver(), new SportDetail(threeDaysAgoS + 3600, 4321, 180f, 3200f), true);
        // last night: in bed 22:00 to 06:00, asleep from 22:30
        long bedS = TimeUtil.getDayStartTimestamp(1) / 1000 - 2 * 3600;
        SleepDuration night = new SleepDuration(bedS, bedS + 8 * 3600);
        SleepDao.insertSleepDuration(mApp.getContentResolver(), night, true);
        // Awake from 22:00 and light sleep from 22:30 until the end at 06:00 give 7h 30min asleep,
        // which the yesterday page must show.
        SleepDao.bulkInsertSleepDetail(mApp.getContentResolver(), Arrays.asList(
                new SleepDetail(bedS, TimeUtil.getDate(bedS * 1000), SleepState.AWAKE),
                new SleepDetail(bedS + 1800, TimeUtil.getDate(bedS * 1000), SleepState.LIGHT_SLEEP)), true);

        FlipActivity flip = start();

        View today = page(flip, FlipActivity.DAYS);
        assertEquals("Today", text(today, R.id.history_center));
        assertEquals("1234", text(today, R.id.count));
        assertEquals("56", text(today, R.id.calories_txt));
        // The stored distance of 900 shows as 0.90, with two decimals.
        assertEquals("0.90", text(today, R.id.distance_txt));
        // 10000 is the step target when none has been set.
        assertEquals("10000", text(today, R.id.target_value));
        // No night ends today, so the sleep field shows --.
        assertEquals("--", text(today, R.id.text_sleep_duration));
        View yesterday = page(flip, FlipActivity.DAYS - 1);
        assertEquals("Yesterday", text(yesterday, R.id.history_center));
        assertEquals("7h 30min", text(yesterday, R.id.text_sleep_duration));
        View page3 = page(flip, FlipActivity.DAYS - 3);
        assertEquals(TimeUtil.getDate(threeDaysAgoS * 1000), text(page3, R.id.history_center));
        assertEquals("4321", text(page3, R.id.count));
        // Page 0, the oldest day, has no record and shows 0 steps.
        assertEquals("0", text(page(flip, 0), R.id.count));
    }

    /** Turned while the nights still load: the new screen shows its pages, and the nights once loaded. */
    @Test
    public void aScreenTurnedWhileTheNightsLoadShowsThemOnItsPages() {
        // AsyncTasks go to a paused executor, so the nights stay unloaded until runAll, which
        // comes after the recreation.
        PausedExecutorService worker = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        long bedS = TimeUtil.getDayStartTimestamp(1) / 1000 - 2 * 3600;
        SleepDao.insertSleepDuration(mApp.getContentResolver(), new SleepDuration(bedS, bedS + 8 * 3600), true);
        SleepDao.bulkInsertSleepDetail(mApp.getContentResolver(), Arrays.asList(
                new SleepDetail(bedS, TimeUtil.getDate(bedS * 1000), SleepState.AWAKE),
                new SleepDetail(bedS + 1800, TimeUtil.getDate(bedS * 1000), SleepState.LIGHT_SLEEP)), true);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle(1500);
        mFlip = Robolectric.buildActivity(FlipActivity.class, nextStarted()).setup();
        // The screen is recreated while the load is still queued; the new instance must still
        // receive the result.
        mFlip.recreate();
        worker.runAll();
        // Lets the delivery of the result on the main thread run.
        idle(100);
        assertEquals("7h 30min", text(page(mFlip.get(), FlipActivity.DAYS - 1), R.id.text_sleep_duration));
    }

    @Test
    public void previousNextAndToday() {
        FlipActivity flip = start();
        ViewPager pager = (ViewPager) flip.findViewById(R.id.flip_activity_viewpager);
        // The newest page has no day to its right, and the oldest page has none to its left.
        assertFalse(page(flip, FlipActivity.DAYS).findViewById(R.id.history_right).isEnabled());
        assertFalse(page(flip, 0).findViewById(R.id.history_left).isEnabled());
        // Two taps on history_left step back from DAYS through DAYS-1 to DAYS-2.
        page(flip, FlipActivity.DAYS).findViewById(R.id.history_left).performClick();
        page(flip, FlipActivity.DAYS - 1).findViewById(R.id.history_left).performClick();
        assertEquals(FlipActivity.DAYS - 2, pager.getCurrentItem());
        page(flip, FlipActivity.DAYS - 2).findViewById(R.id.history_right).performClick();
        assertEquals(FlipActivity.DAYS - 1, pager.getCurrentItem());
        // toToday jumps from any page straight back to DAYS.
        page(flip, FlipActivity.DAYS - 1).findViewById(R.id.toToday).performClick();
        assertEquals(FlipActivity.DAYS, pager.getCurrentItem());
    }

    @Test
    public void switchingTheTypeShowsItOnEveryPageSelected() {
        SportDao.replaceSportDetail(mApp.getContentResolver(),
                new SportDetail(TimeUtil.getDayStartTimestamp(0) / 1000 + 60, 1234, 56f, 900f), true);
        FlipActivity flip = start();
        View today = page(flip, FlipActivity.DAYS);
        // Choosing calories swaps this page's count, unit and target together.
        today.findViewById(R.id.calories).performClick();
        assertEquals("56", text(today, R.id.count));
        assertEquals("kcal", text(today, R.id.unit));
        // The target is converted from 10000 steps with the app's own calculation, so the test
        // does not fix the formula.
        assertEquals(String.valueOf(SportsIndexCalcUtil.getCaloriesFromSteps(flip, 10000)), text(today, R.id.target_value));
        // The type chosen on today's page carries over to the page shown next.
        today.findViewById(R.id.history_left).performClick();
        assertEquals("kcal", text(page(flip, FlipActivity.DAYS - 1), R.id.unit));
        page(flip, FlipActivity.DAYS - 1).findViewById(R.id.distance).performClick();
        assertEquals(String.format("%.2f", SportsIndexCalcUtil.getDistanceFromSteps(flip, 10000)),
                text(page(flip, FlipActivity.DAYS - 1), R.id.target_value));
        assertEquals("km", text(page(flip, FlipActivity.DAYS - 1), R.id.unit));
    }

    @Test
    public void settingTheStepTargetChangesThePage() {
        FlipActivity flip = start();
        View today = page(flip, FlipActivity.DAYS);
        today.findViewById(R.id.target_button).performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wheel turns from 10000 to 12000; under Robolectric the field does not show the
        // wheel's label, so it is emptied and OK takes the turned value.
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker_integer);
        // The listener gets old value 10 and new value 12; the expected 12000 below shows that the
        // wheel's values count thousands of steps.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 10, 12);
        ((EditText) picker.findViewById(R.id.np__numberpicker_input)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("12000", text(today, R.id.target_value));
        // The new target is also persisted in PlanPreference.
        assertEquals(12000, PlanPreference.getInstance(mApp).getTargetStep());
    }

    @Test
    public void shareSendsThePageAsPng() throws Exception {
        FlipActivity flip = start();
        flip.findViewById(R.id.share).performClick();
        Intent[] send = new Intent[1];
        // The share intent arrives after background work, so it is polled for; the one-element
        // array carries it out of the lambda.
        mBand.runUntil(() -> (send[0] = nextStarted()) != null, 5000);
        assertEquals(Intent.ACTION_SEND, send[0].getAction());
        assertEquals("image/png", send[0].getType());
        // The stream URI's path is opened as a local file.
        File png = new File(((Uri) send[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            in.read(head);
        }
        // ISO-8859-1 maps each byte to one char, so the first four bytes must read as the PNG
        // signature's start: 0x89, then PNG.
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
    }

    @Test
    public void secondBackWithinThreeSecondsExits() {
        FlipActivity flip = start();
        // The first press only toasts.
        flip.onBackPressed();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        // After 3.1 s the first press has expired, so this press counts as a first one again and
        // does not exit.
        idle(3100);
        flip.onBackPressed();
        assertFalse(flip.isFinishing());
        // This press comes 2 s after the previous one, within the window, so it exits.
        idle(2000);
        flip.onBackPressed();
        assertTrue(flip.isFinishing());
    }

    @Test
    public void drawerRemindersAreKeptAndOpenTheirScreens() {
        mBand.paired().start();
        mBand.runUntil(() -> BluetoothState.getInstance().getBleState() == 5, 10000);
        FlipActivity flip = start();
        AlarmPreference pref = AlarmPreference.getInstance(mApp);

        // (the alarm clocks' switch: ClockAlarmActivityTest)
        flip.findViewById(R.id.flip_drawer_reminders_shake_anti_lost_switch).performClick();
        // Turning anti-lost on asks for confirmation first.
        clickOk();
        assertTrue(pref.getMyphoneAntiLostState());
        assertEquals(View.VISIBLE, flip.findViewById(R.id.reminder_sync_waiting_area).getVisibility());
        // The sync waiting area stays up until the band's firmware has anti-lost set.
        mBand.runUntil(() -> mBand.firmware.antiLost, 10000);
        assertEquals(flip.getString(R.string.str_sync_suc_notify),
                text(flip.getWindow().getDecorView(), R.id.reminder_sync_waiting_text));
        idle(1100);
        // After 1.1 s more of looper time, the waiting area is gone.
        assertEquals(View.GONE, flip.findViewById(R.id.reminder_sync_waiting_area).getVisibility());

        flip.findViewById(R.id.flip_drawer_reminders_shake_call_reminder_switch).performClick();
        clickOk();
        assertTrue(pref.getCallingAlarmSwitcher());
        // Confirming the call reminder also opens its settings screen.
        assertEquals(CallRemindActivity.class.getName(), nextStarted().getComponent().getClassName());

        flip.findViewById(R.id.flip_drawer_reminders_phone_client_sync_reminder_item).performClick();
        // A tap on the item row toggles its switch and the stored state.
        assertTrue(((Switch) flip.findViewById(R.id.flip_drawer_reminders_phone_client_sync_reminder_switch)).isChecked());
        assertTrue(pref.getSilentSleepState());

        flip.findViewById(R.id.flip_drawer_reminders_phone_client_task_reminders_item).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:05 set on the picker is stored and shown zero-padded as 07:05.
        time.updateTime(7, 5);
        clickOk();
        assertEquals("07:05", text(flip.getWindow().getDecorView(), R.id.flip_drawer_reminders_phone_client_task_time));
        assertEquals(7, pref.getCompletionRateTime().hour);
        Switch task = (Switch) flip.findViewById(R.id.flip_drawer_reminders_phone_client_task_reminders_switch);
        task.performClick();
        // Whatever state the switch ends in, the preference must match it.
        assertEquals(task.isChecked(), pref.getCompletionRateSwitch());
    }

    @Test
    public void withoutABandTheStatusLineAddsOne() {
        FlipActivity flip = start();
        TextView status = (TextView) flip.findViewById(R.id.connect_status_text);
        assertEquals(flip.getString(R.string.str_add_device), status.getText().toString());
        status.performClick();
        assertEquals(AddDeviceGuidActivity_charge.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void statusLineFollowsTheStoredBand() {
        mBand.firmware.batteryLevel = 50;
        // The band is paired but not started, so it is stored without a link, and the line first
        // reads connecting.
        mBand.paired();
        FlipActivity flip = start();
        TextView status = (TextView) flip.findViewById(R.id.connect_status_text);
        assertEquals(flip.getString(R.string.str_bluetooth_connecting), status.getText().toString());
        mBand.start();
        ImageView battery = (ImageView) flip.findViewById(R.id.battery_icon);
        // The battery icon becomes visible once the band has reported its level.
        mBand.runUntil(() -> battery.getVisibility() == View.VISIBLE, 10000);
        assertEquals(flip.getString(R.string.str_bluetooth_connected), status.getText().toString());
        // Level 50 must show the battery_3 drawable.
        assertEquals(R.drawable.battery_3, shadowOf(battery.getDrawable()).getCreatedFromResId());

        // the link is given up: a tap on the line connects again
        mApp.sendBroadcast(new Intent("action.wearable.ble.connect.command").putExtra("extra.wearable.ble.connect.command", 1));
        // After the app's own connect-command broadcast, the test waits for the disconnected text
        // before tapping.
        mBand.runUntil(() -> status.getText().toString().equals(flip.getString(R.string.str_bluetooth_disconnect)), 10000);
        status.performClick();
        mBand.runUntil(() -> status.getText().toString().equals(flip.getString(R.string.str_bluetooth_connected)), 10000);
        assertTrue(mBand.band.isConnected());

        // Bluetooth turned off (the link drops with it): the line says so while no attempt is
        // made, and coming back to the screen asks to turn it on; then the band connects again
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The order of steps: the adapter is disabled, then the link dropped and the looper idled,
        // and only then the off state broadcast, so the drop happens with Bluetooth already off.
        mBand.band.disconnect();
        idle(100);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // 30 s of looper time shows the line stays on the turnoff text, with no reconnect over
        // that span.
        idle(30000);
        assertEquals(flip.getString(R.string.str_bluetooth_turnoff), status.getText().toString());
        // Pausing and resuming makes the screen check Bluetooth again and ask to turn it on;
        // clickOk accepts.
        mFlip.pause().resume();
        clickOk();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        mBand.runUntil(() -> status.getText().toString().equals(flip.getString(R.string.str_bluetooth_connected)), 10000);
    }

    /** Leaving the main screen ends live mode, also for a service the phone starts afterwards. */
    @Test
    @Config(shadows = StickyBroadcasts.class)
    public void aServiceStartedAfterTheMainScreenLeftKeepsTheBandStoring() {
        mBand.paired();
        start();
        // The screen is paused and stopped before the band starts, so the connection happens with
        // no main screen in front.
        mFlip.pause().stop();
        mBand.start();
        // timeSetS above zero shows the band has had its time set after connecting.
        mBand.runUntil(() -> mBand.firmware.timeSetS > 0, 10000);
        // One more round lets the commands queued after that step reach the firmware.
        mBand.runUntil(() -> true, 0);
        // syncMode stays 0, which this test's doc describes as the band storing rather than in
        // live mode.
        assertEquals(0, mBand.firmware.syncMode);
    }

    @Test
    public void modeButtonSwitchesTheBandToSleep() {
        mBand.paired().start();
        mBand.runUntil(() -> BluetoothState.getInstance().getBleState() == 5, 10000);
        FlipActivity flip = start();
        ImageView mode = (ImageView) flip.findViewById(R.id.sport_sleep_mode_status);
        // The tag starts at 0 and must read 1 after the switch.
        assertEquals(0, mode.getTag());
        mode.performClick();
        // The button is disabled and the animation shown while the switch is pending; the button
        // is enabled again once the switch completes.
        assertFalse(mode.isEnabled());
        assertEquals(View.VISIBLE, flip.findViewById(R.id.sleep_mode_ani).getVisibility());
        mBand.runUntil(mode::isEnabled, 10000);
        assertEquals(1, mode.getTag());
        assertEquals(R.drawable.switch_sleep, shadowOf(mode.getDrawable()).getCreatedFromResId());
        // The firmware model's mode must be 1 too.
        assertEquals(1, mBand.firmware.mode);
    }
}
