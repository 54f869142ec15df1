/*
 * Walks the first-run flow in one test. It pages to the last of the six tips, where the profile
 * form is, and presses finish repeatedly to see which missing field each toast names. Birth,
 * height and weight are filled in that order. Once all three are set, finish starts
 * ChooseDeviceActivity, finishes the screen and marks the profile as set. The helpers press a
 * dialog's positive button and then idle the main looper, so posted work runs before the asserts.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.preference.ProfilePreference;
import com.obdarel.wearable.boomband.profile.Gender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** First run: the tips, then the profile form, then on to the device choice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the platform picker shows its displayed values only then
public class TipsAndProfileActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(TipsAndProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tipsThenProfileAskedFieldByFieldThenTheDeviceChoice() {
        TipsAndProfileActivity activity = Robolectric.setupActivity(TipsAndProfileActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pages);
        assertEquals(6, pager.getAdapter().getCount());
        // Position 5 is the sixth and last page, the one whose profile views the test uses next.
        pager.setCurrentItem(5);
        idle();

        activity.findViewById(R.id.switch_right).performClick();
        // With no birth date yet, finish only toasts, and no activity is started.
        activity.findViewById(R.id.profile_finish).performClick();
        assertEquals(activity.getString(R.string.toast_setting_birth), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.profile_birth_layout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The month is zero-based: 2 is shown as 3 and stored as 2, which the later getMonth check
        // confirms.
        date.updateDate(1990, 2, 14);
        clickOk(date);
        assertEquals("1990/3/14", text(activity, R.id.profile_birth_value));
        activity.findViewById(R.id.profile_finish).performClick();
        assertEquals(activity.getString(R.string.toast_setting_height), ShadowToast.getTextOfLatestToast());

        // Female, so the pickers start at 160 cm and 50 kg, shown with their units.
        activity.findViewById(R.id.profile_height_layout).performClick();
        AlertDialog height = ShadowAlertDialog.getLatestAlertDialog();
        // The picker's input field shows the default value with its unit. Pressing OK without
        // typing keeps 160.
        assertEquals("160cm", ((EditText) height.findViewById(R.id.np__numberpicker_input)).getText().toString());
        clickOk(height);
        activity.findViewById(R.id.profile_finish).performClick();
        assertEquals(activity.getString(R.string.toast_setting_weight), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.profile_weight_layout).performClick();
        // Weight is accepted at its default, which is 50kg for the female choice.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("160cm", text(activity, R.id.profile_height_value));
        assertEquals("50kg", text(activity, R.id.profile_weight_value));

        activity.findViewById(R.id.profile_finish).performClick();
        assertEquals(ChooseDeviceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Finishing here means back does not return to the first-run form.
        assertTrue(activity.isFinishing());
        ProfilePreference profile = ProfilePreference.getInstance(activity);
        assertTrue(profile.isSetProfile());
        assertEquals(Gender.female, profile.getGender());
        assertEquals(1990, profile.getYear());
        assertEquals(2, profile.getMonth());
        assertEquals(14, profile.getDay());
        assertEquals(160, profile.getHeight());
        assertEquals(50, profile.getWeight());
    }
}
