/*
 * Hands the work to an AsyncTask so database access stays off the calling thread. In the
 * background each detail is written through SportDao, the day of every written detail is
 * collected, and the stored day summaries from the earliest such day on are read back and
 * broadcast for the touched days only.
 */
package com.obdarel.wearable.boomband.sport;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.obdarel.wearable.boomband.database.SportDao;
import com.obdarel.wearable.boomband.util.Constants;
import com.obdarel.wearable.boomband.util.TimeUtil;

import java.util.List;
import java.util.TreeSet;

/**
 * Stores the band's sport records and tells the screens the new totals of each day they touch.
 */
public class SportController {
    private static final String TAG = "SportController";

    public interface SportListener {
        public void onReceive(List<Sport> sports);
    }

    /**
     * Writes every detail (timestamps in seconds) on the serial executor, then broadcasts
     * BRACELET_DATA_COLLECT once per touched day with that day's sums read back from
     * sport_summary.
     */
    public static void saveSportData(final Context context, final List<Sport> sports) {
        // Null or empty input starts no task and sends nothing.
        if (null == context || null == sports || sports.isEmpty()) {
            return;
        }
        new AsyncTask<Object, Void, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                ContentResolver cr = context.getContentResolver();
                // A TreeSet sorts and de-duplicates the day starts: many details from one day add
                // one key, and first() is the earliest day.
                TreeSet<Long> days = new TreeSet<Long>();
                for (Sport sport : sports) {
                    if (null == sport.getSportDetails()) {
                        continue;
                    }
                    for (SportDetail detail : sport.getSportDetails()) {
                        // Only a result of 1 counts as a stored row; a detail with any other
                        // result adds no day.
                        if (SportDao.replaceSportDetail(cr, detail, true) == 1) {
                            // Seconds are turned into milliseconds for TimeUtil; the day key must
                            // be in the form getTimestampS returns for the contains check below to
                            // match.
                            days.add(TimeUtil.getDayStartTimestamp(detail.getTimestampS() * 1000L));
                        }
                    }
                }
                if (days.isEmpty()) {
                    return null;
                }
                // One query covers every day from the earliest touched one; example: rows on day 1
                // and day 3 read summaries for days 1 to 3, and day 2 is skipped below.
                for (SportSummary summary : SportDao.selectSportSummary(cr, days.first())) {
                    if (days.contains(summary.getTimestampS())) {
                        Intent intent = new Intent(Constants.BRACELET_DATA_COLLECT_INTENT);
                        intent.putExtra(Constants.Key_Date_For_Data_From_Bracelet, summary.getDate());
                        intent.putExtra(Constants.Key_Sum_Steps_For_Data_From_Bracelet, summary.getSteps());
                        intent.putExtra(Constants.Key_Sum_Calories_For_Data_From_Bracelet, summary.getCalories());
                        intent.putExtra(Constants.Key_Sum_Distance_For_Data_From_Bracelet, summary.getDistance());
                        context.sendBroadcast(intent);
                    }
                }
                return null;
            }
        }.execute();
    }
}
