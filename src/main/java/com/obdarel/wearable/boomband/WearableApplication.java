/*
 * At process start, decodes four drawable bitmaps on a background task into static fields read
 * through static getters, runs Init, then checks that the installed version name matches the
 * version code. The onCreate method does not wait for the task, so the getters return null until
 * it finishes.
 */
package com.obdarel.wearable.boomband;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.util.Locale;
import java.util.regex.Pattern;

public class WearableApplication extends Application {

    private static Bitmap sSportsProgressBitmap;
    private static Bitmap sDeepSleepBitmap;
    private static Bitmap sLightSleepBitmap;
    private static Bitmap sNightBitmap;

    private class LoadBitmapTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            loadBitmaps();
            return null;
        }
    }

    /**
     * Sanity check to make sure the version code follows this rule and matches the version name:
     * versionCode=major*0x10000+minor*0x100+patch
     */
    private void versionSanityCheck() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version code packs three bytes; for example 0x010203 gives major 1, minor 2 and
            // patch 3, and so the string "1.2.3".
            int major = (packageInfo.versionCode & 0xff0000) >> 16;
            int minor = (packageInfo.versionCode & 0xff00) >> 8;
            int patch = packageInfo.versionCode & 0xff;
            String myVersion = String.format(Locale.ENGLISH, "%d.%d.%d", major, minor, patch);
            // Accepts the version string alone, or followed by a non-digit and any suffix: "1.2.3"
            // and "1.2.3-beta" match, but "1.2.30" does not.
            Pattern pattern = Pattern.compile("(" + myVersion + "|" + myVersion + "\\D.*)");
            if (!pattern.matcher(packageInfo.versionName).matches()) {
                // Because this sanity check is an important guard, so the check failure should kill the process.
                throw new RuntimeException("Version check failed: " + myVersion + " : " + packageInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be found, the error is only logged and the version check
            // is skipped.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LoadBitmapTask lb = new LoadBitmapTask();
        // The thread pool executor lets the decoding run alongside other AsyncTasks instead of
        // queueing on the default serial executor.
        lb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Init.execute(this);

        // The check runs after Init.execute, so the service is started and the alarms scheduled
        // before any mismatch throws.
        versionSanityCheck();
    }

    private void loadBitmaps() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.sport_sp_bg, options);
        options.inJustDecodeBounds = false;
        sSportsProgressBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_sp_bg);

        sDeepSleepBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_sleep_bg);
        sLightSleepBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_turnover_bg);
        sNightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_night_clock);
    }

    public static Bitmap getSportsProgressBitmap() {
        return sSportsProgressBitmap;
    }

    public static Bitmap getDeepSleepBitmap() {
        return sDeepSleepBitmap;
    }

    public static Bitmap getLightSleepBitmap() {
        return sLightSleepBitmap;
    }

    public static Bitmap getNightBitmap() {
        return sNightBitmap;
    }

}
