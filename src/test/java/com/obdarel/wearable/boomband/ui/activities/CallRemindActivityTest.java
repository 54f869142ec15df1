/*
 * Tests the incoming-call reminder list. Contacts picked from those installed by FakeContacts are
 * stored in AlarmPreference as name and number strings and shown as rows; a row's delete button
 * removes its entry. A ringing call from a listed number is expected to reach the fixture's
 * firmware. pick drives the whole picker round trip, and waitFor polls the main looper because
 * list updates finish after background work. Only the first test pairs and starts the band through
 * BandFixture.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;

import com.obdarel.wearable.boomband.BandFixture;
import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.preference.AlarmPreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import standin.FakeContacts;

@RunWith(RobolectricTestRunner.class)
public class CallRemindActivityTest {

    /**
     * Provides the band used by the first test; the second test never starts it.
     */
    @Rule
    public BandFixture fixture = new BandFixture();

    @Test
    public void addTwoContactsDeleteOneAndAListedCallerReachesTheBand() throws Exception {
        FakeContacts contacts = FakeContacts.install();
        Uri ann = contacts.addContact("Ann", "555-0101", new byte[] { 1, 2, 3 });
        Uri bob = contacts.addContact("Bob", "555-0102", null);
        fixture.paired().start();
        // Waits up to 10 s for the connection state the test needs before opening the reminders.
        fixture.runUntil(() -> BluetoothState.getInstance().getBleState() == 5, 10000);
        ReminderActivity reminders = ReminderActivityTest.openReminders();
        AlarmPreference pref = AlarmPreference.getInstance(reminders);
        // Turns on the incoming-call reminder before its area is opened.
        reminders.findViewById(R.id.reminder_incoming_call_switch).performClick();
        // The first time, an explanation comes before the list.
        reminders.findViewById(R.id.reminder_incoming_call_area).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list screen is built from the intent the reminders screen started after the dialog.
        CallRemindActivity activity = Robolectric.buildActivity(CallRemindActivity.class,
                shadowOf(reminders).getNextStartedActivity()).setup().get();
        // Selects reminding only for callers in the list.
        activity.findViewById(R.id.only_in_the_list_incoming_call).performClick();

        pick(activity, contacts, ann);
        pick(activity, contacts, bob);
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.calling_alarm_list);
        assertEquals(2, list.getChildCount());
        assertEquals(2, pref.getContactIDs().size());

        // Deleting the first row, Ann's, leaves Bob's entry.
        list.getChildAt(0).findViewById(R.id.del_contact).performClick();
        // The preference changes after the tap, so the count is polled.
        waitFor(() -> pref.getContactIDs().size() == 1);
        assertEquals(1, list.getChildCount());
        // Each entry is stored as "@name_" + name + "@number_" + number.
        assertEquals(Collections.singleton("@name_Bob@number_555-0102"), pref.getContactIDs());

        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The caller number comes without the dashes of the stored 555-0102.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550102");
        // The listed caller must set the firmware's call state within 5 s.
        fixture.runUntil(() -> fixture.firmware.callState == 1, 5000);
    }

    @Test
    public void theListTakesNoDuplicateAndAtMostFive() throws Exception {
        FakeContacts contacts = FakeContacts.install();
        Uri ann = contacts.addContact("Ann", "555-0101", null);
        Uri bob = contacts.addContact("Bob", "555-0102", null);
        CallRemindActivity activity = Robolectric.buildActivity(CallRemindActivity.class).setup().get();
        AlarmPreference pref = AlarmPreference.getInstance(activity);
        // Turns off reminding for all callers before picking.
        pref.setCallRemindAll(false);
        pick(activity, contacts, ann);
        // Picking Ann a second time must add nothing and show the already-added toast.
        pick(activity, contacts, ann);
        assertEquals(activity.getString(R.string.str_added_vip_contact), ShadowToast.getTextOfLatestToast());

        // Fills the list to five entries directly in the preference.
        pref.setContactIDs(new HashSet<String>(Arrays.asList("@name_A@number_1", "@name_B@number_2",
                "@name_C@number_3", "@name_D@number_4", "@name_E@number_5")));
        activity.findViewById(R.id.add_calling_alarm_contact).performClick();
        // At five entries the add button starts no picker and only shows the limit toast.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.str_vip_list_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(5, pref.getContactIDs().size());
    }

    /**
     * Taps add, answers the picker request it started with the chosen contact's result, then waits
     * until the add button is enabled again before returning.
     */
    private static void pick(Activity activity, FakeContacts contacts, Uri contact) throws Exception {
        activity.findViewById(R.id.add_calling_alarm_contact).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, contacts.pick(request.intent, contact));
        waitFor(() -> activity.findViewById(R.id.add_calling_alarm_contact).isEnabled());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 tries 10 ms apart (about 2 s), idling the main looper each time; the test
        // fails if the condition still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
