/*
 * Switches the phone into or out of a sleep mode in response to incoming sleep settings.
 * onSleepSettingsComing takes the newest setting, drops it if it is older than eight hours, and
 * posts its state to a handler after a 3-second delay. The handler calls setSilentMode. On
 * entering sleep, setSilentMode may silence the ringer, posts an ongoing notification, records the
 * device mode and broadcasts the state. Leaving sleep undoes each of these steps. mStoredAudioMode
 * carries the ringer mode saved on entering sleep through to the exit, where it is restored.
 */
package com.obdarel.wearable.boomband.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.sleep.SleepSettingDetail;
import com.obdarel.wearable.boomband.sleep.SleepSettingState;
import com.obdarel.wearable.boomband.ui.activities.FlipActivity;

import java.util.Calendar;
import java.util.List;

public class SilentSleepManager {
    public final static String TAG = "SilentSleepManager";

    private Context mContext;

    /**
     * The single instance. It keeps the Context from the first getInstance call, and contexts
     * passed later are ignored.
     */
    private static SilentSleepManager self;

    private Handler mHandler;

    public final static int MSG_SET_SILENT_SLEEP_MODE = 1;

    /**
     * -1 means nothing to restore: this class has not silenced the ringer since it last restored it.
     */
    private int mStoredAudioMode = -1;

    public static final int TIME_SEND_DELAY = 3000;

    public static final long Abandon_Time_Duration = 8 * 60 * 60 * 1000; // 8 hours in milliseconds
    private static final int NOTIFICATION_ID = 1000;
    
    private SilentSleepManager(Context aContext) {
        this.mContext = aContext;
        // A Handler built without a Looper argument binds to the creating thread's Looper. The
        // first getInstance call must therefore come from a thread that has one, and messages are
        // handled on that thread.
        mHandler = new MyHandler();
    }

    public static SilentSleepManager getInstance(Context aContext) {
        synchronized (SilentSleepManager.class) {
            if (self == null) {
                self = new SilentSleepManager(aContext);
            }
            return self;
        }
    }

    /**
     * Only the last entry of the list is applied, and earlier ones are ignored. Null or empty
     * input does nothing.
     */
    public void onSleepSettingsComing(List<SleepSettingDetail> aSleepSettingDetails) {
        if (aSleepSettingDetails != null && aSleepSettingDetails.size() > 0) {
            SleepSettingDetail setting = aSleepSettingDetails
                    .get(aSleepSettingDetails.size() - 1);
            if (setting != null) {
                LogUtil.d(TAG, "onSleepSettingsComing setting not null");
                // A setting is applied only if it is between 0 and 28800 seconds old: one made an
                // hour ago passes, while one with a future timestamp or from yesterday is dropped.
                long now = Calendar.getInstance().getTimeInMillis() / 1000;
                // timestamps are in seconds, the duration is in milliseconds
                if ((now - setting.getTimestampS()) >= 0
                        && (now - setting.getTimestampS()) < Abandon_Time_Duration / 1000) {
                    // Removing any pending change first means only the newest setting within the
                    // delay takes effect. Two settings arriving a second apart apply the second, 3
                    // s after it arrived.
                    mHandler.removeMessages(MSG_SET_SILENT_SLEEP_MODE);
                    Message msg = new Message();
                    msg.what = MSG_SET_SILENT_SLEEP_MODE;
                    // The state travels as its enum ordinal, which the handler compares with the
                    // ordinal of SLEEP_MODE.
                    msg.arg1 = setting.getState().ordinal();
                    mHandler.sendMessageDelayed(msg, TIME_SEND_DELAY);
                    LogUtil.d(TAG, "send message MSG_SET_SILENT_SLEEP_MODE");
                }
            }
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_SILENT_SLEEP_MODE: {
                    // Any state other than SLEEP_MODE counts as leaving sleep.
                    setSilentMode(msg.arg1 == SleepSettingState.SLEEP_MODE
                            .ordinal());
                    break;
                }
            }
        }
    }

    /**
     * Decoded on the first notification and reused afterwards.
     */
    private Bitmap mNotificationBitmap;

    /**
     * Entering sleep silences the ringer only when the silent-sleep preference is on, but in every
     * case it posts the notification, sets device mode 1 and broadcasts true. Leaving sleep
     * restores the saved ringer mode if one is held, sets device mode 0, cancels the notification
     * and broadcasts false.
     */
    public void setSilentMode(boolean aEnterIntoSilent) {
        AudioManager am = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        int ringMode = am.getRingerMode();
        Intent intent = new Intent(
                Constants.ACTION_TRANSACTION_SLEEPSTATE_INTENT);
        if (aEnterIntoSilent) {
            if (AlarmPreference.getInstance(mContext).getSilentSleepState()) {
                if (ringMode != AudioManager.RINGER_MODE_SILENT) {
                    // The prior mode is saved only when this class changes it. If the ringer is
                    // already silent, or silent sleep is off, the mode saved when this sleep
                    // silenced it (or -1) stays.
                    mStoredAudioMode = ringMode;
                    am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            }
            sendNotification();
            AlarmPreference pref = AlarmPreference.getInstance(mContext);
            // 1: sleep mode
            pref.setDeviceMode(1);
            intent.putExtra(Constants.EXTRA_TRANSACTION_SLEEPSTATE_INTENT, true);
        } else {
            // Restores the mode saved on entering sleep, once.
            if (-1 != mStoredAudioMode) {
                am.setRingerMode(mStoredAudioMode);
                mStoredAudioMode = -1;
            }
            AlarmPreference pref = AlarmPreference.getInstance(mContext);
            // 0: normal mode
            pref.setDeviceMode(0);
            intent.putExtra(Constants.EXTRA_TRANSACTION_SLEEPSTATE_INTENT,
                    false);
            cancelNotification();
        }
        // Sent on both paths, with the new state in EXTRA_TRANSACTION_SLEEPSTATE_INTENT, so
        // receivers hear of every call.
        mContext.sendBroadcast(intent);
    }

    /**
     * Posts a notification under NOTIFICATION_ID that opens FlipActivity. Its text follows the
     * silent-sleep preference, saying whether the ringer was muted. Posting again with the same id
     * replaces the shown notification rather than adding a second one.
     */
    private void sendNotification() {
        PendingIntent sleepModePendingIntent = PendingIntent.getActivity(
                mContext, 0, new Intent(mContext, FlipActivity.class), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext);
        builder.setContentTitle(mContext.getString(R.string.app_name));
        if (AlarmPreference.getInstance(mContext).getSilentSleepState()) {
            builder.setContentText(mContext
                    .getString(R.string.str_notification_text_mute));
        } else {
            builder.setContentText(mContext
                    .getString(R.string.str_notification_text_normal));
        }
        builder.setSmallIcon(R.drawable.ic_silent_sleep_notify);
        if (mNotificationBitmap == null) {
            mNotificationBitmap = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.ic_launcher);
        }
        builder.setLargeIcon(mNotificationBitmap);
        // Ongoing and not auto-cancelled, so the notification stays until cancelNotification
        // removes it on leaving sleep.
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentIntent(sleepModePendingIntent);

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Removes the notification by the same id that sendNotification used.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
