/*
 * Holds a fixed firmware version string and reads the installed app's version name from the
 * package manager.
 */
package com.obdarel.wearable.boomband.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class VersionUtil {
    public static String firmwareVersionCode = "2.0.2";

    /**
     * This method to get apk version name
     */
    public static String getApkVersionName(Context context) {
        String pkName = context.getPackageName();
        String versionName = "";
        try {
            // A flags value of 0 asks for no extra package details.
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(pkName, 0);
            versionName = pinfo.versionName;
        } catch (Exception er) {
            er.printStackTrace();
        }
        return versionName;

    }
}
