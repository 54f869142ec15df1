package com.obdarel.wearable.boomband.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.obdarel.wearable.boomband.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** What the reminder, contact, step and profile screens save is read back as they expect. */
    @Test
    public void settingsKeepWhatTheScreensSave() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmPreference alarm = AlarmPreference.getInstance(app);
        alarm.setMyphoneAntiLostStateAlerted(true);
        alarm.setMyphoneAntiLostStateAlerted(false);
        assertFalse(AlarmPreference.getInstance(app).getMyphoneAntiLostState());
        assertTrue(AlarmPreference.getInstance(app).getMyphoneAntiDialogShowed());

        assertNull(alarm.getContactIDs());
        alarm.setContactIDs(new HashSet<String>(Arrays.asList("@name_A@number_1")));
        HashSet<String> ids = (HashSet<String>) alarm.getContactIDs();
        ids.add("@name_B@number_2");
        assertEquals(1, alarm.getContactIDs().size());
        alarm.setContactIDs(ids);
        assertEquals(ids, AlarmPreference.getInstance(app).getContactIDs());

        PlanPreference.getInstance(app).saveTargetStep(12000);
        assertEquals(12000L, PlanPreference.getInstance(app).getTargetStep());

        ProfilePreference.getInstance(app).saveWeight(80);
        assertEquals(80, ProfilePreference.getInstance(app).getWeight());
        assertEquals(Constants.ACTION_PROFILE_CHANGE_INTENT,
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
