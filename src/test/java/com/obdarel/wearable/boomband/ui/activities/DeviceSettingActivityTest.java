/*
 * Exercises the device settings screen with a band connected through BandFixture. The information
 * dialog must show the identity values the band reports. Unbinding drops the link and the stored
 * band, so the main screen goes back to its add-device prompt. Replacing the band starts the
 * add-device guide while keeping the old address stored. The @Before step binds the services and
 * waits for both the link and the software revision before any test opens a screen, and confirm
 * presses the positive button of the latest alert and then idles the looper.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.obdarel.wearable.boomband.BandFixture;
import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.ota.OtaService;
import com.obdarel.wearable.boomband.services.CheckUpdateService;
import com.obdarel.wearable.boomband.tracker.Tracker;
import com.obdarel.wearable.boomband.ui.activities.device.AddDeviceGuidActivity_charge;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ServiceHost;

/** The device screen, opened from Settings with the stand-in band connected and logged in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {
    @Rule
    public BandFixture fixture = new BandFixture();

    @Before
    public void connectBand() {
        // the services the screens bind
        ServiceHost.bind(OtaService.class);
        ServiceHost.bind(CheckUpdateService.class);
        fixture.paired().start();
        // Waiting also for a software revision means the band's identity values have been read
        // before any screen is opened.
        fixture.runUntil(() -> BluetoothState.getInstance().getBleState() == 5
                && BluetoothState.getInstance().getSoftwareRevision() != null, 20000);
    }

    @Test
    public void informationDialogShowsTheBandsValues() {
        DeviceSettingActivity device = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        device.findViewById(R.id.device_name).performClick();
        // The dialog is polled for, since it may appear only after queued work runs.
        fixture.runUntil(() -> ShadowDialog.getLatestDialog() != null, 1000);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(fixture.band.manufacturer, text(info, R.id.device_info_manufacture));
        assertEquals(fixture.band.modelNumber, text(info, R.id.device_info_model_number));
        assertEquals(fixture.band.hardwareRevision, text(info, R.id.device_info_hw_revision));
        assertEquals(fixture.band.softwareRevision, text(info, R.id.device_info_sw_revision));
    }

    @Test
    public void unbindTurnsTheMainScreenBackToAddDevice() {
        // The main screen is set up first so its status reads connected, then paused while the
        // device screen is in front.
        ActivityController<FlipActivity> flip = Robolectric.buildActivity(FlipActivity.class).setup();
        assertEquals(flip.get().getString(R.string.str_bluetooth_connected), statusText(flip.get()));
        flip.pause();
        DeviceSettingActivity device = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        device.findViewById(R.id.unbind_device).performClick();
        confirm();
        // The link drops asynchronously after the confirmation; once it has dropped, no tracker
        // may remain stored.
        fixture.runUntil(() -> !fixture.band.isConnected(), 10000);
        assertFalse(Tracker.hasTracker(fixture.app));
        // Resuming makes the main screen show the state again, now the add-device text.
        flip.resume();
        assertEquals(flip.get().getString(R.string.str_add_device), statusText(flip.get()));
    }

    @Test
    public void replaceDropsTheBandAndStartsTheGuide() {
        DeviceSettingActivity device = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        device.findViewById(R.id.add_device_area).performClick();
        confirm();
        // The guide starts right after confirming, before the link has gone down.
        assertEquals(AddDeviceGuidActivity_charge.class.getName(),
                shadowOf(device).getNextStartedActivity().getComponent().getClassName());
        assertTrue(device.isFinishing());
        // The link still drops even though the screen has already finished.
        fixture.runUntil(() -> !fixture.band.isConnected(), 10000);
        // the old band stays stored until a new one is bound
        assertEquals(BandFixture.ADDRESS, Tracker.getTrackerAddress(fixture.app));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String statusText(FlipActivity flip) {
        return ((TextView) flip.findViewById(R.id.connect_status_text)).getText().toString();
    }
}
