/*
 * Starts the wearable background service and schedules the service and completion-rate alarms, but
 * only when the device reports Bluetooth LE support or its device name equals one specific value.
 */
package com.obdarel.wearable.boomband;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obdarel.wearable.boomband.alarm.AlarmManagerUtil;
import com.obdarel.wearable.boomband.services.WearableService;

public class Init {
    public static void execute(Context context) {
        // When device without LE feature, function related without effect
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || "DIABLOXPLUS".equals(Build.DEVICE)) {
            Intent intent = new Intent(context, WearableService.class);
            context.startService(intent);

            // Alarm scheduling shares the service's guard, so devices failing the check get
            // neither.
            AlarmManagerUtil.startServiceAlarm(context);
            AlarmManagerUtil.startCompletionRateAlarm(context);
        }
    }
}
