/*
 * Follows WearableService from the app's start against the band that BandFixture provides. It
 * covers reconnecting and logging in to a stored band, retrying while that band is out of range,
 * scanning for a new band, reading device information and battery level, low-battery notices, and
 * the alarms the service schedules. Results are read from Robolectric's records: connect statuses
 * in order through statuses, the last intent of an action through last, and notifications and
 * alarms through the shadows of the system services. A battery reading is repeated by dropping the
 * link, after which the service reconnects and reads again.
 */
package com.obdarel.wearable.boomband.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.obdarel.wearable.boomband.BandFixture;
import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.alarm.CompletionRateAlarmTime;
import com.obdarel.wearable.boomband.alarm.NotificationUtil;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.preference.AlarmPreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** WearableService's jobs on the link side, from the app's start against the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class WearableServiceLinkTest {
    private static final String STATUS = "action.wearable.ble.connect.status";
    private static final String BATTERY = "action.wearable.ble.battery.level";
    private static final String LOW_BATTERY = "action.wearable.ble.battery.lowbattery";

    @Rule
    public BandFixture fixture = new BandFixture();

    @Test
    public void reconnectsAndLogsInToStoredBand() {
        fixture.paired().start();
        // The firmware's own loggedIn flag and the last status broadcast must agree with state 5.
        fixture.runUntil(() -> BluetoothState.getInstance().getBleState() == 5, 10000);
        assertTrue(fixture.band.isConnected());
        assertTrue(fixture.firmware.loggedIn);
        assertEquals(5, last(STATUS).getIntExtra("extra.wearable.ble.connect.status", -1));
    }

    @Test
    public void storedBandOutOfRangeIsTriedAgainUntilItIsBack() {
        fixture.band.remove();
        fixture.paired().start();
        // the connects go unanswered: each times out and waits to be retried
        fixture.runUntil(() -> Collections.frequency(statuses(), 1) >= 2, 10000);
        fixture.band.install();
        // Once the band is installed again, a later retry reaches it and logs in.
        fixture.runUntil(() -> BluetoothState.getInstance().getBleState() == 5, 10000);
        assertTrue(fixture.firmware.loggedIn);
    }

    @Test
    public void scanFindsNewBandThatAsksForBind() {
        fixture.start();
        fixture.app.sendBroadcast(new Intent("action.wearable.ble.connect.command")
                .putExtra("extra.wearable.ble.connect.command", 0));
        fixture.runUntil(() -> statuses().contains(4), 10000);
        Intent needBind = last(STATUS);
        // The need-bind status carries the found band's address and name. The band stays connected
        // but not logged in.
        assertEquals(BandFixture.ADDRESS, needBind.getStringExtra("extra.wearable.ble.need.bind.device.address"));
        assertEquals(BandFixture.NAME, needBind.getStringExtra("extra.wearable.ble.need.bind.device.name"));
        assertTrue(fixture.band.isConnected());
        assertFalse(fixture.firmware.loggedIn);
    }

    @Test
    public void scanWithoutBandInRangeGivesUpAfterItsRetry() {
        fixture.band.remove();
        fixture.start();
        fixture.app.sendBroadcast(new Intent("action.wearable.ble.connect.command")
                .putExtra("extra.wearable.ble.connect.command", 0));
        fixture.runUntil(() -> statuses().contains(0), 10000);
        // The list holds every status broadcast in order, so this fixes the whole sequence before
        // the 0: exactly two 2s.
        assertEquals(Arrays.asList(2, 2, 0), statuses());
    }

    @Test
    public void readsDeviceInformationAndBatteryLevel() {
        // Set before start, so the revision the service reads is this one and not the fixture's
        // default.
        fixture.band.softwareRevision = "2.1.7";
        fixture.firmware.batteryLevel = 64;
        fixture.paired().start();
        fixture.runUntil(() -> last("action.wearable.ble.device.information") != null, 20000);
        Intent info = last("action.wearable.ble.device.information");
        assertEquals(fixture.band.manufacturer, info.getStringExtra("extra.wearable.ble.device.information.manufacture.name"));
        assertEquals(fixture.band.modelNumber, info.getStringExtra("extra.wearable.ble.device.information.model.number"));
        assertEquals(fixture.band.hardwareRevision, info.getStringExtra("extra.wearable.ble.device.information.hardware.revision"));
        assertEquals("2.1.7", info.getStringExtra("extra.wearable.ble.device.information.software.revision"));
        // Exactly one battery broadcast carries 64, and no low-battery notice is posted because 64
        // is above both thresholds.
        assertEquals(Collections.singletonList(64), extras(BATTERY, "extra.wearable.ble.battery.level"));
        assertEquals(64, BluetoothState.getInstance().getBatteryLevel());
        assertNull(lowBatteryText());
    }

    @Test
    public void lowBatteryIsNotifiedBelow20AndBelow10() {
        fixture.firmware.batteryLevel = 15;
        fixture.paired().start();
        fixture.runUntil(() -> lowBatteryText() != null, 10000);
        // At 15 the notice names the 20% threshold; after a fresh read at 5 it names 10%.
        assertEquals(lowBatteryText(20), lowBatteryText());
        fixture.firmware.batteryLevel = 5;
        readBatteryAgain();
        assertEquals(lowBatteryText(10), lowBatteryText());
        // the app is in front, so the main screen is told too
        assertEquals(Arrays.asList(20, 10), extras(LOW_BATTERY, "extra.wearable.ble.battery.lowbattery_level"));
    }

    @Test
    public void batteryBelow10StaysAtThe10Alarm() {
        fixture.firmware.batteryLevel = 5;
        fixture.paired().start();
        fixture.runUntil(() -> lowBatteryText() != null, 10000);
        readBatteryAgain();
        // Starting at 5, the first read already gives the 10% notice. Reading 5 again leaves the
        // text unchanged and adds no second low-battery broadcast, so the list holds a single 10.
        assertEquals(lowBatteryText(10), lowBatteryText());
        assertEquals(Collections.singletonList(10), extras(LOW_BATTERY, "extra.wearable.ble.battery.lowbattery_level"));
    }

    @Test
    public void keepAliveAlarmStartsTheService() {
        fixture.start();
        ShadowAlarmManager.ScheduledAlarm keepAlive = alarm(true);
        // The keep-alive alarm is the one whose PendingIntent starts a service. It must repeat,
        // and firing it must start WearableService.
        assertTrue(keepAlive.interval > 0);
        alarms().fireAlarm(keepAlive);
        assertEquals(WearableService.class.getName(),
                shadowOf(fixture.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void completionRateReminderShowsDialogInFrontAndNotificationBehind() {
        AlarmPreference preference = AlarmPreference.getInstance(fixture.app);
        preference.saveCompletionRateSwitch(true);
        CompletionRateAlarmTime time = new CompletionRateAlarmTime();
        time.hour = 21;
        time.minute = 30;
        preference.saveCompletionRateTime(time);
        fixture.start();
        ShadowAlarmManager.ScheduledAlarm daily = alarm(false);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        // The broadcast alarm must fall at the saved 21:30 and repeat every day.
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);

        alarms().fireAlarm(daily);
        fixture.runUntil(() -> ShadowDialog.getLatestDialog() != null, 1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView percent = ShadowDialog.getLatestDialog().findViewById(R.id.setting_my_warn_dialog_percent);
        // With no steps recorded, the dialog shows a completion rate of 0%.
        assertEquals("0%", percent.getText().toString());

        ActivityManager.RunningAppProcessInfo behind =
                new ActivityManager.RunningAppProcessInfo(fixture.app.getPackageName(), 1, null);
        // A process at service importance places the app behind, so the same alarm must now post a
        // notification instead of showing a dialog.
        behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) fixture.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(behind));
        alarms().fireAlarm(alarm(false));
        fixture.runUntil(() -> notification(NotificationUtil.NOTIFICATION_ID_COMPLETION_RATE) != null, 1000);
        assertEquals(fixture.app.getString(R.string.setting_my_warn_noti_title),
                notification(NotificationUtil.NOTIFICATION_ID_COMPLETION_RATE).extras
                        .getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** The link drops; the service reconnects, logs in and reads the battery once more. */
    private void readBatteryAgain() {
        int reads = extras(BATTERY, "extra.wearable.ble.battery.level").size();
        fixture.band.disconnect();
        // The wait ends only on a broadcast count above the one taken before the disconnect, so an
        // earlier reading cannot satisfy it.
        fixture.runUntil(() -> extras(BATTERY, "extra.wearable.ble.battery.level").size() > reads, 20000);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) fixture.app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm that starts a service, or the one that sends a broadcast. */
    private ShadowAlarmManager.ScheduledAlarm alarm(boolean service) {
        // Returns the first scheduled alarm whose PendingIntent kind matches, or null when none
        // does.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isServiceIntent() == service) {
                return alarm;
            }
        }
        return null;
    }

    private String lowBatteryText(int level) {
        // Must match the service's notification text word for word.
        return "The band's battery is below " + level + "%. Please charge it.";
    }

    private String lowBatteryText() {
        Notification notification = notification(WearableService.NOTIFICATION_ID);
        // Null when no notification with WearableService.NOTIFICATION_ID has been posted.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private List<Integer> statuses() {
        return extras(STATUS, "extra.wearable.ble.connect.status");
    }

    private Intent last(String action) {
        Intent found = null;
        // Walks every recorded broadcast forward and keeps the last match, so it returns the
        // newest intent with the action, or null.
        for (Intent intent : shadowOf(fixture.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private List<Integer> extras(String action, String key) {
        List<Integer> values = new ArrayList<Integer>();
        for (Intent intent : shadowOf(fixture.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // An intent without the key adds -1, so it still counts as one broadcast.
                values.add(intent.getIntExtra(key, -1));
            }
        }
        return values;
    }
}
