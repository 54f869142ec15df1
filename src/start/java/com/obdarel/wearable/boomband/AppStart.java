/*
 * Drives the real app through Robolectric and saves a screenshot of each screen under
 * target/screens. The run method is the path. It fakes Bluetooth LE, binds the update services and
 * runs Init. It starts each queued service, then follows the chain of started activities, up to
 * MAX_SCREENS. Each screen is set up, shown for 300 ms of clock, saved, given 3 s to move on, and
 * its started services are started in turn. The two tests differ only in the profile, the pairing
 * and the band records stored before run.
 */
package com.obdarel.wearable.boomband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obdarel.wearable.boomband.ota.OtaService;
import com.obdarel.wearable.boomband.preference.ProfilePreference;
import com.obdarel.wearable.boomband.profile.Gender;
import com.obdarel.wearable.boomband.services.CheckUpdateService;
import com.obdarel.wearable.boomband.util.TimeUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.ServiceHost;

/**
 * The start: Robolectric plays the phone. It builds the Application from the manifest, starts the
 * launcher activity, runs the main looper until the splash moves on, and starts each activity the
 * app asks for, saving a screenshot of each screen under target/screens/.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Caps the number of screens followed, so screens that keep starting each other still end the
     * run.
     */
    private static final int MAX_SCREENS = 5;

    /** The band (a stand-in) is in range; it is paired only where the phone was set up before. */
    @Rule
    public BandFixture band = new BandFixture();

    /** A new install. */
    @Test
    public void start() throws Exception {
        // The empty prefix names the new-install screenshots "1-…", "2-…" and so on.
        run("");
    }

    /**
     * A phone set up before: the profile is stored and the band is paired, holding this morning's
     * steps. The splash goes on to the main screen, and the band's records reach its pages.
     */
    @Test
    public void startWithStoredProfile() throws Exception {
        // The profile is stored before run, so the splash finds it already set up.
        ProfilePreference profile = ProfilePreference.getInstance(RuntimeEnvironment.getApplication());
        profile.saveGender(Gender.female);
        profile.saveBirth(1992, 4, 17);
        profile.saveHeight(168);
        profile.saveWeight(60);
        profile.setProfile(true);
        band.paired();
        // Day start in ms divided by 1000, plus 7 × 3600, is 07:00 local today in seconds. The
        // second record starts an hour later.
        long morningS = TimeUtil.getDayStartTimestamp(0) / 1000 + 7 * 3600;
        band.firmware.addSport(morningS, 2400, 96f, 1560);
        band.firmware.addSport(morningS + 3600, 3100, 124f, 2015);
        run("stored-profile-");
    }

    private void run(String prefix) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started application " + app.getClass().getName());
        ShadowApplication host = shadowOf(app);
        // The phone has Bluetooth LE, which the splash asks for before it moves on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // It binds the app's update services when the main screen and the device screen ask for them.
        ServiceHost.bind(CheckUpdateService.class);
        ServiceHost.bind(OtaService.class);
        // The launcher activity comes from the manifest. If there is none, next is null and the
        // loop never runs.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Robolectric built the Application before it could be told: the start runs the Application's
        // Init once more, which starts the background service.
        Init.execute(app);
        // The services Init queued start before the first activity, as they would on a phone.
        startServices(host);
        for (int n = 1; next != null && n <= MAX_SCREENS; n++) {
            // The class comes from the intent's component. asSubclass throws if it is not an
            // Activity.
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the activity through create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("started activity " + type.getName());
            // 300 ms on the screen, with real time for what the app does on its worker threads
            for (int i = 0; i < 10; i++) {
                // Each round advances the main looper's clock by 30 ms and then sleeps 50 ms of
                // real time. Ten rounds give 300 ms of clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
                Thread.sleep(50);
            }
            // The name joins the prefix, the screen number and the class, e.g. "stored-profile-2-"
            // followed by the activity's simple name.
            save(activity, prefix + n);
            // The splash and the first-run screens move on by themselves; others wait for the user.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Services started by this screen run before the next screen is built.
            startServices(host);
            // Takes the next activity from the queue of started ones. A null result ends the run.
            next = host.getNextStartedActivity();
        }
    }

    /** Creates and starts each service the app started, as the phone would. */
    private static void startServices(ShadowApplication host) throws Exception {
        // Drains the queue of started services until it is empty.
        for (Intent service; (service = host.getNextStartedService()) != null; ) {
            Class<? extends Service> type =
                    Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            // Each service is created and then given one start command, with flags 0 and start id
            // 1.
            Robolectric.buildService(type, service).create().startCommand(0, 1);
            System.out.println("started service " + service.getComponent().getClassName());
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view has its size after setup, so the bitmap matches the screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file.getPath());
    }
}
