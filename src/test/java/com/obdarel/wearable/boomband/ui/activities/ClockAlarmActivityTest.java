package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.clock.provider.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClockAlarmActivityTest {

    @Test
    public void addEditAndDeleteAlarmClocks() {
        ReminderActivity reminders = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        reminders.findViewById(R.id.reminder_clock_alarm_setting_area).performClick();
        ClockAlarmActivity activity = Robolectric.buildActivity(ClockAlarmActivity.class,
                shadowOf(reminders).getNextStartedActivity()).setup().get();
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.alarms_list);

        activity.findViewById(R.id.alarm_add_alarm).performClick();
        setTime(7, 30);
        activity.findViewById(R.id.alarm_add_alarm).performClick();
        setTime(22, 0);
        assertEquals(2, list.getChildCount());

        View first = list.getChildAt(0);
        first.findViewById(R.id.digital_clock).performClick();
        setTime(8, 15);
        first = list.getChildAt(0);
        ((LinearLayout) first.findViewById(R.id.repeat_days)).getChildAt(0).performClick();
        first.findViewById(R.id.onoff).performClick();
        list.getChildAt(1).findViewById(R.id.delete).performClick();

        List<Alarm> alarms = Alarm.getAlarms(activity);
        assertEquals(1, alarms.size());
        assertEquals(8, alarms.get(0).hour);
        assertEquals(15, alarms.get(0).minutes);
        assertEquals(1, alarms.get(0).daysOfWeek.getBitSet());
        assertFalse(alarms.get(0).enabled);
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void atMostEightAlarmsAndAPassedOneShotStaysOff() {
        ReminderActivity reminders = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        for (int i = 0; i < 8; i++) {
            // 00:00, once: its time today has always come
            Alarm.addAlarm(reminders, new Alarm());
        }
        reminders.findViewById(R.id.reminder_clock_alarm_setting).performClick();
        ClockAlarmActivity activity = Robolectric.buildActivity(ClockAlarmActivity.class,
                shadowOf(reminders).getNextStartedActivity()).setup().get();

        activity.findViewById(R.id.alarm_add_alarm).performClick();
        assertEquals(activity.getString(R.string.setting_my_clock_max_count), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.alarms_list);
        list.getChildAt(0).findViewById(R.id.onoff).performClick();
        assertEquals(8, Alarm.getAlarms(activity).size());
        assertFalse(Alarm.getAlarms(activity).get(0).enabled);
    }

    private static void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
