/*
 * End-to-end tests of the app's update check. Before each test a local update server is started,
 * CheckUpdateService is pointed at it through a system property, and the service is bound; the
 * activities are then driven from the splash screen onward. The helpers run in order: startApp
 * reaches the main screen, openSettings and checkFromSettings tap through to the check,
 * awaitResultDialog polls for the answer, accept queues the download, and assertInstallerOpens
 * completes it and checks the installer intent. tearDown stops the server and clears the property
 * so the next test does not see them.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.preference.ProfilePreference;
import com.obdarel.wearable.boomband.services.CheckUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.DownloadHost;
import standin.ServiceHost;
import standin.UpdateServer;

/** The app-update jobs, against the update-server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String PKG = "com.obdarel.wearable.boomband";
    /**
     * The body served as the newest release; the downloaded file is compared with it byte for
     * byte.
     */
    private static final byte[] APK = "BoomBand 2.1.0".getBytes();

    private Application mApp;
    private UpdateServer mServer;
    private CheckUpdateService mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = UpdateServer.start();
        // Points the check at the local server; this is set before the service is bound.
        System.setProperty(CheckUpdateService.PROPERTY_UPDATE_URL, mServer.checkUrl());
        // The bound instance is kept so accept can read its download id.
        mService = ServiceHost.bind(CheckUpdateService.class);
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty(CheckUpdateService.PROPERTY_UPDATE_URL);
    }

    /** The app's start with a stored profile: the splash opens the main screen. */
    private ActivityController<FlipActivity> startApp() {
        // Marks a profile as stored and reports BLE support before the splash is created.
        ProfilePreference.getInstance(mApp).setProfile(true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        WelcomeActivity splash = Robolectric.setupActivity(WelcomeActivity.class);
        // Advances the main looper 3 s so the splash's delayed start of the next activity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The main screen is built from the intent the splash started.
        return Robolectric.buildActivity(FlipActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** Settings, opened from the main screen's settings button. */
    private ActivityController<SettingActivity> openSettings(FlipActivity flip) {
        flip.findViewById(R.id.main_settings).performClick();
        Intent intent = shadowOf(flip).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup();
    }

    /** Taps Settings' version row and waits for the check's answer. */
    private AlertDialog checkFromSettings(SettingActivity settings) throws Exception {
        // Lets pending main-thread work run before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.version_check_layout).performClick();
        return awaitResultDialog();
    }

    private AlertDialog awaitResultDialog() throws Exception {
        // Polls for up to 20 s of wall time because the check answers from a background thread.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A ProgressDialog is also an AlertDialog, so it is excluded; only a showing result
            // dialog ends the wait.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                    && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(20);
        }
        fail("no result dialog");
        // fail throws, so this return exists only to satisfy the return type.
        return null;
    }

    private void assertMessage(int message, AlertDialog dialog) {
        assertEquals(mApp.getString(message), shadowOf(dialog).getMessage().toString());
    }

    /** OK on the offer queues the download of the served APK; returns its id. */
    private long accept(AlertDialog offer) {
        assertMessage(R.string.version_messsage, offer);
        // The positive button starts the download.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The id the service received for the queued download.
        return mService.getDownloadId();
    }

    /** The download service completes the download; the main screen opens the installer on it. */
    private void assertInstallerOpens(long id, FlipActivity flip) throws Exception {
        DownloadManager dm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        // Reads back the queued request to find where the file will be written.
        ShadowDownloadManager.ShadowRequest request =
                Shadow.extract(((ShadowDownloadManager) Shadow.extract(dm)).getRequest(id));
        // Completes the download so its completion reaches the app.
        DownloadHost.complete(mApp, id);
        shadowOf(Looper.getMainLooper()).idle();
        // The file at the request's destination must hold exactly the served APK bytes.
        assertArrayEquals(APK, Files.readAllBytes(new File(request.getDestination().getPath()).toPath()));
        Intent install = shadowOf(flip).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer must be opened on the URI that DownloadManager gives for the downloaded
        // file.
        assertEquals(dm.getUriForDownloadedFile(id), install.getData());
    }

    @Test
    public void manualCheckOffersNewerReleaseDownloadsAndInstalls() throws Exception {
        // Two releases are served, and the offer must lead to the download of the one whose bytes
        // are APK.
        mServer.addRelease(PKG, "2.0.9", 131081, "BoomBand 2.0.9".getBytes());
        mServer.addRelease(PKG, "2.1.0", 131328, APK);
        ActivityController<FlipActivity> flip = startApp();
        ActivityController<SettingActivity> settings = openSettings(flip.get());
        // Pauses the main screen, as it would be while settings is in front.
        flip.pause();
        long id = accept(checkFromSettings(settings.get()));
        // The download runs on while the user goes back to the main screen.
        settings.pause().stop().destroy();
        // The main screen is resumed after settings is destroyed, so the installer is expected
        // from the main screen.
        flip.resume();
        assertInstallerOpens(id, flip.get());
    }

    @Test
    public void manualCheckWithoutNewerReleaseSaysUpToDate() throws Exception {
        // Only release 2.0.5 is served, and the check must report that nothing newer exists.
        mServer.addRelease(PKG, "2.0.5", 131077, APK);
        ActivityController<FlipActivity> flip = startApp();
        assertMessage(R.string.apk_versoin_already_newest,
                checkFromSettings(openSettings(flip.get()).get()));
    }

    @Test
    public void manualCheckWithServerDownSaysNetworkError() throws Exception {
        // Stopping the server before the check makes the request fail; tearDown calls stop again.
        mServer.stop();
        ActivityController<FlipActivity> flip = startApp();
        assertMessage(R.string.version_check_network_err,
                checkFromSettings(openSettings(flip.get()).get()));
    }

    @Test
    public void mainScreenOverWifiOffersNewerRelease() throws Exception {
        mServer.addRelease(PKG, "2.1.0", 131328, APK);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network before the main screen starts.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        ActivityController<FlipActivity> flip = startApp();
        // There is no tap in settings here: the offer comes from the main screen, and accept must
        // return an id other than -1.
        assertNotEquals(-1L, accept(awaitResultDialog()));
    }
}
