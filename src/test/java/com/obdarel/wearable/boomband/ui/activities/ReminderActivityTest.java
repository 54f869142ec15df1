package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.sync.SettingsSyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {

    @Test
    public void eachReminderTurnsOnAndOff() {
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        AlarmPreference pref = AlarmPreference.getInstance(activity);

        Switch antiLost = (Switch) activity.findViewById(R.id.reminder_anti_lost_switch);
        antiLost.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pref.getMyphoneAntiLostState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reminder_sync_waiting_area).getVisibility());
        antiLost.performClick();
        assertFalse(pref.getMyphoneAntiLostState());

        activity.findViewById(R.id.reminder_incoming_call_switch).performClick();
        assertTrue(pref.getCallingAlarmSwitcher());
        activity.findViewById(R.id.reminder_client_sync_sleep_area).performClick();
        assertTrue(pref.getSilentSleepState());
        activity.findViewById(R.id.reminder_client_task_remind_switch).performClick();
        assertFalse(pref.getCompletionRateSwitch());
    }

    @Test
    public void cancellingTheAntiLostExplanationLeavesItOff() {
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        Switch antiLost = (Switch) activity.findViewById(R.id.reminder_anti_lost_switch);
        antiLost.performClick();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(antiLost.isChecked());
        assertFalse(AlarmPreference.getInstance(activity).getMyphoneAntiLostState());
        assertTrue(SettingsSyncManager.getInstance(activity).getIsSyncCompleted());
    }

    @Test
    public void choosingTheTaskTimeSavesIt() {
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        activity.findViewById(R.id.reminder_client_task_remind_area).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07:05", ((TextView) activity.findViewById(R.id.reminder_client_task_remind_time)).getText().toString());
        assertEquals(7, AlarmPreference.getInstance(activity).getCompletionRateTime().hour);
    }
}
