package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.preference.AlarmPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import standin.FakeContacts;

@RunWith(RobolectricTestRunner.class)
public class CallRemindActivityTest {

    @Test
    public void addTwoContactsAndDeleteOne() throws Exception {
        FakeContacts contacts = FakeContacts.install();
        Uri ann = contacts.addContact("Ann", "555-0101", new byte[] { 1, 2, 3 });
        Uri bob = contacts.addContact("Bob", "555-0102", null);
        CallRemindActivity activity = Robolectric.buildActivity(CallRemindActivity.class).setup().get();
        AlarmPreference pref = AlarmPreference.getInstance(activity);
        activity.findViewById(R.id.only_in_the_list_incoming_call).performClick();

        pick(activity, contacts, ann);
        pick(activity, contacts, bob);
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.calling_alarm_list);
        assertEquals(2, list.getChildCount());
        assertEquals(2, pref.getContactIDs().size());

        list.getChildAt(0).findViewById(R.id.del_contact).performClick();
        waitFor(() -> pref.getContactIDs().size() == 1);
        assertEquals(1, list.getChildCount());
        assertEquals(Collections.singleton("@name_Bob@number_555-0102"), pref.getContactIDs());
    }

    private static void pick(Activity activity, FakeContacts contacts, Uri contact) throws Exception {
        activity.findViewById(R.id.add_calling_alarm_contact).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, contacts.pick(request.intent, contact));
        waitFor(() -> activity.findViewById(R.id.add_calling_alarm_contact).isEnabled());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, done.getAsBoolean());
    }
}
