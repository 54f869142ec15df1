/*
 * Keeps one lazily created, process-wide instance that records activities on a stack of weak
 * references, and asks ActivityManager whether this app's process is in the foreground. Creation
 * is synchronized on the class and adding on the instance, so two first calls at once still share
 * one instance.
 */
package com.obdarel.wearable.boomband;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;

/**
 * Keeps the app's activities and tells whether the app is in the foreground.
 */
public class AppManager {

    private static AppManager sInstance;

    // Nothing takes activities off the stack, so it holds them weakly.
    private final Stack<WeakReference<Activity>> mActivityStack = new Stack<WeakReference<Activity>>();

    public static synchronized AppManager getAppManager() {
        if (sInstance == null) {
            sInstance = new AppManager();
        }
        return sInstance;
    }

    /**
     * Each call pushes a new reference, so adding the same activity twice leaves two entries.
     */
    public synchronized void addActivity(Activity activity) {
        mActivityStack.push(new WeakReference<Activity>(activity));
    }

    /**
     * True when the app's process is the one the user sees, that is one of its screens is in front.
     */
    public boolean isRunningForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a process named exactly like the package counts, and the first such process
                // decides; a null list or no match gives false.
                if (context.getPackageName().equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
