/*
 * Runs the firmware upgrade flow from the device screen against a band that reports an old
 * software revision, so the app records that the rom needs an update. openDeviceScreen walks from
 * the main screen to Settings and then to the device screen through the intents each click starts,
 * and next checks and builds each of them. The tests tap the upgrade action and poll the status
 * text while the band's bootloader takes the image. They cover success, a band that vanishes after
 * switching to update mode, and a band lost mid-transfer followed by a retry. mFlip keeps the main
 * screen for that retry.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdarel.wearable.boomband.BandFixture;
import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.ota.OtaService;
import com.obdarel.wearable.boomband.services.CheckUpdateService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import standin.ServiceHost;

/**
 * The band's firmware upgrade from the device screen, reached from the main screen through
 * Settings, with the band stand-in (and its bootloader) in range.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    @Rule
    public BandFixture fixture = new BandFixture();
    /**
     * Kept so a test can tap the main screen's status line after the device screen has closed.
     */
    private Activity mFlip;

    /** A paired band on an old firmware, connected; the main screen, Settings, then the device screen. */
    private DeviceSettingActivity openDeviceScreen() {
        Application app = fixture.app;
        // The system's part: binding the screens to their services.
        ServiceHost.bind(CheckUpdateService.class);
        ServiceHost.bind(OtaService.class);
        // Set before start, so the band reports this revision when it connects.
        fixture.band.softwareRevision = "2.0.1";
        fixture.paired().start();
        Activity flip = mFlip = Robolectric.buildActivity(FlipActivity.class).setup().get();
        // The device screen is opened only after the link is up and the update check has written
        // its rom_need_update key.
        fixture.runUntil(() -> BluetoothState.getInstance().getBleState() == 5
                && app.getSharedPreferences("rom_info", Context.MODE_PRIVATE).contains("rom_need_update"), 10000);
        flip.findViewById(R.id.main_settings).performClick();
        Activity settings = next(SettingActivity.class);
        settings.findViewById(R.id.bluetooth_device_layout).performClick();
        DeviceSettingActivity device = (DeviceSettingActivity) next(DeviceSettingActivity.class);
        // An always-true condition with a zero timeout lets the pending work run one round; here
        // that work is the screen binding the OTA service.
        fixture.runUntil(() -> true, 0); // the screen binds the OTA service
        return device;
    }

    private Activity next(Class<? extends Activity> type) {
        // The application's queue holds the intents started by any of the screens, so each step
        // reads the same queue.
        Intent intent = shadowOf(fixture.app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String status(Activity device) {
        return ((TextView) device.findViewById(R.id.upgrade_status)).getText().toString();
    }

    @Test
    public void anOldBandFirmwareIsOfferedForUpgrade() {
        DeviceSettingActivity device = openDeviceScreen();
        assertEquals(View.VISIBLE, device.findViewById(R.id.device_upgrade_area).getVisibility());
        assertEquals(View.VISIBLE, device.findViewById(R.id.upgrade_action).getVisibility());
        assertEquals(device.getString(R.string.dfu_upgrade_firmware), status(device));
    }

    @Test
    public void theUpgradeSendsTheImageShowingItsProgressAndSucceeds() throws Exception {
        DeviceSettingActivity device = openDeviceScreen();
        device.findViewById(R.id.upgrade_action).performClick();
        ProgressBar progress = (ProgressBar) device.findViewById(R.id.upgrade_progress);
        Set<Integer> shown = new HashSet<Integer>();
        String success = device.getString(R.string.dfu_upgrade_success);
        // Every progress value seen between polling rounds is recorded, so the test can check that
        // an intermediate value was shown.
        fixture.runUntil(() -> {
            shown.add(progress.getProgress());
            return status(device).equals(success);
        }, 30000);

        // At least one value strictly between 0 and 100 must have appeared; on failure the set's
        // contents form the message.
        assertTrue(shown.toString(), shown.stream().anyMatch(p -> p > 0 && p < 100));
        assertEquals(100, progress.getProgress());
        assertEquals("100%", ((TextView) device.findViewById(R.id.upgrade_progress_text)).getText().toString());
        // The bootloader must hold exactly the bytes of the raw firmware resource.
        assertArrayEquals(image(device), fixture.band.bootloader.image);
        // The default is true, so this passes only if the app stored false after the upgrade.
        assertFalse(device.getSharedPreferences("rom_info", Context.MODE_PRIVATE).getBoolean("rom_need_update", true));
        assertEquals(View.INVISIBLE, device.findViewById(R.id.upgrade_action).getVisibility());
    }

    @Test
    public void aBandThatNeverShowsUpInUpdateModeIsNotFound() {
        DeviceSettingActivity device = openDeviceScreen();
        device.findViewById(R.id.upgrade_action).performClick();
        // The band is removed only once its bootloader is active, so it disappears after the
        // switch to update mode.
        fixture.runUntil(() -> fixture.band.bootloader.isActive(), 5000);
        fixture.band.remove();
        String notFound = device.getString(R.string.dfu_upgrade_can_not_found_device);
        fixture.runUntil(() -> status(device).equals(notFound), 30000);

        device.findViewById(R.id.back).performClick();
        assertTrue(device.isFinishing());
    }

    @Test
    public void aBandLostDuringTheTransferEndsInFailureAndTheArrowLeavesReadyForAnotherTry() {
        DeviceSettingActivity device = openDeviceScreen();
        device.findViewById(R.id.upgrade_action).performClick();
        ProgressBar progress = (ProgressBar) device.findViewById(R.id.upgrade_progress);
        // Waiting for some progress makes the removal hit the transfer itself.
        fixture.runUntil(() -> progress.getProgress() > 0, 10000);
        fixture.band.remove();
        // The test expects this literal text, not a resource string.
        fixture.runUntil(() -> status(device).equals("Update failed"), 5000);

        // After a failed transfer, the bootloader holds no image.
        assertEquals(null, fixture.band.bootloader.image);
        device.findViewById(R.id.back).performClick();
        assertTrue(device.isFinishing());

        // the band back in range, a tap on the main screen's status line connects it, and the
        // device screen, opened again, upgrades it
        fixture.band.install();
        // A tap on the kept main screen's status line reconnects the reinstalled band.
        mFlip.findViewById(R.id.connect_status_text).performClick();
        fixture.runUntil(() -> BluetoothState.getInstance().getBleState() == 5, 10000);
        DeviceSettingActivity again = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        // One round lets the new screen bind the OTA service before the tap.
        fixture.runUntil(() -> true, 0);
        again.findViewById(R.id.upgrade_action).performClick();
        fixture.runUntil(() -> status(again).equals(again.getString(R.string.dfu_upgrade_success)), 30000);
    }

    private static byte[] image(Context context) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(R.raw.boomband_firmware)) {
            // transferTo copies the whole stream, so the result is the complete raw resource.
            in.transferTo(out);
        }
        return out.toByteArray();
    }
}
