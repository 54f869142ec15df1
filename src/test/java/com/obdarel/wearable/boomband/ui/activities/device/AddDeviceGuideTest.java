/*
 * Runs the add-device guide from its charge screen against the BandFixture band. It covers the
 * full path through scan, bind and success into the main screen, a missing band ending at connect
 * fail, and a bind never confirmed on the band ending at bind fail. Each step is reached through
 * await, which runs the fixture until the app starts the wanted activity and then builds it from
 * that intent, so the tests follow the app's own navigation. The firmware fields and Tracker are
 * checked to see what a bind left on each side.
 */
package com.obdarel.wearable.boomband.ui.activities.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obdarel.wearable.boomband.BandFixture;
import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.services.CheckUpdateService;
import com.obdarel.wearable.boomband.tracker.Tracker;
import com.obdarel.wearable.boomband.ui.activities.FlipActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ServiceHost;

/** The add-device guide, step by step from its first screen, against the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceGuideTest {
    @Rule
    public BandFixture fixture = new BandFixture();

    @Test
    public void addsBandThroughTheWholeGuide() {
        fixture.start();
        AddDeviceGuidActivity_bind bind = scanFrom(charge());
        assertTrue(bind.findViewById(R.id.add_device_bind_need_bind_from_scan).isShown());

        bind.findViewById(R.id.btn_add_device_need_bind_bind).performClick();
        // Waits until the band has received a binding user id, then confirms by double-clicking,
        // as a user would on the band.
        fixture.runUntil(() -> fixture.firmware.bindingUserId != null, 10000);
        fixture.firmware.doubleClick();
        AddDeviceGuidActivity_bind_success success = await(AddDeviceGuidActivity_bind_success.class);
        assertTrue(bind.isFinishing());
        // Both sides must agree: the app stored the fixture's address, and the band holds
        // Tracker's name as its bound user.
        assertEquals(BandFixture.ADDRESS, Tracker.getTrackerAddress(fixture.app));
        assertEquals(Tracker.getName(), fixture.firmware.boundUserId);

        success.findViewById(R.id.btn_add_device_bind_success_completed).performClick();
        Intent main = shadowOf(success).getNextStartedActivity();
        assertEquals(FlipActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is started with CLEAR_TOP set, which the test checks with a mask because
        // other flags may be set.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // the main screen binds the update check service
        ServiceHost.bind(CheckUpdateService.class);
        FlipActivity flip = Robolectric.buildActivity(FlipActivity.class, main).setup().get();
        assertEquals(flip.getString(R.string.str_bluetooth_connected),
                ((TextView) flip.findViewById(R.id.connect_status_text)).getText().toString());
    }

    @Test
    public void bandNotFoundEndsInConnectFailAndRetryStartsOver() {
        // The band is removed before start, so the scan can never find it.
        fixture.band.remove();
        fixture.start();
        charge().findViewById(R.id.add_device_charge_next_step).performClick();
        Activity connect = await(AddDeviceGuidActivity_connect.class);
        // The connect step is awaited first. By the time the fail step starts, connect is
        // finishing.
        AddDeviceGuidActivity_connect_fail fail = await(AddDeviceGuidActivity_connect_fail.class);
        assertTrue(connect.isFinishing());

        fail.findViewById(R.id.btn_add_device_connect_fail_retry).performClick();
        assertEquals(AddDeviceGuidActivity_charge.class.getName(),
                shadowOf(fail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fail.isFinishing());
    }

    @Test
    public void bindNotConfirmedOnTheBandEndsInBindFail() {
        fixture.start();
        AddDeviceGuidActivity_bind bind = scanFrom(charge());
        bind.findViewById(R.id.btn_add_device_need_bind_bind).performClick();
        // The bind button is disabled as soon as the request is sent.
        assertFalse(bind.findViewById(R.id.btn_add_device_need_bind_bind).isEnabled());
        // nobody double-clicks the band
        await(AddDeviceGuidActivity_bind_fail.class);
        assertTrue(bind.isFinishing());
        // Nothing may be left on either side: no bound user on the band, and no tracker stored in
        // the app.
        assertNull(fixture.firmware.boundUserId);
        assertFalse(Tracker.hasTracker(fixture.app));
    }

    private AddDeviceGuidActivity_charge charge() {
        // Each call builds a new charge screen, the guide's first step.
        return Robolectric.buildActivity(AddDeviceGuidActivity_charge.class).setup().get();
    }

    /** Next on the charge step, then the scan step until it hands the band found to the bind step. */
    private AddDeviceGuidActivity_bind scanFrom(AddDeviceGuidActivity_charge charge) {
        charge.findViewById(R.id.add_device_charge_next_step).performClick();
        // Pressing next on the charge step finishes it, so back cannot return there.
        assertTrue(charge.isFinishing());
        Activity connect = await(AddDeviceGuidActivity_connect.class);
        AddDeviceGuidActivity_bind bind = await(AddDeviceGuidActivity_bind.class);
        assertTrue(connect.isFinishing());
        return bind;
    }

    /**
     * Runs the band and the app until an activity of the class is started, and starts it. Others
     * started meanwhile are passed over (WearableService's own start of the bind step, which the
     * manifest's singleTop lets the open one take).
     */
    private <T extends Activity> T await(Class<T> type) {
        // A one-element array lets the lambda store the match, because locals a lambda captures
        // must be effectively final.
        Intent[] started = new Intent[1];
        fixture.runUntil(() -> {
            Intent next;
            // Each round drains the queued starts and drops the ones that don't match. Draining
            // stops once a match is held, so any later starts stay queued.
            while (started[0] == null && (next = shadowOf(fixture.app).getNextStartedActivity()) != null) {
                if (type.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        }, 60000);
        // Builds the activity from the matched intent, so it gets the extras the app put on it.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
