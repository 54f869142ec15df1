/*
 * Checks the alarm clock screen end to end. Alarms added, edited, deleted and switched off in the
 * activity must reach the band's firmware model held by BandFixture, the list is capped at eight,
 * and a one-shot alarm whose time has passed stays off. BandFixture's runUntil polls a condition
 * against a timeout while the band side keeps running. setTime answers the latest time picker, and
 * clock reads one firmware clock under the firmware's lock, so the polls see a consistent list.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obdarel.wearable.boomband.BandFixture;
import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.clock.provider.Alarm;
import com.obdarel.wearable.boomband.services.CheckUpdateService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class ClockAlarmActivityTest {

    /**
     * As a rule, the fixture gives each test a fresh application, band and firmware model.
     */
    @Rule
    public BandFixture fixture = new BandFixture();

    @Test
    public void addEditAndDeleteAlarmClocksReachTheBand() {
        fixture.paired().start();
        // Waits for BLE state 5, the state these tests all reach before acting on a connected
        // band.
        fixture.runUntil(() -> BluetoothState.getInstance().getBleState() == 5, 10000);
        // The main screen's drawer: switching the alarm clocks on opens their list.
        ServiceHost.bind(CheckUpdateService.class);
        // The screen is built from the intent the drawer switch started, so it receives whatever
        // extras the drawer adds.
        FlipActivity main = Robolectric.buildActivity(FlipActivity.class).setup().get();
        main.findViewById(R.id.flip_drawer_reminders_shake_alarm_switch).performClick();
        ClockAlarmActivity activity = Robolectric.buildActivity(ClockAlarmActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.alarms_list);

        // Each add opens a time picker that setTime answers; the second add comes only after the
        // first dialog is closed.
        activity.findViewById(R.id.alarm_add_alarm).performClick();
        setTime(7, 30);
        activity.findViewById(R.id.alarm_add_alarm).performClick();
        setTime(22, 0);
        assertEquals(2, list.getChildCount());
        // The list grows at once, but the firmware receives the clocks asynchronously, hence the
        // poll for two.
        fixture.runUntil(() -> fixture.firmware.clocks.size() == 2, 5000);

        View first = list.getChildAt(0);
        first.findViewById(R.id.digital_clock).performClick();
        setTime(8, 15);
        // The row is looked up again after the edit, so the repeat-day click goes to the row now
        // in the list.
        first = list.getChildAt(0);
        ((LinearLayout) first.findViewById(R.id.repeat_days)).getChildAt(0).performClick();
        // Expected 8 and 15 from setTime, and 1 as the repeat value after the first day toggle was
        // tapped.
        fixture.runUntil(() -> Arrays.equals(clock(0), new int[] { 8, 15, 1 }), 5000);
        // the delete button shows its whole word
        View delete = list.getChildAt(1).findViewById(R.id.delete);
        assertTrue(((ImageButton) delete).getDrawable().getIntrinsicWidth() <= delete.getLayoutParams().width);
        // Deleting the 22:00 row leaves one clock on the band; switching the remaining one off
        // must empty the band's list too.
        delete.performClick();
        fixture.runUntil(() -> fixture.firmware.clocks.size() == 1, 5000);
        first.findViewById(R.id.onoff).performClick();
        fixture.runUntil(() -> fixture.firmware.clocks.isEmpty(), 5000);

        // The switched-off alarm stays stored in the app, disabled, and keeps its row.
        assertEquals(1, list.getChildCount());
        assertEquals(1, Alarm.getAlarms(activity).size());
        assertFalse(Alarm.getAlarms(activity).get(0).enabled);
    }

    @Test
    public void atMostEightAlarmsAndAPassedOneShotStaysOff() {
        // The reminder screen from ReminderActivityTest's helper is the path into the alarm screen
        // for this test.
        ReminderActivity reminders = ReminderActivityTest.openReminders();
        // Eight alarms are stored directly, filling the list to its cap before the screen opens.
        for (int i = 0; i < 8; i++) {
            // 00:00, once: its time today has always come
            Alarm.addAlarm(reminders, new Alarm());
        }
        reminders.findViewById(R.id.reminder_clock_alarm_setting).performClick();
        ClockAlarmActivity activity = Robolectric.buildActivity(ClockAlarmActivity.class,
                shadowOf(reminders).getNextStartedActivity()).setup().get();

        // A ninth add must only toast the limit message and open no time picker.
        activity.findViewById(R.id.alarm_add_alarm).performClick();
        assertEquals(activity.getString(R.string.setting_my_clock_max_count), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.alarms_list);
        // Turning on a one-shot alarm whose time has passed leaves it disabled, and the count
        // stays at eight.
        list.getChildAt(0).findViewById(R.id.onoff).performClick();
        assertEquals(8, Alarm.getAlarms(activity).size());
        assertFalse(Alarm.getAlarms(activity).get(0).enabled);
    }

    /** Hour, minute and repeat days of the band's i-th alarm clock. */
    private int[] clock(int i) {
        // Reading under the firmware's lock keeps the size check and the get on the same list
        // contents.
        synchronized (fixture.firmware) {
            // Until the i-th clock arrives, a zero array of seven is used, so a poll keeps waiting
            // instead of throwing IndexOutOfBoundsException.
            int[] c = fixture.firmware.clocks.size() > i ? fixture.firmware.clocks.get(i) : new int[7];
            return new int[] { c[4], c[5], c[6] };
        }
    }

    private static void setTime(int hour, int minute) {
        // The latest dialog must be the picker the click just opened; any other dialog fails the
        // cast.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the OK click before the caller inspects the list.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
