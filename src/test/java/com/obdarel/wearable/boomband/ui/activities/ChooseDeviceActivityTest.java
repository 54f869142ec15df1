/*
 * Drives the first-run device choice under Robolectric. With Bluetooth off, a tap on the band
 * option must first ask to turn Bluetooth on, and only the dialog's positive button enables the
 * adapter and starts the add-device guide. The no-band option goes straight to the main screen.
 * Each test reads the next started intent's component class and checks that the chooser finishes
 * itself.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ui.activities.device.AddDeviceGuidActivity_charge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first run's last step: with a band the add-device guide, without one the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ChooseDeviceActivityTest {

    @Test
    public void aBandTurnsBluetoothOnThenOpensTheGuide() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Forcing the adapter off before the activity is set up makes the band choice show the
        // enable dialog rather than starting the guide at once.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        ChooseDeviceActivity activity = Robolectric.setupActivity(ChooseDeviceActivity.class);
        activity.findViewById(R.id.has_handring).performClick();
        // Nothing is started yet, because the guide waits for the dialog's answer.
        assertNull(shadowOf(activity).getNextStartedActivity());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive click queued on the main looper, so the adapter state and
        // the started intent are in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());
        assertEquals(AddDeviceGuidActivity_charge.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noBandOpensTheMainScreen() {
        // Bluetooth keeps its default state here; only the navigation and the finish are checked.
        ChooseDeviceActivity activity = Robolectric.setupActivity(ChooseDeviceActivity.class);
        activity.findViewById(R.id.has_no_handring).performClick();
        assertEquals(FlipActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
