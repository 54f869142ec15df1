/*
 * One process-wide instance marks each changed setting pending, sends it over BlueTooth at once,
 * resends it on each reconnect, and clears it only when the band acks the newest send. A version
 * per setting makes an ack for an older value leave the newer one pending. State is guarded by the
 * instance lock, which the ack callback also takes, and the listener is called after the lock is
 * released. getInstance(Context) must run first: the no-argument form returns null until then.
 */
package com.obdarel.wearable.boomband.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obdarel.wearable.boomband.ble.model.Clock;
import com.obdarel.wearable.boomband.ble.stack.BlueTooth;
import com.obdarel.wearable.boomband.clock.provider.Alarm;
import com.obdarel.wearable.boomband.preference.AlarmPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Sends the settings the band keeps (anti-lost, alarm clocks) and reports when the band has them.
 * A setting the band has not acked stays pending and is sent again when the band next connects
 * (action.wearable.ble.connect.status 5).
 */
public class SettingsSyncManager {
    private static SettingsSyncManager sInstance;

    private final Context mContext;
    private SettingsSyncManagerListener mListener;
    private boolean mAntiLost;
    private boolean mAntiLostPending;
    /**
     * Raised on each change and captured by each send; only an ack whose captured version is still
     * current clears the pending flag.
     */
    private int mAntiLostVersion;
    private boolean mClocksPending;
    private int mClocksVersion;

    public static synchronized SettingsSyncManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context lets the singleton outlive any activity; its receiver stays
            // registered for the instance's whole life.
            sInstance = new SettingsSyncManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public static synchronized SettingsSyncManager getInstance() {
        return sInstance;
    }

    private SettingsSyncManager(Context context) {
        mContext = context;
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only status 5 resends; every other status, or a missing extra (-1), is ignored.
                if (intent.getIntExtra("extra.wearable.ble.connect.status", -1) == 5) {
                    resendPending();
                }
            }
        }, new IntentFilter("action.wearable.ble.connect.status"));
    }

    public synchronized void updatePhoneLossSetting(boolean on) {
        mAntiLost = on;
        mAntiLostPending = true;
        mAntiLostVersion++;
        sendAntiLost();
    }

    public synchronized void notifyClockAlarmChanged() {
        mClocksPending = true;
        mClocksVersion++;
        sendClocks();
    }

    public synchronized void setSyncCompleteListener(SettingsSyncManagerListener listener) {
        mListener = listener;
    }

    public synchronized boolean getIsSyncCompleted() {
        return !mAntiLostPending && !mClocksPending;
    }

    /**
     * Takes the lock because it runs from the receiver, apart from the public calls.
     */
    private synchronized void resendPending() {
        if (mAntiLostPending) {
            sendAntiLost();
        }
        if (mClocksPending) {
            sendClocks();
        }
    }

    /**
     * Callers hold the instance lock, so the value and its version are read together.
     */
    private void sendAntiLost() {
        final int version = mAntiLostVersion;
        BlueTooth.getInstance().setAntiLost(new Acked() {
            @Override
            void done() {
                // Example: on (version 1) then off (version 2) in quick succession; the ack of the
                // first send finds 1 != 2 and leaves the setting pending until the second is
                // acked.
                if (version == mAntiLostVersion) {
                    mAntiLostPending = false;
                }
            }
        }, mAntiLost);
    }

    private void sendClocks() {
        final int version = mClocksVersion;
        BlueTooth.getInstance().setClocks(new Acked() {
            @Override
            void done() {
                if (version == mClocksVersion) {
                    mClocksPending = false;
                }
            }
        }, getClocks());
    }

    /** The enabled alarms, or none when all alarms are switched off. */
    private List<Clock> getClocks() {
        List<Clock> clocks = new ArrayList<Clock>();
        // With the master switch off the band is sent an empty list.
        if (!AlarmPreference.getInstance(mContext).getClockAlarmAllEnabled()) {
            return clocks;
        }
        for (Alarm alarm : Alarm.getAlarms(mContext)) {
            if (alarm.enabled) {
                // a one-shot alarm rings at its next occurrence
                Calendar next = Calendar.getInstance();
                next.set(Calendar.HOUR_OF_DAY, alarm.hour);
                next.set(Calendar.MINUTE, alarm.minutes);
                next.set(Calendar.SECOND, 0);
                // Example: at 07:30 an alarm set for 07:00 gets tomorrow's date and one for 08:00
                // today's.
                if (!next.after(Calendar.getInstance())) {
                    next.add(Calendar.DAY_OF_YEAR, 1);
                }
                // Calendar months start at 0, so adding 1 gives 1 to 12.
                clocks.add(new Clock(alarm.id, next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1,
                        next.get(Calendar.DAY_OF_MONTH), alarm.hour, alarm.minutes, alarm.daysOfWeek));
            }
        }
        return clocks;
    }

    /** Clears a pending setting on the band's ack and tells the listener when none is left. */
    private abstract class Acked implements BlueTooth.BlueToothCommonListener {
        abstract void done();

        @Override
        public void onSuccess() {
            SettingsSyncManagerListener listener;
            synchronized (SettingsSyncManager.this) {
                done();
                // The listener is read under the lock but called outside it, and only once nothing
                // is pending.
                listener = getIsSyncCompleted() ? mListener : null;
            }
            if (listener != null) {
                listener.onSettingsSyncComplete();
            }
        }

        @Override
        public void onFailure() {
        }
    }
}
