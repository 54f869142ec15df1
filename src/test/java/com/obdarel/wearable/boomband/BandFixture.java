/*
 * A JUnit rule that sets up each test's phone. before resets the static singletons an earlier test
 * left behind, enables Bluetooth LE, and installs a band with fresh firmware under a fixed address
 * and name. Tests may call paired, then start, then runUntil, in that order, since runUntil drives
 * the service that start created. after destroys that service, and only if start was called.
 */
package com.obdarel.wearable.boomband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothLeStateMachine;
import com.obdarel.wearable.boomband.services.WearableService;
import com.obdarel.wearable.boomband.sync.SettingsSyncManager;
import com.obdarel.wearable.boomband.tracker.Tracker;
import com.obdarel.wearable.boomband.util.SilentSleepManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.BandFirmware;
import standin.FakeBand;

/**
 * Test fixture (a JUnit rule): a phone with Bluetooth LE switched on and a band in range
 * ({@link #band} with its {@link #firmware}), and the app's background core started as the
 * Application starts it ({@link #start()}). The service is destroyed after the test.
 * <pre>
 *   &#64;Rule public BandFixture fixture = new BandFixture();
 *   fixture.paired();                  // optional: the phone knows the band and the band this phone's user
 *   fixture.start();                   // Init.execute, then the service Init started
 *   fixture.runUntil(() -> ..., 5000); // runs the loopers until a condition holds
 * </pre>
 */
public class BandFixture extends ExternalResource {
    /**
     * Fixed values that paired stores as the tracker, so the app looks for this band.
     */
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String NAME = "Band-0001";

    public Application app;
    public BandFirmware firmware;
    public FakeBand band;
    public WearableService service;
    /**
     * Set only by start, so after has nothing to destroy in tests that never called it.
     */
    private ServiceController<WearableService> mController;

    @Override
    protected void before() {
        app = RuntimeEnvironment.getApplication();
        // The link machine is one per process; one that an earlier test's service left behind
        // still listens on that test's Application, so the service gets a new one.
        BluetoothLeStateMachine.getInstance(app).finalize();
        // So are the silent-sleep and settings-sync managers, which keep the first Context they are given.
        forget(SilentSleepManager.class, "self");
        forget(SettingsSyncManager.class, "sInstance");
        // Bluetooth LE and the adapter are enabled before Init can run, so the app's start-up
        // checks find them on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        firmware = new BandFirmware();
        // A new firmware and band for every test, so records added by one test do not reach the
        // next.
        band = new FakeBand(ADDRESS, NAME, firmware);
        band.install();
    }

    @Override
    protected void after() {
        if (mController != null) {
            mController.destroy();
            runLoopers();
        }
    }

    /**
     * Clears a static field by reflection. A renamed or missing field fails the test with an
     * AssertionError instead of leaving old state in place.
     */
    private static void forget(Class<?> type, String field) {
        try {
            Field self = type.getDeclaredField(field);
            self.setAccessible(true);
            self.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The band was bound before: the app keeps it as its tracker and the band keeps this phone's user id. */
    public BandFixture paired() {
        Tracker.setTracker(app, NAME, ADDRESS);
        // The firmware is given this phone's user id, so the band reports itself as bound to this
        // phone. The method returns the fixture for chaining.
        firmware.boundUserId = Tracker.getName();
        return this;
    }

    /**
     * Runs what the Application runs at its start (Robolectric created it before the phone had
     * Bluetooth LE), then creates and starts the service that Init started.
     */
    public WearableService start() {
        Init.execute(app);
        // Takes the service start that Init queued.
        Intent intent = shadowOf(app).getNextStartedService();
        mController = Robolectric.buildService(WearableService.class, intent).create().startCommand(0, 1);
        service = mController.get();
        return service;
    }

    /** Runs the loopers (100 ms of the clock a round, and real time for the service's timers) until done. */
    public void runUntil(BooleanSupplier done, long timeoutMs) {
        // The deadline is in real time, not looper time. The condition is checked before each
        // round, so one that already holds costs only the final runLoopers.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            runLoopers();
            // Each round idles every looper, advances the main clock by 100 ms, then sleeps 10 ms
            // of real time so the service's timers can fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the work that the last round posted before the caller checks its results.
        runLoopers();
    }

    private static void runLoopers() {
        // Three passes, because idling one looper can post work to a looper that was already idled
        // in the same pass.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
