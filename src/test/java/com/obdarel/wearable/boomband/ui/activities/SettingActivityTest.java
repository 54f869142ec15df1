/*
 * Checks that the settings profile rows write ProfilePreference, broadcast the profile change, and
 * show the stored values again in a newly created SettingActivity. It also checks that the
 * reminder row starts ReminderActivity and that the unlock row toggles AlarmPreference. The update
 * service is bound before every test, ahead of any SettingActivity being created. The helpers
 * click a row, take the newest dialog, type into its picker field and press OK, then idle the main
 * looper so the OK handler's posted work finishes before anything is asserted.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.preference.ProfilePreference;
import com.obdarel.wearable.boomband.profile.Gender;
import com.obdarel.wearable.boomband.services.CheckUpdateService;
import com.obdarel.wearable.boomband.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServiceHost;

/** Settings: the profile fields are edited, kept and shown again; the reminder and unlock rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** The system's part: binding the screen to the update service. */
    @Before
    public void serveTheUpdateService() {
        ServiceHost.bind(CheckUpdateService.class);
    }

    private static void clickOk(AlertDialog dialog) {
        // Idling after the click lets posted work from the OK handler run before the caller reads
        // preferences or views.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the picker's own field, as the OK handler reads it. */
    private static void pick(SettingActivity activity, int row, String typed) {
        activity.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on the row opening an AlertDialog. getLatestAlertDialog returns the newest one
        // shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.np__numberpicker_input)).setText(typed);
        clickOk(dialog);
    }

    private static String text(SettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void eachProfileFieldIsKeptAndShownAgain() {
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        // the back arrow shows its whole word
        ImageButton back = (ImageButton) activity.findViewById(R.id.setting_back);
        assertTrue(back.getDrawable().getIntrinsicWidth() <= back.getLayoutParams().width);
        // The right side of the gender switch. The asserts below expect it to be stored as female
        // and drawn with right_selected on the next screen.
        activity.findViewById(R.id.switch_right).performClick();
        activity.findViewById(R.id.setting_birth_layout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePickerDialog months are zero-based: 10 is stored as 10 but shown as 11, so 1979, 10,
        // 9 comes back as 1979/11/9.
        date.updateDate(1979, 10, 9);
        clickOk(date);
        pick(activity, R.id.setting_height_layout, "181");
        // Weight is typed with its unit while height is typed bare, and both must be stored as
        // plain numbers, 181 and 77.
        pick(activity, R.id.setting_weight_layout, "77kg");

        ProfilePreference profile = ProfilePreference.getInstance(activity);
        assertEquals(Gender.female, profile.getGender());
        assertEquals(10, profile.getMonth());
        assertEquals(181, profile.getHeight());
        assertEquals(77, profile.getWeight());
        // Looks for the profile-change action among all broadcasts the application shadow
        // recorded, in any position.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Constants.ACTION_PROFILE_CHANGE_INTENT.equals(i.getAction())));

        // A second instance has to read everything back from preferences, which shows the values
        // were stored and not only set on the first screen's views.
        SettingActivity again = Robolectric.setupActivity(SettingActivity.class);
        assertEquals("1979/11/9", text(again, R.id.setting_birth_value));
        assertEquals("181cm", text(again, R.id.setting_height_value));
        assertEquals("77kg", text(again, R.id.setting_weight_value));
        assertEquals(R.drawable.right_selected, shadowOf(
                again.findViewById(R.id.switch_right).getBackground()).getCreatedFromResId());
    }

    @Test
    public void reminderRowOpensRemindersAndUnlockRowKeepsItsSetting() {
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        activity.findViewById(R.id.setting_warn_layout).performClick();
        assertEquals(ReminderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AlarmPreference alarms = AlarmPreference.getInstance(activity);
        // Unlock starts off in a fresh test, and each click flips it.
        assertFalse(alarms.getEnableUnlockScreen());
        activity.findViewById(R.id.setting_double_click_unlock_screen).performClick();
        assertTrue(alarms.getEnableUnlockScreen());
        activity.findViewById(R.id.setting_double_click_unlock_screen).performClick();
        assertFalse(alarms.getEnableUnlockScreen());
    }
}
