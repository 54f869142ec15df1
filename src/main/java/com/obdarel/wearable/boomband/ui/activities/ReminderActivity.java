/*
 * Screen for the band's reminder settings, where each row either flips a switch or opens a dialog
 * or another screen. The public static *Clicked helpers take the manager, context and views as
 * arguments, so they rely on no instance field. They write each choice into AlarmPreference, and
 * only the anti-lost choice is also sent through SettingsSyncManager. onResume reloads every
 * switch and the task time from preferences, registers a receiver and makes this activity the sync
 * listener, and onPause unregisters the receiver. A waiting banner stays up while a sync is
 * pending; onSettingsSyncComplete swaps in the success text and the handler hides the banner one
 * second later.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.alarm.AlarmManagerUtil;
import com.obdarel.wearable.boomband.alarm.CompletionRateAlarmTime;
import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.sync.SettingsSyncManager;
import com.obdarel.wearable.boomband.sync.SettingsSyncManagerListener;
import com.obdarel.wearable.boomband.util.Constants;

public class ReminderActivity extends Activity
		implements SettingsSyncManagerListener {
	
	private static final String TAG = "ReminderActivity";
	
	/**
	 * Message code that tells mHandler to hide the sync banner; onSettingsSyncComplete sends it.
	 */
	private static final int MSG_UPDATE_SYNC_AREA  = 1;
	/**
	 * Delay in milliseconds between showing the success text and hiding the banner, so 1000 keeps
	 * it visible for one second.
	 */
	private static final int UPDATE_SYNC_AREA_DISPLAY_TIMEOUT  = 1000;
	
	private ImageButton mBackButton;
	
	private RelativeLayout mSyncInfoArea;
	private TextView mSyncInfoText;
	
	
	private LinearLayout mAlarmArea;
	private ImageView mAlarmButton;
	private TextView mAlarmStatus;

	private LinearLayout mAntiLostArea;
	private Switch mAntiLostSwitch;

	private LinearLayout mIncomingCallArea;
	private Switch mIncomingCallSwitch;

	private LinearLayout mSyncSleepArea;
	private Switch mSyncSleepSwitch;

	private LinearLayout mTaskRemindArea;
	private TextView mTaskRemindTime;
	private Switch mTaskRemindSwitch;

	private SettingsSyncManager mSyncManager;

	/**
	 * Handles the delayed hide of the banner; any other what value is ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_SYNC_AREA:
				mSyncInfoArea.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	

	/**
	 * The switch's current checked state is the wanted value. When the preference reports the
	 * dialog not yet shown and the user turns the switch on, saving waits for the dialog: OK saves
	 * true and sends it to the band. Cancelling saves nothing. In every other case, turning off
	 * included, the value is saved and sent at once.
	 */
	public static void antiLostClicked(final SettingsSyncManager sm, final Context context,
			final Switch switcher) {
		AlarmPreference pref = AlarmPreference.getInstance(context);
		boolean on = switcher.isChecked();

		if (!pref.getMyphoneAntiDialogShowed() && on) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.reminders_shake_anti_lost);
			builder.setMessage(R.string.setting_anti_lost_dialog_content);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							AlarmPreference pref = AlarmPreference.getInstance(context);
							switcher.setChecked(true);
							pref.setMyphoneAntiLostStateAlerted(true);
							sm.updatePhoneLossSetting(true);
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancel (back key or a touch outside) turns the switch off again, so it does
					// not show on while nothing was saved.
					switcher.setChecked(false);
				}
			});
			builder.create().show();
		} else {
			pref.setMyphoneAntiLostStateAlerted(on);
			sm.updatePhoneLossSetting(on);
		}
	}

	/**
	 * When getCallingAlarmState is false, the alerted state is set before the dialog opens, so the
	 * dialog appears at most once even if it is dismissed without OK. Dismissing it opens nothing.
	 * Later clicks go straight to CallRemindActivity.
	 */
	public static void incomingCallClicked(final SettingsSyncManager sm, final Context context) {
		AlarmPreference pref = AlarmPreference.getInstance(context);
		boolean isFirst = !pref.getCallingAlarmState();

		if (isFirst) {
			pref.setCallingAlarmStateAlerted();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.reminders_shake_call_reminder);
			builder.setMessage(R.string.setting_calling_alarm_dialog_content);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							Intent intent = new Intent(context, CallRemindActivity.class);
							context.startActivity(intent);
						}
					});
			builder.create().show();
		} else {
			Intent intent = new Intent(context, CallRemindActivity.class);
			context.startActivity(intent);
		}
	}

	/**
	 * Saves only the local preference; nothing is sent through the sync manager.
	 */
	public static void syncSleepClicked(final Context context, final Switch switcher) {
		boolean on = switcher.isChecked();

		AlarmPreference.getInstance(context).setSilentSleepState(on);
	}

	/**
	 * Opens a 24-hour picker seeded with the stored time, and cancelling changes nothing. On set,
	 * the label is updated if one was given (null is allowed), the time is saved and the alarm is
	 * started. For example, hour 7 and minute 5 display as "07:05".
	 */
	public static void taskRemindClicked(final Context context, final TextView remindTime) {
		AlarmPreference pref = AlarmPreference.getInstance(context);
		CompletionRateAlarmTime cmpTime = pref.getCompletionRateTime();
		TimePickerDialog tpd = new TimePickerDialog(
				context, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker timePicker, int hour,
							int minute) {
						if (remindTime != null) {
							remindTime.setText(String.format("%02d:%02d", hour, minute));
						}

						CompletionRateAlarmTime cmpTime = new CompletionRateAlarmTime();
						cmpTime.hour = hour;
						cmpTime.minute = minute;

						AlarmPreference.getInstance(context).saveCompletionRateTime(cmpTime);
		                // Runs after the save; the call receives only the context, not the chosen
		                // time.
		                AlarmManagerUtil.startCompletionRateAlarm(context);
					}
				}, cmpTime.hour, cmpTime.minute, true);
		tpd.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder);

		mBackButton = (ImageButton)findViewById(R.id.my_warn_setting_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// The banner starts hidden and onResume decides whether it shows.
		mSyncManager = SettingsSyncManager.getInstance(this);
		mSyncInfoArea = (RelativeLayout)findViewById(R.id.reminder_sync_waiting_area);
		mSyncInfoArea.setVisibility(View.GONE);
		mSyncInfoText = (TextView)findViewById(R.id.reminder_sync_waiting_text);

		mAlarmArea = (LinearLayout)findViewById(R.id.reminder_clock_alarm_setting_area);
		mAlarmArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(
						ReminderActivity.this, ClockAlarmActivity.class);
				startActivity(intent);
			}
		});
		mAlarmStatus = (TextView)findViewById(R.id.reminder_clock_alarm_status);
		mAlarmButton = (ImageView)findViewById(R.id.reminder_clock_alarm_setting);
		mAlarmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(
						ReminderActivity.this, ClockAlarmActivity.class);
				startActivity(intent);
			}
		});

		mAntiLostArea = (LinearLayout)findViewById(R.id.reminder_anti_lost_area);
		// The row toggles the switch first so antiLostClicked reads the new state, just as a tap
		// on the switch itself toggles it before its listener runs. The banner is shown after
		// every change, even while the first-time dialog is still waiting.
		mAntiLostArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mAntiLostSwitch.toggle();
				antiLostClicked(mSyncManager, ReminderActivity.this, mAntiLostSwitch);
				mSyncInfoText.setText(R.string.str_sync_waiting_notify);
				mSyncInfoArea.setVisibility(View.VISIBLE);
			}
		});
		mAntiLostSwitch = (Switch)findViewById(R.id.reminder_anti_lost_switch);
		mAntiLostSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				antiLostClicked(mSyncManager, ReminderActivity.this, mAntiLostSwitch);
				mSyncInfoText.setText(R.string.str_sync_waiting_notify);
				mSyncInfoArea.setVisibility(View.VISIBLE);
			}
		});

		mIncomingCallArea = (LinearLayout)findViewById(R.id.reminder_incoming_call_area);
		// The row opens the call reminder flow, while a tap on the switch only saves on or off.
		mIncomingCallArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				incomingCallClicked(mSyncManager, ReminderActivity.this);
			}
		});
		mIncomingCallSwitch = (Switch)findViewById(R.id.reminder_incoming_call_switch);
		mIncomingCallSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				AlarmPreference pref = AlarmPreference.getInstance(ReminderActivity.this);
				boolean on = mIncomingCallSwitch.isChecked();

				pref.setCallingAlarmSwitcher(on);
			}
		});

		mSyncSleepArea = (LinearLayout)findViewById(R.id.reminder_client_sync_sleep_area);
		// Same toggle-then-save order as the anti-lost row.
		mSyncSleepArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSyncSleepSwitch.toggle();
				syncSleepClicked(ReminderActivity.this, mSyncSleepSwitch);
			}
		});
		mSyncSleepSwitch = (Switch)findViewById(R.id.reminder_client_sync_sleep_switch);
		mSyncSleepSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				syncSleepClicked(ReminderActivity.this, mSyncSleepSwitch);
			}
		});


		mTaskRemindArea = (LinearLayout)findViewById(R.id.reminder_client_task_remind_area);
		// Only the row opens the time picker; the switch stores the enabled flag separately from
		// the time.
		mTaskRemindArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				taskRemindClicked(ReminderActivity.this, mTaskRemindTime);
			}
		});
		mTaskRemindTime = (TextView)findViewById(R.id.reminder_client_task_remind_time);

		mTaskRemindSwitch = (Switch)findViewById(R.id.reminder_client_task_remind_switch);
		mTaskRemindSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				boolean on = ((Switch)view).isChecked();

				AlarmPreference pref = AlarmPreference.getInstance(ReminderActivity.this);
				pref.saveCompletionRateSwitch(on);

			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(Constants.ACTION_UPDATE_WARN_ACTIVITY_INTENT);
        registerReceiver(mReceiver, intentFilter);

		mSyncManager.setSyncCompleteListener(this);
		if (mSyncManager.getIsSyncCompleted()) {
			mSyncInfoArea.setVisibility(View.GONE);
			mSyncInfoText.setText(R.string.str_sync_suc_notify);
		} else
			mSyncInfoArea.setVisibility(View.VISIBLE);

		AlarmPreference pref = AlarmPreference.getInstance(this);

		// Calling setChecked in code does not fire OnClickListener, so reloading the switches
		// resends nothing to the band.
		boolean on = pref.getMyphoneAntiLostState();
		mAntiLostSwitch.setChecked(on);

		on = pref.getCallingAlarmSwitcher();
		mIncomingCallSwitch.setChecked(on);

		on = pref.getSilentSleepState();
		mSyncSleepSwitch.setChecked(on);

		CompletionRateAlarmTime cmpTime = pref.getCompletionRateTime();
		// Same "%02d:%02d" format the picker uses, so 9 and 30 read "09:30".
		mTaskRemindTime.setText(String.format("%02d:%02d", cmpTime.hour, cmpTime.minute));
		on = pref.getCompletionRateSwitch();
		mTaskRemindSwitch.setChecked(on);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must match the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onSettingsSyncComplete() {
		mHandler.post(new Runnable() {
			public void run() {
				mSyncInfoText.setText(R.string.str_sync_suc_notify);
			}
		});
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SYNC_AREA, UPDATE_SYNC_AREA_DISPLAY_TIMEOUT);
	}

	/**
	 * Registered only between onResume and onPause, with a filter for the single action it checks.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (Constants.ACTION_UPDATE_WARN_ACTIVITY_INTENT.equals(action)) {
			}
		}
	};

}
