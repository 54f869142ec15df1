package com.obdarel.wearable.boomband;

import android.app.Activity;
import android.content.Context;

/**
 * API SKELETON (bodies are written by the background-core issue).
 * Keeps the app's activities and tells whether the app is in the foreground.
 */
public class AppManager {

    private static AppManager sInstance;

    public static synchronized AppManager getAppManager() {
        if (sInstance == null) {
            sInstance = new AppManager();
        }
        return sInstance;
    }

    public void addActivity(Activity activity) {
    }

    public boolean isRunningForeground(Context context) {
        return false;
    }
}
