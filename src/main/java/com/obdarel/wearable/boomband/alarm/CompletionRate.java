package com.obdarel.wearable.boomband.alarm;

import android.content.Context;

import com.obdarel.wearable.boomband.database.SportDao;
import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.preference.PlanPreference;
import com.obdarel.wearable.boomband.sport.SportSummary;
import com.obdarel.wearable.boomband.util.TimeUtil;

import java.util.List;

public class CompletionRate {
    private static final String TAG = "WarnManagerHelper";

    /*
     * Whether completionRate switch is on
     * @param Context context.
     * return true if switch is on, false otherwise.
     */
    public static boolean isOn(Context context) {
        AlarmPreference warnManager = AlarmPreference.getInstance(context);
        return warnManager.getCompletionRateSwitch();
    }

    /**
     * Get today's steps as a percentage of the target steps
     */
    public static int getFinishRateWarnPercent(Context context){
        PlanPreference planManager = PlanPreference.getInstance(context);
        long planStep = planManager.getTargetStep();
        int actualStep = 0;
        List<SportSummary> sportSummaries = SportDao.selectSportSummary(context.getContentResolver(), TimeUtil.getDayStart());
        // With no summary for today, the step count stays 0.
        if(sportSummaries.size() > 0){
            // Only the first returned summary is counted.
            actualStep = sportSummaries.get(0).getSteps();
        }
        // Integer division truncates, e.g. 4500 of 10000 steps gives 45. A target of 0 throws
        // ArithmeticException. The result can exceed 100.
        return (int) ((actualStep * 100) / planStep);
    }
}
