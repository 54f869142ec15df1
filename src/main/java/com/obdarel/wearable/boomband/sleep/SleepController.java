/*
 * Reads, builds and stores sleep records on AsyncTask threads, with callbacks delivered on the
 * main thread. Mode-change batches from addSleepSettingTask go through dealWithSleepSetting. It
 * opens a SleepDuration row on entering sleep mode and closes it on returning to sport mode,
 * keeping the open start time in SleepPreference so a sleep can span batches. getMaxSleepSomeDays
 * queries durations in a time range. constructSleepList then gives each duration the detail
 * readings that fall inside it, and the longest per day is kept. saveSleepToDb bulk-inserts raw
 * detail readings.
 */
package com.obdarel.wearable.boomband.sleep;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.obdarel.wearable.boomband.database.SleepDao;
import com.obdarel.wearable.boomband.preference.SleepPreference;
import com.obdarel.wearable.boomband.util.Constants;
import com.obdarel.wearable.boomband.util.LogUtil;
import com.obdarel.wearable.boomband.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SleepController {
    private static final String TAG = "SleepController";

    public interface SleepDetailListener {
        public void onReceive(List<SleepDetail> sleepDetails);
    }

    /**
     * Results arrive on the main thread, because getSleeps calls onReceive from onPostExecute.
     */
    public interface SleepListener {
        public void onReceive(List<Sleep> sleeps);
    }

    public interface SleepSettingDetailListener {
        public void onReceive(List<SleepSettingDetail> sleepSettingDetails);
    }

    // getting max sleep duration from some days
    public static void getMaxSleepSomeDays(final Context context, int days,
            final SleepListener listener) {
        // The calendar only supplies the current time. The range runs from
        // TimeUtil.getDayStartTimestamp(days) up to now, and both ends are divided down from
        // milliseconds to match the second-based SleepDuration times.
        Calendar calendar = GregorianCalendar.getInstance();
        long startTimeS = TimeUtil.getDayStartTimestamp(days) / 1000L;
        long endTimeS = calendar.getTimeInMillis() / 1000L;

        getSleeps(context, startTimeS, endTimeS, new SleepListener() {

            @Override
            public void onReceive(List<Sleep> sleeps) {
                // With no listener the per-day reduction is skipped, though the query has already
                // run.
                if (null != listener) {
                    List<Sleep> maxSleeps = getMaxSleepSomeDays(sleeps);
                    listener.onReceive(maxSleeps);
                }
            }
        });
    }

    /**
     * Pick out the longest sleep duration of each day
     */
    private static List<Sleep> getMaxSleepSomeDays(List<Sleep> sleeps) {
        // keyed by the start of the day the sleep ended on, in seconds
        HashMap<Long, Sleep> sleepMap = new HashMap<Long, Sleep>();
        // Example: two sleeps ending on the same day with totals 3600 and 25200 leave only the
        // 25200 one. On equal totals the first one seen stays, because the comparison is strict.
        for (Sleep sleep : sleeps) {
            long dayStartTimestampS = TimeUtil.getDayStartTimestamp(sleep.getSleepDuration()
                    .getEndTime() * 1000L) / 1000L;
            if (sleepMap.containsKey(dayStartTimestampS)) {
                Sleep tempSleep = sleepMap.get(dayStartTimestampS);
                if (tempSleep.getSleepDuration().getTotalTime() < sleep.getSleepDuration()
                        .getTotalTime()) {
                    sleepMap.put(dayStartTimestampS, sleep);
                }
            } else {
                sleepMap.put(dayStartTimestampS, sleep);
            }
        }
        // The list comes out in HashMap iteration order, not by day, so callers that need
        // chronological order must sort it.
        return getValues(sleepMap);
    }

    /**
     * Copies only the map's values into a new list and drops the day keys.
     */
    private static List<Sleep> getValues(HashMap<Long, Sleep> sleepMap) {
        List<Sleep> list = new ArrayList<Sleep>();
        Iterator<Map.Entry<Long, Sleep>> it = sleepMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Sleep> entry = it.next();
            list.add(entry.getValue());
        }
        return list;
    }

    private static void getSleeps(final Context context, final long startTimeS, final long endTimeS,
            final SleepListener listener) {
        // THREAD_POOL_EXECUTOR lets this read run alongside the serial save tasks. The range
        // arrives as boxed params rather than through the captured finals.
        new AsyncTask<Object, Void, List<Sleep>>() {
            @Override
            protected List<Sleep> doInBackground(Object... params) {
                Context context = (Context) params[0];
                long startTime = (Long) params[1];
                long endTime = (Long) params[2];
                // Details are fetched for the durations just found, and constructSleepList then
                // splits them per duration.
                List<SleepDuration> sleepDurations = SleepDao.selectSleepDuration(
                        context.getContentResolver(), startTime, endTime);
                List<SleepDetail> sleepDetails = SleepDao.selectSleepDetail(
                        context.getContentResolver(), sleepDurations);
                return constructSleepList(sleepDurations, sleepDetails);
            }

            @Override
            protected void onPostExecute(List<Sleep> result) {
                super.onPostExecute(result);
                if (null != listener) {
                    listener.onReceive(result);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, startTimeS, endTimeS);
    }

    public static void saveSleepToDb(final Context context, final List<SleepDetail> sleepDetails,
            final boolean dirty) {
        // A null context or an empty list makes this a silent no-op, and no task is created.
        if (null != context && null != sleepDetails && sleepDetails.size() > 0) {
            // create job thread
            new AsyncTask<Object, Void, Object>() {

                @Override
                protected Object doInBackground(Object... arg) {
                    Context context = (Context) arg[0];
                    @SuppressWarnings("unchecked")
                    List<SleepDetail> sleepDetails = (List<SleepDetail>) arg[1];
                    Boolean dirty = (Boolean) arg[2];
                    // The dirty flag passes through unchanged to the bulk insert.
                    SleepDao.bulkInsertSleepDetail(context.getContentResolver(), sleepDetails, dirty);
                    return null;
                }
            }.execute(context, sleepDetails, dirty);
        }
    }

    /**
     * SERIAL_EXECUTOR runs the batches one at a time in submission order. This lets one batch's
     * insert and preference write land before the next batch reads them. A null list still starts
     * a task, and dealWithSleepSetting ignores it.
     */
    public static void addSleepSettingTask(final Context context,
            final List<SleepSettingDetail> sleepSettingDetails) {
        // create job thread
        new AsyncTask<Object, Void, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                Context context = (Context) params[0];
                @SuppressWarnings("unchecked")
                List<SleepSettingDetail> sleepSettingDetails = (List<SleepSettingDetail>) params[1];
                dealWithSleepSetting(context, sleepSettingDetails);
                return null;
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context, sleepSettingDetails);
    }

    /**
     * Walks the batch as a state machine over consecutive entries. Example batch [SLEEP@1000,
     * SPORT@5000]: a row (1000, open) is inserted and the preference is set to 1000. The row is
     * then updated to (1000, 5000), the preference is set to 0, and a completion broadcast
     * follows.
     */
    private static void dealWithSleepSetting(Context context,
            List<SleepSettingDetail> sleepSettingDetails) {
        if (null != sleepSettingDetails) {
            ContentResolver cr = context.getContentResolver();
            SleepSettingState previousState = null;
            // This -1 is never read, since the sleep-to-sport branch only runs after a SLEEP_MODE
            // step has set the real value.
            long previousTimestampS = -1;

            for (SleepSettingDetail sleepSettingDetail : sleepSettingDetails) {
                SleepSettingState state = sleepSettingDetail.getState();
                long timestampS = sleepSettingDetail.getTimestampS();
                LogUtil.d(TAG, "state:" + state + ", previousState:" + previousState);
                // Every SLEEP_MODE entry inserts a new open row with end 0, whatever the previous
                // state. The start is saved only if the insert did not return -1.
                if (state == SleepSettingState.SLEEP_MODE) {
                    LogUtil.d(TAG, "enter sleep");
                    SleepDuration sleepDuration = new SleepDuration(timestampS);
                    long ret = SleepDao.insertSleepDuration(cr, sleepDuration, true);
                    if (ret != -1) {
                        // save lastStartTime in SleepPreference
                        SleepPreference.getInstance(context).saveLastStartTimeS(timestampS);
                    }
                    LogUtil.d(TAG, "insert sleep duration ret:" + ret);
                } else if (state == SleepSettingState.SPORT_MODE
                        && previousState == SleepSettingState.SLEEP_MODE) {
                    LogUtil.d(TAG, "enter sport");
                    // Pairs the sleep start from the previous entry with this sport timestamp.
                    // Writing 0 to the preference marks that nothing is left open.
                    SleepDuration sleepDuration = new SleepDuration(previousTimestampS, timestampS);
                    long ret = SleepDao.updateSleepDuration(cr, sleepDuration, true);
                    if (ret != -1) {
                        // clear lastStartTime in SleepPreference
                        SleepPreference.getInstance(context).saveLastStartTimeS(0);
                    }
                    LogUtil.d(TAG, "update sleep duration ret:" + ret);
                } else if (state == SleepSettingState.SPORT_MODE && previousState == null) {
                    // A stored 0 means the last sleep was already closed, so neither inner branch
                    // runs. Any other value is taken as the open start: with 1000 stored and sport
                    // at 5000, the row (1000, 5000) is written and the preference is left as is.
                    long prefTimeS = SleepPreference.getInstance(context).getLastStartTimeS();
                    LogUtil.d(TAG, "prefTimeS:" + prefTimeS);
                    if (-1 == prefTimeS) {
                        // no saved start time, check whether the last SleepDuration is still open
                        SleepDuration sleepDuration = SleepDao.selectLastSleepDuration(cr);
                        if (sleepDuration != null && sleepDuration.getEndTime() == 0) {
                            // record endTime
                            sleepDuration.setEndTime(timestampS);
                            long ret = SleepDao.updateSleepDuration(cr, sleepDuration, true);
                            LogUtil.d(TAG, "update sleep duration ret:" + ret);
                        }
                    } else if (0 != prefTimeS) {
                        // record endTime
                        SleepDao.updateSleepDuration(cr, new SleepDuration(prefTimeS, timestampS),
                                true);
                    }
                }
                // A SPORT_MODE entry after another SPORT_MODE changes nothing in storage but still
                // moves the previous state forward.
                previousState = state;
                previousTimestampS = timestampS;
            }
            // The broadcast goes out only when the batch ends in sport mode; a batch ending in
            // SLEEP_MODE sends nothing.
            if (null != context && sleepSettingDetails.size() > 0
                    && sleepSettingDetails.get(sleepSettingDetails.size() - 1).getState() == SleepSettingState.SPORT_MODE) {
                Intent intent = new Intent(
                        Constants.ACTION_SLEEP_SETTING_STORE_COMPLETE);
                context.sendBroadcast(intent);

            }
        }
    }

    /**
     * Builds one Sleep per duration, in the order the DAO returned them, even when no detail falls
     * inside.
     */
    private static List<Sleep> constructSleepList(List<SleepDuration> sleepDurations,
            List<SleepDetail> sleepDetails) {
        List<Sleep> sleeps = new ArrayList<Sleep>();
        Calendar time = GregorianCalendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        for (SleepDuration sleepDuration : sleepDurations) {
            long startTimeS = sleepDuration.getStartTime();
            long endTimeS = sleepDuration.getEndTime();
            int fixed = sleepDuration.getFixed();
            List<SleepDetail> sleepDetailResults = new ArrayList<SleepDetail>();

            // add the fixed state as a detail at the start time
            if (fixed > 0) {
                // A fixed code above 0 adds a synthetic detail at the start time, dated in
                // yyyy-MM-dd form, with state SleepState.valueOf(fixed). A fixed of 0, the default
                // from the two-argument constructor, adds nothing.
                time.setTimeInMillis(1000L * startTimeS);
                sleepDetailResults.add(new SleepDetail(startTimeS, sdf.format(time.getTime()),
                        SleepState.valueOf(fixed)));
            }

            // details are taken as ascending by timestamp, so stop past the end time
            for (SleepDetail sleepDetail : sleepDetails) {
                // Both bounds are inclusive, so a reading exactly on a shared boundary joins both
                // durations. For example, a detail at 5000 lands in both 1000–5000 and 5000–9000.
                if (startTimeS <= sleepDetail.getTimestampS()
                        && sleepDetail.getTimestampS() <= endTimeS) {
                    sleepDetailResults.add(sleepDetail);
                }

                // Each duration's scan starts again from the first detail; the break only cuts off
                // the tail past endTimeS.
                if (sleepDetail.getTimestampS() > endTimeS) {
                    break;
                }
            }
            sleeps.add(new Sleep(sleepDuration, sleepDetailResults));
        }

        return sleeps;
    }
}
