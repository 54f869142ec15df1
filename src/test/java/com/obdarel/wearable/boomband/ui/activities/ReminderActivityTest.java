/*
 * Exercises the reminders screen and checks that each switch writes AlarmPreference, and that the
 * anti-lost switch also reaches the fixture's firmware. openReminders builds SettingActivity,
 * clicks its reminder row, and builds ReminderActivity from the intent that click started, so the
 * screen opens the way the app opens it. The BandFixture rule supplies the band side. Tests that
 * use it call start, and paired where a connection is needed, before they open the screen. The
 * time test then reads the scheduled alarms to confirm that the daily task alarm moved.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.boomband.BandFixture;
import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.services.CheckUpdateService;
import com.obdarel.wearable.boomband.sync.SettingsSyncManager;
import com.obdarel.wearable.boomband.util.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import standin.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {

    @Rule
    public BandFixture fixture = new BandFixture();

    /** Settings → Reminders, as the app opens it. */
    static ReminderActivity openReminders() {
        // Must come before SettingActivity is built. SettingActivityTest keeps the same order in
        // its @Before.
        ServiceHost.bind(CheckUpdateService.class);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_warn_layout).performClick();
        // Passing the recorded intent keeps whatever extras the settings screen put on it.
        return Robolectric.buildActivity(ReminderActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    @Test
    public void eachReminderTurnsOnAndOff() {
        fixture.paired().start();
        // Waits, within the 10000 limit, for the connection state to read 5 before the screen
        // opens, so the anti-lost switch has a connected band to sync with.
        fixture.runUntil(() -> BluetoothState.getInstance().getBleState() == 5, 10000);
        ReminderActivity activity = openReminders();
        AlarmPreference pref = AlarmPreference.getInstance(activity);
        View syncArea = activity.findViewById(R.id.reminder_sync_waiting_area);

        // Anti-lost: explained once, then sent to the band; the sync line shows until the band has it.
        Switch antiLost = (Switch) activity.findViewById(R.id.reminder_anti_lost_switch);
        // The first turn-on shows an explanation dialog, and nothing is sent until its positive
        // button is pressed.
        antiLost.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checked straight after confirming, while the send to the band is still pending.
        assertEquals(View.VISIBLE, syncArea.getVisibility());
        // Both conditions must hold together: the firmware flag is set and the waiting area is
        // hidden again.
        fixture.runUntil(() -> fixture.firmware.antiLost && syncArea.getVisibility() == View.GONE, 5000);
        assertTrue(pref.getMyphoneAntiLostState());
        // The waiting text keeps the success string after its area is hidden.
        assertEquals(activity.getString(R.string.str_sync_suc_notify),
                ((TextView) activity.findViewById(R.id.reminder_sync_waiting_text)).getText().toString());
        // Turning it off shows no dialog, so the test goes straight to waiting for the firmware
        // flag to clear.
        antiLost.performClick();
        fixture.runUntil(() -> !fixture.firmware.antiLost, 5000);
        assertFalse(pref.getMyphoneAntiLostState());

        // The remaining toggles only touch preferences, so each is asserted synchronously right
        // after its click.
        activity.findViewById(R.id.reminder_incoming_call_switch).performClick();
        assertTrue(pref.getCallingAlarmSwitcher());
        activity.findViewById(R.id.reminder_incoming_call_switch).performClick();
        assertFalse(pref.getCallingAlarmSwitcher());
        // Silent sleep is turned on through its row area and off through the switch itself, which
        // covers both click targets.
        activity.findViewById(R.id.reminder_client_sync_sleep_area).performClick();
        assertTrue(pref.getSilentSleepState());
        activity.findViewById(R.id.reminder_client_sync_sleep_switch).performClick();
        assertFalse(pref.getSilentSleepState());
        // The task reminder starts on, so the first click turns it off.
        activity.findViewById(R.id.reminder_client_task_remind_switch).performClick();
        assertFalse(pref.getCompletionRateSwitch());
        activity.findViewById(R.id.reminder_client_task_remind_switch).performClick();
        assertTrue(pref.getCompletionRateSwitch());
    }

    @Test
    public void cancellingTheAntiLostExplanationLeavesItOff() {
        // No fixture.start here, so no band is involved.
        ReminderActivity activity = openReminders();
        Switch antiLost = (Switch) activity.findViewById(R.id.reminder_anti_lost_switch);
        antiLost.performClick();
        // Cancels the dialog instead of pressing a button, as a back press or an outside touch
        // would.
        ShadowDialog.getLatestDialog().cancel();
        // Runs the cancel handling posted to the main looper before the switch state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(antiLost.isChecked());
        assertFalse(AlarmPreference.getInstance(activity).getMyphoneAntiLostState());
        // Nothing was sent, so the sync manager still reports that syncing is complete.
        assertTrue(SettingsSyncManager.getInstance(activity).getIsSyncCompleted());
    }

    @Test
    public void choosingTheTaskTimeMovesTheDailyAlarm() {
        // The app's start sets the daily alarm at the stored time.
        fixture.start();
        ReminderActivity activity = openReminders();
        activity.findViewById(R.id.reminder_client_task_remind_area).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets hour 7 and minute 5, which the row shows zero-padded as 07:05.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07:05", ((TextView) activity.findViewById(R.id.reminder_client_task_remind_time)).getText().toString());

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Calendar at = Calendar.getInstance();
        int found = 0;
        // Counts the scheduled alarms whose PendingIntent carries the finish-rate action. Exactly
        // one match means the earlier alarm was replaced, not added to.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (Constants.ACTION_WARN_FINISH_RATE_INTENT.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // Keeps the trigger time of the matching alarm for the hour and minute checks.
                at.setTimeInMillis(alarm.triggerAtTime);
                found++;
            }
        }
        assertEquals(1, found);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
    }
}
