/*
 * Tests the splash screen's delayed routing. After the main looper advances 1300 ms, the splash
 * starts TipsAndProfileActivity without animation when no profile is set, or FlipActivity when one
 * is. Without the Bluetooth LE feature it shows only a dialog, whose OK finishes the splash.
 * startSplash sets the package manager's feature flag before creating the activity, so the
 * activity sees that flag from its creation.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.preference.ProfilePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The splash: version, Bluetooth LE gate, then the first run or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * hasBle decides which branch the splash takes. Every test passes it explicitly.
     */
    private static WelcomeActivity startSplash(boolean hasBle) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, hasBle);
        return Robolectric.setupActivity(WelcomeActivity.class);
    }

    @Test
    public void splashShowsTheVersionThenOpensTheFirstRun() {
        WelcomeActivity splash = startSplash(true);
        assertEquals("2.0.5", ((TextView) splash.findViewById(R.id.about_version_name)).getText().toString());

        // Advancing 1300 ms lets the delayed step run. Only after that is the next started intent
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TipsAndProfileActivity.class.getName(), next.getComponent().getClassName());
        // Tests the flag bit with a mask, because the intent may carry other flags too.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSetProfileLeadsToTheMainScreen() {
        // The preference is set before the splash is built, so its routing reads true.
        ProfilePreference.getInstance(RuntimeEnvironment.getApplication()).setProfile(true);
        WelcomeActivity splash = startSplash(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(FlipActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutBluetoothLeOnlyTheBlockingDialogShowsAndOkLeaves() {
        WelcomeActivity splash = startSplash(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Matches part of the dialog message, so the test does not depend on the full wording.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Tap OK"));
        // Null means the delayed step started nothing while the dialog was up.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
