/*
 * Runs WearableService's protocol jobs end to end against the band that BandFixture provides:
 * binding, login setup, live and stored data uploads, sleep-mode handling, call alerts, settings
 * made while the band is away, and the double-click unlock. Each test acts through the same
 * channels the app uses: broadcasts to the service, calls on the fixture's firmware, and the
 * BlueTooth and SleepBlueTooth entry points. It then waits with fixture.runUntil for a broadcast,
 * a database row or a firmware field to change. Broadcasts are read back from Robolectric's record
 * of everything the app has sent, and rows are read through the content resolver.
 */
package com.obdarel.wearable.boomband.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obdarel.wearable.boomband.BandFixture;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.ble.model.SleepBlueTooth;
import com.obdarel.wearable.boomband.ble.stack.BlueTooth;
import com.obdarel.wearable.boomband.database.SleepDao;
import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.provider.WearableContract;
import com.obdarel.wearable.boomband.sleep.SleepDuration;
import com.obdarel.wearable.boomband.sync.SettingsSyncManager;
import com.obdarel.wearable.boomband.tracker.Tracker;
import com.obdarel.wearable.boomband.util.Constants;
import com.obdarel.wearable.boomband.util.TimeUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.List;

/** The protocol side's jobs of WearableService, against the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolJobsTest {
    @Rule
    public BandFixture fixture = new BandFixture();

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(fixture.app).getBroadcastIntents();
        // Walks the recorded broadcasts from the newest back, so the latest intent with the action
        // wins; null means none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private int rows(Uri uri) {
        // try-with-resources closes the cursor once its rows are counted.
        try (Cursor c = fixture.app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private void send(String action) {
        fixture.app.sendBroadcast(new Intent(action));
    }

    /** The stored band is back in range and this phone's user is logged in on it. */
    private void loggedIn() {
        fixture.paired().start();
        // Waits for BluetoothState to reach 5, the value that reconnectsAndLogsInToStoredBand
        // checks together with the firmware's login flag.
        fixture.runUntil(() -> BluetoothState.getInstance().getBleState() == 5, 5000);
    }

    @Test
    public void anUnknownIdAsksForBindAndTheDoubleClickBindsAndSendsProfileAndPlan() {
        fixture.start();
        fixture.app.sendBroadcast(new Intent("action.wearable.ble.connect.command")
                .putExtra("extra.wearable.ble.connect.command", 0));
        // The login result is waited for first, so the status checked is the one sent after the
        // band answered the login.
        fixture.runUntil(() -> lastBroadcast("action.wearable.ble.login.result") != null, 5000);
        assertEquals(4, lastBroadcast("action.wearable.ble.connect.status")
                .getIntExtra("extra.wearable.ble.connect.status", -1));
        fixture.app.sendBroadcast(new Intent("action.wearable.ble.connect.command")
                .putExtra("extra.wearable.ble.connect.command", 3));
        // The band has taken the bind request but holds its answer until it is double-clicked, so
        // no bind result may have been broadcast yet.
        fixture.runUntil(() -> fixture.firmware.bindingUserId != null, 2000);
        assertNull(lastBroadcast("action.wearable.ble.bind.result"));
        fixture.firmware.doubleClick();
        fixture.runUntil(() -> lastBroadcast("action.wearable.ble.bind.result") != null, 2000);
        assertEquals(0, lastBroadcast("action.wearable.ble.bind.result")
                .getIntExtra("extra.wearable.ble.bind.result", -1));
        // After binding, the band's user must be the tracker's name, and the band's address must
        // be stored as the tracker's.
        assertEquals(Tracker.getName(), fixture.firmware.boundUserId);
        assertEquals(BandFixture.ADDRESS, Tracker.getTrackerAddress(fixture.app));
        // The target and the birth year reach the band after the bind result, so this waits for
        // them instead of asserting at once.
        fixture.runUntil(() -> fixture.firmware.targetSteps == 10000 && fixture.firmware.birthYear == 1985, 2000);
    }

    /** Another app's connect command for the band is not taken; the app's own is. */
    @Test
    public void onlyTheAppsOwnConnectCommandConnects() throws Exception {
        fixture.start();
        // Installing the package lets createPackageContext return a context that sends as another
        // app.
        shadowOf(fixture.app.getPackageManager()).installPackage(other());
        Intent connect = new Intent("action.wearable.ble.connect.command")
                .putExtra("extra.wearable.ble.connect.command", 2)
                .putExtra("extra.wearable.ble.connect.command.device.address", BandFixture.ADDRESS);
        fixture.app.createPackageContext(other().packageName, 0).sendBroadcast(connect);
        long twoSeconds = System.currentTimeMillis() + 2000;
        // The wait ends either on a connection or after about two seconds of wall time, so the
        // next assertion sees whether the foreign command connected within that window.
        fixture.runUntil(() -> fixture.band.isConnected() || System.currentTimeMillis() > twoSeconds, 3000);
        assertFalse(fixture.band.isConnected());
        // The same intent, sent by the app itself, must connect.
        fixture.app.sendBroadcast(connect);
        fixture.runUntil(fixture.band::isConnected, 5000);
    }

    private static PackageInfo other() {
        // The package name is the only value given, and the ApplicationInfo repeats it.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        return info;
    }

    @Test
    public void loginSetsTheTimeAndTheSyncModeFollowsTheMainScreen() {
        loggedIn();
        fixture.runUntil(() -> fixture.firmware.timeSetS > 0, 2000);
        // The band's clock must be set to the phone's time in seconds, within a margin of 5
        // seconds.
        assertEquals(System.currentTimeMillis() / 1000, fixture.firmware.timeSetS, 5);
        // Sync mode starts at 0, goes to 1 on the foreground broadcast and returns to 0 on the
        // background one.
        assertEquals(0, fixture.firmware.syncMode);
        send("com.obdarel.wearable.boomband.ACTION_GET_DATA_FOREGROUND");
        fixture.runUntil(() -> fixture.firmware.syncMode == 1, 2000);
        send("com.obdarel.wearable.boomband.ACTION_GET_DATA_BACKGROUND");
        fixture.runUntil(() -> fixture.firmware.syncMode == 0, 2000);
    }

    @Test
    public void liveSportRecordsLandInTheDatabaseAndUpdateTheMainScreen() {
        loggedIn();
        send("com.obdarel.wearable.boomband.ACTION_GET_DATA_FOREGROUND");
        fixture.runUntil(() -> fixture.firmware.syncMode == 1, 2000);
        // A record from ten minutes ago, added while the band is in sync mode 1, must reach the
        // phone without any data request.
        fixture.firmware.addSport(System.currentTimeMillis() / 1000 - 600, 300, 12.5f, 220);
        fixture.runUntil(() -> lastBroadcast("com.obdarel.wearable.boomband.BRACELET_DATA_COLLECT") != null, 3000);
        assertEquals(1, rows(WearableContract.SportDetailColumns.CONTENT_URI));
        // sum_steps carries the 300 steps of this single record.
        assertEquals(300, lastBroadcast("com.obdarel.wearable.boomband.BRACELET_DATA_COLLECT")
                .getIntExtra("sum_steps", -1));
    }

    @Test
    public void anotherAppsDataRequestBringsTheStoredSleepIntoTheDatabase() {
        loggedIn();
        // Waiting for the clock to be set lets login's own setup finish before the band is given
        // data.
        fixture.runUntil(() -> fixture.firmware.timeSetS > 0, 2000);
        long start = System.currentTimeMillis() / 1000 - 8 * 3600;
        // Three segments of 20, 240 and 200 minutes must become three sleep detail rows, after
        // which the band holds no records.
        fixture.firmware.addSleep(start, new int[] { 20, 240, 200 }, new int[] { 1, 2, 1 });
        send("com.obdarel.wearable.boomband.BRACELET_REQUEST_DATA");
        fixture.runUntil(() -> rows(WearableContract.SleepDetailColumns.CONTENT_URI) == 3, 3000);
        assertEquals(0, fixture.firmware.heldRecords());
    }

    /**
     * A night from 18:00 to 07:30 (deep asleep from 18:30) uploaded with its mode switches: clamped
     * to 19:30-07:30, it starts in the deep sleep carried over from before.
     */
    @Test
    public void aNightClampedTo12HoursKeepsTheSleepStateCarriedOver() {
        fixture.start();
        long startS = TimeUtil.getDayStartTimestamp(1) / 1000 + 18 * 3600;
        // A night from 18:00 to 07:30 lasts 13.5 hours, so endS = startS + 13 * 3600 + 1800.
        long endS = startS + 13 * 3600 + 1800;
        // Each mode record is a big-endian int of seconds followed by a mode byte. The sleep
        // record is a start time followed by two pairs of a minute count and a state: 30 minutes
        // in state 0, then 780 in state 2, which ends exactly at endS.
        SleepBlueTooth.addModeRecord(ByteBuffer.allocate(5).putInt((int) startS).put((byte) 1).array());
        SleepBlueTooth.addSleepRecord(ByteBuffer.allocate(10).putInt((int) startS)
                .putShort((short) 30).put((byte) 0).putShort((short) 780).put((byte) 2).array());
        SleepBlueTooth.addModeRecord(ByteBuffer.allocate(5).putInt((int) endS).put((byte) 0).array());
        SleepBlueTooth.uploadEnd(new Handler(Looper.getMainLooper()));
        ContentResolver cr = fixture.app.getContentResolver();
        fixture.runUntil(() -> SleepDao.selectSleepDuration(cr, 0, Long.MAX_VALUE).size() == 1, 3000);
        SleepDuration night = SleepDao.selectSleepDuration(cr, 0, Long.MAX_VALUE).get(0);
        // Clamped to 12 hours, the night starts at endS - 12 * 3600, which is 19:30. That time
        // lies inside the 780-minute state-2 segment that began at 18:30, so getFixed must be 2.
        assertEquals(endS - 12 * 3600, night.getStartTime());
        assertEquals(2, night.getFixed());
    }

    @Test
    public void theHourlyRequestBringsTheStoredSportIntoTheDatabase() {
        loggedIn();
        // Two records from the last minute, held on the band, must become two sport detail rows
        // once the timer's task has run.
        fixture.firmware.addSport(System.currentTimeMillis() / 1000 - 60, 50, 2f, 35);
        fixture.firmware.addSport(System.currentTimeMillis() / 1000 - 30, 40, 1.5f, 28);
        // what the service's hourly timer runs
        fixture.service.new RequestDataTimeTask().run();
        fixture.runUntil(() -> rows(WearableContract.SportDetailColumns.CONTENT_URI) == 2, 3000);
    }

    @Test
    public void sleepModeOnTheBandOpensASleepAndSilencesThePhoneUntilTheAppSwitchesBack() {
        // The silent-sleep option is turned on and the ringer is set to normal first, so the
        // silencing and the later restoring can be told apart.
        AlarmPreference.getInstance(fixture.app).setSilentSleepState(true);
        AudioManager audio = (AudioManager) fixture.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        loggedIn();
        fixture.firmware.pressModeButton();
        // Pressing the band's mode button must silence the phone and open one sleep duration row,
        // with the device mode stored as 1.
        fixture.runUntil(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT, 6000);
        assertEquals(1, rows(WearableContract.SleepDurationColumns.CONTENT_URI));
        assertEquals(1, AlarmPreference.getInstance(fixture.app).getDeviceMode());
        // sleep mode comes again (an upload) while the phone is silenced
        modeSetting(1);
        // sleepStates counts every sleep-state broadcast since the test began, so the totals of 2
        // and then 4 include the earlier changes.
        fixture.runUntil(() -> sleepStates() == 2, 6000);
        // the main screen's mode button
        BlueTooth.getInstance().addAction(() -> BlueTooth.getInstance().setSwitchMode(null));
        // Switching back from the app must restore the ringer to normal and store device mode 0.
        fixture.runUntil(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL, 6000);
        assertEquals(0, AlarmPreference.getInstance(fixture.app).getDeviceMode());
        // the user then sets the ringer; sport mode coming again leaves it as set
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        modeSetting(0);
        fixture.runUntil(() -> sleepStates() == 4, 6000);
        // Sport mode arriving again must leave alone a ringer mode the user has set since, so
        // vibrate stays.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    /** A mode switch of now, as the band uploads it. */
    private static void modeSetting(int mode) {
        // Five bytes: the current time in seconds as a big-endian int, then the mode byte.
        SleepBlueTooth.addModeRecord(ByteBuffer.allocate(5)
                .putInt((int) (System.currentTimeMillis() / 1000)).put((byte) mode).array());
        SleepBlueTooth.uploadEnd(new Handler(Looper.getMainLooper()));
    }

    /** How many sleep-state changes the phone has broadcast. */
    private long sleepStates() {
        // Counts over every broadcast recorded so far, not only the new ones.
        return shadowOf(fixture.app).getBroadcastIntents().stream()
                .filter(i -> Constants.ACTION_TRANSACTION_SLEEPSTATE_INTENT.equals(i.getAction())).count();
    }

    @Test
    public void callsVibrateTheBandThroughTheCall() {
        loggedIn();
        fixture.runUntil(() -> fixture.firmware.timeSetS > 0, 2000);
        AlarmPreference pref = AlarmPreference.getInstance(fixture.app);
        pref.setCallingAlarmSwitcher(true);
        TelephonyManager tm = (TelephonyManager) fixture.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each phone call state is passed on to the band: ringing, off the hook and idle must show
        // as callState 1, 2 and 3 in turn.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        fixture.runUntil(() -> fixture.firmware.callState == 1, 2000);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        fixture.runUntil(() -> fixture.firmware.callState == 2, 2000);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        fixture.runUntil(() -> fixture.firmware.callState == 3, 2000);
    }

    @Test
    public void aSettingMadeWhileTheBandIsAwayIsSentWhenItReturns() {
        loggedIn();
        fixture.band.remove();
        // Removing the band drops the link, so the state must leave 5 before the setting is
        // changed.
        fixture.runUntil(() -> BluetoothState.getInstance().getBleState() != 5, 2000);
        SettingsSyncManager sync = SettingsSyncManager.getInstance(fixture.app);
        sync.updatePhoneLossSetting(true);
        fixture.runUntil(() -> true, 0);
        // With no band to send to, the sync must still be pending.
        assertFalse(sync.getIsSyncCompleted());
        fixture.band.install();
        // Once the band is back, the pending setting is sent without being made again, and the
        // firmware's anti-lost flag must end up on.
        fixture.runUntil(sync::getIsSyncCompleted, 20000);
        assertTrue(fixture.firmware.antiLost);
    }

    @Test
    public void aDoubleClickOnTheBandUnlocksTheScreenWhenThatIsOn() {
        loggedIn();
        fixture.firmware.doubleClick();
        fixture.runUntil(() -> true, 0);
        // With unlock off, a double click must send no unlock broadcast; the same click after
        // turning the option on must send one.
        assertNull(lastBroadcast("com.obdarel.wearable.ACTION_UNLOCK_SCREEN"));
        AlarmPreference.getInstance(fixture.app).setEnableUnlockScreen(true);
        fixture.firmware.doubleClick();
        fixture.runUntil(() -> lastBroadcast("com.obdarel.wearable.ACTION_UNLOCK_SCREEN") != null, 2000);
    }
}
