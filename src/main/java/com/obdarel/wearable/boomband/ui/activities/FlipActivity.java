/*
 * Drives the main dashboard: a seven-page pager of daily sport and sleep summaries, a header with
 * bracelet connection, battery and mode state, a side drawer of reminder switches, and screenshot
 * sharing and update checks. Each day's data sits in the static sBundles array. The singleton
 * FlipActivityDataLoader fills it, plan targets and sport summaries at once and sleep later by
 * callback, and each SportsSummaryFragment reads it when its page view is built. Pages are found
 * again through their day-index view tag. Broadcasts feed setConnState, updateBatteryView and the
 * pages, and mHandler runs delayed work such as the periodic date check. What onResume registers
 * and binds, onPause releases.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.boomband.AppManager;
import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.alarm.CompletionRateAlarmTime;
import com.obdarel.wearable.boomband.alarm.NotificationUtil;
import com.obdarel.wearable.boomband.ble.connectmanager.BluetoothState;
import com.obdarel.wearable.boomband.ble.stack.BlueTooth;
import com.obdarel.wearable.boomband.database.SportDao;
import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.preference.PlanPreference;
import com.obdarel.wearable.boomband.services.CheckUpdateService;
import com.obdarel.wearable.boomband.sleep.Sleep;
import com.obdarel.wearable.boomband.sleep.SleepController;
import com.obdarel.wearable.boomband.sport.SportSummary;
import com.obdarel.wearable.boomband.sync.SettingsSyncManager;
import com.obdarel.wearable.boomband.sync.SettingsSyncManagerListener;
import com.obdarel.wearable.boomband.tracker.Tracker;
import com.obdarel.wearable.boomband.ui.activities.device.AddDeviceGuidActivity_charge;
import com.obdarel.wearable.boomband.ui.bean.SportsChartFuncType;
import com.obdarel.wearable.boomband.ui.view.NumberPicker;
import com.obdarel.wearable.boomband.ui.view.SportsSummaryPage;
import com.obdarel.wearable.boomband.ui.widget.OnNumberPickerListener;
import com.obdarel.wearable.boomband.ui.widget.StepPickerDialog;
import com.obdarel.wearable.boomband.util.Constants;
import com.obdarel.wearable.boomband.util.ScreenSnapshotUtil;
import com.obdarel.wearable.boomband.util.SportsIndexCalcUtil;
import com.obdarel.wearable.boomband.util.TimeUtil;
import com.obdarel.wearable.boomband.util.VersionUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

@SuppressLint("ValidFragment")
public class FlipActivity extends Activity implements SportsSummaryPage.SummaryPageCallback, 
               View.OnClickListener, SleepController.SleepListener{
    /**
     * How long, in milliseconds, the "sync succeeded" text stays visible after the settings sync
     * completes before MSG_UPDATE_SYNC_AREA hides the sync area.
     */
    private static final int UPDATE_SYNC_AREA_DISPLAY_TIMEOUT = 1000;
    private PlanPreference mPlanManager;
    @SuppressWarnings("unused")
    public static final String TAG = "FlipActivity";
    /**
     * Index of today's page, and the number of earlier days shown. Pages run 0..DAYS, so there are
     * DAYS + 1 = 7 pages, with 0 being six days ago and 6 being today.
     */
    public static final int DAYS = 6;
    /**
     * One Bundle per page index, created once by the loader's static initializer and shared by the
     * loader, the adapter, the fragments and the sleep callbacks. Page views keep a reference to
     * these same bundles, so writing to an entry changes what that page later reads.
     */
    private static Bundle[] sBundles;
    /**
     * Current daily targets, shared statically by the activity, the loader and the fragments.
     * Calories and distance are derived from the step target and keep their previous value when
     * the derivation fails.
     */
    private static long sTargetSteps = Constants.DEFAULT_PLAN_STEP;
    private static int sTargetCalories = Constants.DEFAULT_PLAN_CALORIE;
    private static float sTargetDistances = Constants.DEFAULT_PLAN_DISTANCE;
    /**
     * Period in milliseconds (20 s) of the self-repeating MSG_Date_Check message that notices
     * midnight and reloads the pages.
     */
    public static final long Time_Date_Check_Interval = 20 * 1000;
    private static final int BACK_KEY_TIMEOUT = 3 * 1000;
    
    private DrawerLayout mDrawerFrame;
    
    private View mDrawerReminder;   
    
    private RelativeLayout mDrawerReminderControllerContainer;
    
    private ImageView mDrawerReminderController;
    
    private RelativeLayout mSyncInfoArea;
    
    private TextView mSyncInfoText;
    
    /**
     * Handler message codes. They must stay distinct from MSG_Update_Clock_Views (6) and
     * MSG_UPDATE_SYNC_AREA (7), which share the same switch.
     */
    public static final int MSG_Force_Today_Sleep_OnDraw = 4;
    private static final int MSG_UPDATE_SYNC_AREA = 7;

    public static final int MSG_Date_Check = 5;
    /**
     * Set on the first onPause and not cleared in this class. After that, every onResume schedules
     * a sleep reload, while the very first resume relies on onCreate's load.
     */
    private boolean mIsActivityPaused = false;
    private Receiver mReceiver;
    private ViewPager mViewPager;
    private boolean mIsInitViewPager = false;
    private ImageView mModeStatus;
    private ImageView mSleepModeAni, mSportModeAni;
    private AnimationDrawable mSleepAnimationDrawable, mSportAnimationDrawable;
    private Switch mShakeAlarmSwitch, mShakeAntiLostSwitch,
                        mShakeCallSwitch, mClientSyncSwitch;
    private LinearLayout mShakeCall, mShakeAlarm,
                         mClientSync, mClientTask;
    private TextView mClientTaskTime;
    private Switch mClientTaskSwitch;
    
    
  
    private MyFragmentAdapter mFragmentAdapter;
    private ImageView mImageConnState, mImageBattery;
    private TextView mTextConnState, mTextUpdate;
    private RotateAnimation mRotateAnimation;
    private ImageButton romNeedUpdateIcon;
    private SharedPreferences rompref;
    private SharedPreferences.Editor mEditor;
    // Add for check if the windows have got focus
    private boolean mIsWindowFocusUpdated = false;

    /**
     * Cached page views. getCurrentPage and getTodayPage fill them lazily from the pager by tag,
     * and onPageSelected replaces mCurrentPage.
     */
    private SportsSummaryPage mCurrentPage;
    
    private SportsSummaryPage mTodayPage;
    
    /**
     * Today's date string as returned by TimeUtil.getDate. MSG_Date_Check compares it with the
     * current date to detect a day change.
     */
    private String mTodayDate;

    /**
     * Backing field of FlipActivityDataLoader.getInstance. It is static, so the loader and its
     * loaded state outlive any single FlipActivity instance.
     */
    private static FlipActivityDataLoader self;

    private FlipActivityDataLoader mFlipActivityDataLoader;
    
    private static float DENSITY;
    /**
     * Converts dp to whole pixels with the density read in onCreate. With density 2.0, DP(10)
     * gives 20 px, and fractions are truncated by the cast. It returns 0 if called before onCreate
     * sets DENSITY.
     */
    private static int DP(float dp) {
        return (int) (DENSITY * dp);
    }
    
    public enum PairDevice{
        EPhone,
        EBracelet,
        ENone
    }
    
    public enum BluetoothConnStat{
        EBluetoothNULL,
        EBluetoothTurnOff,
        EBluetoothConnecting,
        EBluetoothConnected,
        EBluetoothDisconnect,
        EBluetoothWaitRetry,
    }
    /**
     * Drive setConnState together. The pair device picks between the "add device" button and the
     * bracelet status, and the connection state picks icon, text and clickability. Both change
     * from broadcasts, dialogs and initConnectStateUI.
     */
    private PairDevice mPairDevice = PairDevice.EPhone;
    private BluetoothConnStat mBluetoothConnStat = BluetoothConnStat.EBluetoothNULL;
    private ProgressDialog mProgressDialog = null;
    private Context mContext;

    // Store the reloaded sleep data and refresh the sleep views of the pages
    private SleepController.SleepListener mSleepClockSetListener = new SleepController.SleepListener() {
        @Override
        public void onReceive(List<Sleep> sleeps) {
            // A null list is ignored. Otherwise the list is written into sBundles first and every
            // page currently built is then refreshed from the bundles, getting its Sleep or null
            // when that day has none.
            if(sleeps != null) {
                storeSleeps(sleeps);
                for(int i = 0; i <= DAYS; i++) {
                    View view = mViewPager.findViewWithTag(i);
                    if(view != null && view instanceof SportsSummaryPage) {
                        SportsSummaryPage page = (SportsSummaryPage)view;
                        Serializable serializable = sBundles[i].getSerializable(SportsSummaryFragment.Key_Sleep);
                        if((null != serializable && serializable instanceof Sleep) || serializable == null) {
                            page.setSleep((Sleep)serializable);
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs on the main thread, so every case may touch views. Cases that reschedule themselves
     * must be removed in onPause, as MSG_Date_Check is.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_Force_Today_Sleep_OnDraw:
                
                    
                    // Sent once, one second after the window first gains focus, so today's page
                    // gets its sleep forced in after layout even if the regular setSleep path left
                    // it out.
                    SportsSummaryPage page = getTodayPage();
                    if(page != null){
                        Serializable serializable = sBundles[DAYS].getSerializable(SportsSummaryFragment.Key_Sleep);
                        if(null != serializable && serializable instanceof Sleep){
                            page.forceSetSleep((Sleep)serializable);
                        }
                    }
                break;
            case MSG_Update_Clock_Views:
                // Reloads the last DAYS days of sleep asynchronously. mSleepClockSetListener
                // stores the result and refreshes the pages.
                SleepController.getMaxSleepSomeDays(mContext, DAYS, mSleepClockSetListener);
                break;
            case MSG_Date_Check:
                // Skipped until saveTodayDateInfo has set the date. A mismatch means midnight has
                // passed, so the pages are rebuilt for the new day and the stored date is updated.
                if(mTodayDate != null) {
                    String date = TimeUtil.getDate(Calendar.getInstance().getTimeInMillis());
                    if(date.compareTo(mTodayDate) != 0) {
                        updateViewsForDateChanged();
                    }
                    
                }
                // Re-arms itself every 20 s, so the check keeps running until onPause removes it.
                // onResume removes any pending copy before sending a new one, so only one chain
                // exists.
                mHandler.sendEmptyMessageDelayed(MSG_Date_Check, Time_Date_Check_Interval);
                break;
                // Hides the sync status area once the success text has been shown for
                // UPDATE_SYNC_AREA_DISPLAY_TIMEOUT. It falls into default, which does nothing
                // more.
                case MSG_UPDATE_SYNC_AREA:
                    mSyncInfoArea.setVisibility(View.GONE);
                default:
                break;
            }
        }
    };
    
    /**
     * Registered only between onResume and onPause. A sleep-state transaction broadcast ends the
     * mode switch started by the mode button: it stops both animations, shows the device mode now
     * stored in AlarmPreference, sets the tag the click handler reads (0 sport, 1 sleep) and
     * re-enables the button. Connection status broadcasts only switch the icon between its enabled
     * and disabled forms.
     */
    private BroadcastReceiver mModeSwitchReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Constants.ACTION_TRANSACTION_SLEEPSTATE_INTENT.equals(action)){
                AlarmPreference alarmPreference = AlarmPreference.getInstance(context);
                if(alarmPreference == null){
                    return;
                }
                if(mModeStatus != null){
                    int value = alarmPreference.getDeviceMode();
                    
                    if(null != mSleepAnimationDrawable){
                        mSleepAnimationDrawable.stop();
                    }
                    if(null != mSportAnimationDrawable){
                        mSportAnimationDrawable.stop();
                    }
                    mSleepModeAni.setVisibility(View.GONE);
                    mSportModeAni.setVisibility(View.GONE);
                    
                    if(value == 0){
                        mModeStatus.setImageResource(R.drawable.switch_sport);  
                        mModeStatus.setTag(0);
                    }else{
                        mModeStatus.setImageResource(R.drawable.switch_sleep); 
                        mModeStatus.setTag(1);
                    }  
                    mModeStatus.setEnabled(true);
                }
            }else if("action.wearable.ble.connect.status".equals(action)){
                // The button is usable only in connection state 5, the state the other receiver
                // treats as connected. Any other value, including the -1 default for a missing
                // extra, shows the disabled icon of the current mode.
                int bleConnectState = intent.getIntExtra("extra.wearable.ble.connect.status", -1);
                if(bleConnectState != 5){
                    AlarmPreference alarmPreference = AlarmPreference.getInstance(FlipActivity.this);
                    int value = alarmPreference.getDeviceMode();
                    if(value == 0){
                        mModeStatus.setImageResource(R.drawable.switch_sport_disable);   
                    }else{
                        mModeStatus.setImageResource(R.drawable.switch_sleep_disable);   
                    }
                    mModeStatus.setEnabled(false);
                }else{
                    AlarmPreference alarmPreference = AlarmPreference.getInstance(FlipActivity.this);
                    int value = alarmPreference.getDeviceMode();
                    if(value == 0){
                        mModeStatus.setImageResource(R.drawable.switch_sport);   
                    }else{
                        mModeStatus.setImageResource(R.drawable.switch_sleep);   
                    }
                    mModeStatus.setEnabled(true);
                }
            }
        
       }
    };
    
    private SettingsSyncManager mSyncManager;
    /**
     * Called when the settings sync finishes. It posts the text change to the handler's thread,
     * then schedules MSG_UPDATE_SYNC_AREA so the success text is visible for one second before the
     * area hides. It is attached in onResume and cleared in onPause.
     */
    private SettingsSyncManagerListener mSyncListener = new SettingsSyncManagerListener() {
        @Override
        public void onSettingsSyncComplete() {
            mHandler.post(new Runnable() {
                     @Override
                     public void run () {
                         mSyncInfoText.setText(R.string.str_sync_suc_notify);
                     }
            });
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SYNC_AREA, UPDATE_SYNC_AREA_DISPLAY_TIMEOUT);
        }
    };
    public static final long Time_Clock_Update_Delay = 2 * 1000;// two seconds
    public static final int MSG_Update_Clock_Views = 6;
    /**
     * Order matters. DENSITY must be set before setConnState uses DP, the date is saved before the
     * handler's date check runs, views are bound before receivers can call setConnState, and the
     * loader's class must be initialised before anything reads sBundles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DENSITY = getResources().getDisplayMetrics().density;
        
        // Save today's date at first for checking
        saveTodayDateInfo();
        setContentView(R.layout.activity_flip);
        mPlanManager = PlanPreference.getInstance(this);
        mContext = this;
        mFragmentAdapter = new MyFragmentAdapter(getFragmentManager());
        
        // Initialising the loader class runs its static block, which creates sBundles. The same
        // singleton is returned to later activity instances along with its loaded flag.
        mFlipActivityDataLoader = FlipActivityDataLoader.getInstance(this);

        rompref = mContext.getSharedPreferences(DeviceSettingActivity.PREF_ROM_INFO, Context.MODE_PRIVATE);
        mEditor = rompref.edit();
        mSyncManager = SettingsSyncManager.getInstance(this);
        setupViews();
        AppManager.getAppManager().addActivity(this);

        // One receiver object is registered once per action with a separate filter.
        // unregisterReceiver in onDestroy removes every one of these registrations.
        mReceiver = new Receiver(this);
        mReceiver.registerAction(Constants.STEP_COLLECT_INTENT);
        mReceiver.registerAction(Constants.BRACELET_DATA_COLLECT_INTENT);
        mReceiver.registerAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mReceiver.registerAction("action.wearable.ble.connect.status");
        mReceiver.registerAction("action.wearable.ble.device.information");
        mReceiver.registerAction("action.wearable.ble.battery.level");
        mReceiver.registerAction("action.wearable.ble.battery.lowbattery");
        mReceiver.registerAction(Constants.ACTION_CHANGE_TO_PHONE_INTENT);
        mReceiver.registerAction(Constants.ACTION_PROFILE_CHANGE_INTENT);
        mReceiver.registerAction(Constants.ACTION_SLEEP_SETTING_STORE_COMPLETE);
        mReceiver.registerAction(Constants.ACTION_PLAN_INIT_CHANGE_INTENT);
        mReceiver.registerAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // Spinning animation for the "connecting" icon: a full turn around the view's centre every
        // 2000 ms, repeating until setConnState cancels it.
        mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                                                     0.5f, Animation.RELATIVE_TO_SELF,
                                                     0.5f);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setDuration(2000);
        // Init ui first
        initConnectStateUI();
        
        // Data already loaded by an earlier instance is reused as is. onDestroy clears the flag,
        // so a fresh instance after a destroy reloads everything.
        if(!mFlipActivityDataLoader.isDataLoaded()){
            // A load still running for an earlier screen now reports to this one.
            mFlipActivityDataLoader.loadData(this);
        }
        // Built after the loader has filled sBundles synchronously, so getItem finds sport data
        // and targets for every page. Sleep data arrives later through onReceive.
        initViewPager();

        // prepare back key confirm function
        mBackKeyToast = Toast.makeText(this, R.string.repeat_click_back_key_exit_app,
                      Toast.LENGTH_SHORT);
    }
    /**
     * Binds the header, the mode button, the reminder drawer and the share button. Switch states
     * are not set here; onResume refreshes them from AlarmPreference each time.
     */
    private void setupViews() {
         ImageButton settings = (ImageButton)findViewById(R.id.main_settings);
         settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(FlipActivity.this, SettingActivity.class);
                startActivity(settingsIntent);
            }
        });
        romNeedUpdateIcon = (ImageButton)findViewById(R.id.tip_rom_need_update_icon);
        mImageConnState = (ImageView)findViewById(R.id.connect_status_icon);
        mTextConnState = (TextView)findViewById(R.id.connect_status_text);
        mImageBattery = (ImageView)findViewById(R.id.battery_icon);
        mTextUpdate = (TextView)findViewById(R.id.text_update);
        mModeStatus = (ImageView) findViewById(R.id.sport_sleep_mode_status);
        mSportModeAni = (ImageView) findViewById(R.id.sport_mode_ani);
        mSportModeAni.setImageResource(R.drawable.sport_animation);
        mSportModeAni.setVisibility(View.GONE);
        mSleepModeAni = (ImageView)findViewById(R.id.sleep_mode_ani);
        mSleepModeAni.setImageResource(R.drawable.sleep_animation);
        mSleepModeAni.setVisibility(View.GONE);
        mModeStatus.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The button stays disabled until mModeSwitchReceiver sees the device confirm the
                // new mode or a connection change. Meanwhile the animation of the mode being
                // switched to plays: tag 0 (sport) animates toward sleep, and any other tag toward
                // sport.
                mModeStatus.setEnabled(false);
                int value = (Integer)mModeStatus.getTag();
                if(value == 0){
                    mModeStatus.setImageResource(R.drawable.switch_sleep_disable);   
                    mSleepModeAni.setVisibility(View.VISIBLE);
                    if (mSleepAnimationDrawable == null) {
                        mSleepAnimationDrawable = (AnimationDrawable) mSleepModeAni.getDrawable();
                    }
                    mSleepAnimationDrawable.start();
                }else{
                    mModeStatus.setImageResource(R.drawable.switch_sport_disable);   
                    mSportModeAni.setVisibility(View.VISIBLE);
                    if(mSportAnimationDrawable == null){
                        mSportAnimationDrawable = (AnimationDrawable) mSportModeAni.getDrawable();
                    }
                    mSportAnimationDrawable.start();
                }
                // The mode command is queued on the BlueTooth singleton rather than sent here.
                // Both result callbacks are empty, so the UI changes only through the broadcasts
                // handled by mModeSwitchReceiver.
                final BlueTooth controller = BlueTooth.getInstance();
                controller.addAction(new Runnable () {
                    @Override
                    public void run () {
                        controller.setSwitchMode(new BlueTooth.BlueToothCommonListener() {
                             @Override
                             public void onSuccess() {
                                
                             }
                    
                             @Override
                             public void onFailure () {
                                
                             }
                    
                        });
                    }
                });
            }});
        mDrawerFrame = (DrawerLayout)findViewById(R.id.flip_drawer_layout);
        
        mDrawerFrame.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide (View drawerView, float slideOffset) {
                // Keeps the drawer handle moving with the drawer: the handle container is scrolled
                // by the distance between the frame's width and the drawer's current left edge,
                // recomputed on every slide step.
                int reminderLeft = mDrawerReminder.getLeft();
                mDrawerReminderControllerContainer.scrollTo(mDrawerFrame.getWidth() - reminderLeft, 0);
            }

            @Override
            public void onDrawerOpened (View drawerView) {
                mDrawerReminderController.setBackgroundResource(R.drawable.remind_close);
            }

            @Override
            public void onDrawerClosed (View drawerView) {
                mDrawerReminderController.setBackgroundResource(R.drawable.remind_open);
            }

        });
        mDrawerReminder = findViewById(R.id.flip_drawer_reminder);

        mDrawerReminderControllerContainer
            = (RelativeLayout)findViewById(R.id.flip_drawer_remind_controller_container);
        mDrawerReminderController
            = (ImageView)findViewById(R.id.flip_drawer_remind_controller);
        mDrawerReminderController.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (mDrawerFrame.isDrawerOpen(mDrawerReminder)) {
                    mDrawerFrame.closeDrawer(mDrawerReminder);
                } else {
                    mDrawerFrame.openDrawer(mDrawerReminder);
                }
            }
        });
        
        mSyncInfoArea = (RelativeLayout)findViewById(R.id.reminder_sync_waiting_area);
        mSyncInfoArea.setVisibility(View.GONE);
        mSyncInfoText = (TextView)findViewById(R.id.reminder_sync_waiting_text);
        
        mShakeAlarm = (LinearLayout) findViewById(R.id.flip_drawer_reminders_shake_alarm_item);
        mShakeAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                Intent intent = new Intent (FlipActivity.this, ClockAlarmActivity.class);
                startActivity(intent);
            }
        });
        mShakeAlarmSwitch = (Switch)findViewById(R.id.flip_drawer_reminders_shake_alarm_switch);
        // Saves the master alarm flag and always tells the sync manager, so the bracelet receives
        // the change. Turning it on also opens the alarm list so the user can set times.
        mShakeAlarmSwitch.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick (View v) {
                     boolean value = mShakeAlarmSwitch.isChecked();
                     AlarmPreference alarmPreference = AlarmPreference.getInstance(FlipActivity.this);
                     alarmPreference.setClockAlarmAllEnabled(value);
                     if(value){
                         Intent intent = new Intent (FlipActivity.this, ClockAlarmActivity.class);
                         startActivity(intent);
                     }
                     mSyncManager.notifyClockAlarmChanged();
                 }
             });
        mShakeAntiLostSwitch = (Switch)findViewById(R.id.flip_drawer_reminders_shake_anti_lost_switch);
        // The shared ReminderActivity handler applies the anti-lost change. The sync area is then
        // shown with the waiting text until mSyncListener reports completion and hides it.
        mShakeAntiLostSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ReminderActivity.antiLostClicked(mSyncManager, FlipActivity.this, mShakeAntiLostSwitch);
                mSyncInfoText.setText(R.string.str_sync_waiting_notify);
                mSyncInfoArea.setVisibility(View.VISIBLE);
            }
        });
        mShakeCall = (LinearLayout) findViewById(R.id.flip_drawer_reminders_shake_call_reminder_item);
        mShakeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ReminderActivity.incomingCallClicked(mSyncManager, FlipActivity.this);
            }
        });
        mShakeCallSwitch = (Switch)findViewById(R.id.flip_drawer_reminders_shake_call_reminder_switch);
        mShakeCallSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                 boolean value = ((Switch)v).isChecked();
                 AlarmPreference alarmPreference = AlarmPreference.getInstance(FlipActivity.this);
                 alarmPreference.setCallingAlarmSwitcher(value);
                 if(value){
                     ReminderActivity.incomingCallClicked(mSyncManager, FlipActivity.this);
                 }
             }
        });
        mClientSync = (LinearLayout) findViewById(R.id.flip_drawer_reminders_phone_client_sync_reminder_item);
        mClientSync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row flips the switch first and then runs the same handler as
                    // tapping the switch, so both paths see the new checked state.
                    mClientSyncSwitch.toggle();
                    ReminderActivity.syncSleepClicked(FlipActivity.this, mClientSyncSwitch);
                }
        });
        mClientSyncSwitch = (Switch)findViewById(R.id.flip_drawer_reminders_phone_client_sync_reminder_switch);
        mClientSyncSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReminderActivity.syncSleepClicked(FlipActivity.this, mClientSyncSwitch);
            }
        });
        mClientTask = (LinearLayout) findViewById(R.id.flip_drawer_reminders_phone_client_task_reminders_item);
        mClientTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReminderActivity.taskRemindClicked(FlipActivity.this, mClientTaskTime);
            }
        });
        mClientTaskTime = (TextView)findViewById(R.id.flip_drawer_reminders_phone_client_task_time);
        mClientTaskSwitch = (Switch)findViewById(R.id.flip_drawer_reminders_phone_client_task_reminders_switch);
        mClientTaskSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = ((Switch)v).isChecked();
                AlarmPreference alarmPreference = AlarmPreference.getInstance(FlipActivity.this);
                alarmPreference.saveCompletionRateSwitch(value);
            }
        });

        // Shares the page currently shown, using the same path as the pages' own share callback.
        ImageView shareIV = (ImageView)findViewById(R.id.share);
        shareIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout ll = getCurrentPage();
                shareScreenSnapshot(ll);
            }
        });
    }

    /**
     * Refreshes everything that may have changed while the screen was hidden: the firmware-update
     * hint, connection header, date check, Bluetooth state, sleep views, sync area, drawer
     * switches and mode button. It also binds the update checker. Each registration here is undone
     * in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(rompref.getBoolean("rom_need_update", false)){
            romNeedUpdateIcon.setVisibility(View.VISIBLE);
        }else{
            romNeedUpdateIcon.setVisibility(View.INVISIBLE);
        }
        NotificationUtil.cancelAllNotification(this);
        // update the main frame layout
        setConnState(mPairDevice, mBluetoothConnStat);
        // Removing first keeps a single 20 s chain alive, and the immediate send checks the date
        // at once after a return.
        mHandler.removeMessages(MSG_Date_Check);
        mHandler.sendEmptyMessage(MSG_Date_Check);

        // The adapter state is checked directly on every resume, so the enable-Bluetooth dialog
        // reappears each time the user comes back while Bluetooth is off.
        if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF){
            mBluetoothConnStat = BluetoothConnStat.EBluetoothTurnOff;
            setConnState(mPairDevice, mBluetoothConnStat);
            showTurnOnBluetoothDialog();
        }
        // Waits one second before reloading sleep. Removing a pending copy first means several
        // quick resumes cause one reload.
        if(mIsActivityPaused) {
            mHandler.removeMessages(MSG_Update_Clock_Views);
            mHandler.sendEmptyMessageDelayed(MSG_Update_Clock_Views, 1000);
        }
        // If the sync finished while the screen was away, the area stays hidden with the success
        // text ready. Otherwise it stays visible until the listener fires.
        mSyncManager.setSyncCompleteListener(mSyncListener);
        if(mSyncManager.getIsSyncCompleted()){
            mSyncInfoArea.setVisibility(View.GONE);
            mSyncInfoText.setText(R.string.str_sync_suc_notify);
        } else {
            mSyncInfoArea.setVisibility(View.VISIBLE);
        }
        AlarmPreference alarmPreference = AlarmPreference.getInstance(FlipActivity.this);

        // The switches are read back from AlarmPreference each time, so changes made on other
        // screens show here.
        boolean value = alarmPreference.getClockAlarmAllEnabled();
        mShakeAlarmSwitch.setChecked(value);

        value = alarmPreference.getMyphoneAntiLostState();
        mShakeAntiLostSwitch.setChecked(value);

        value = alarmPreference.getCallingAlarmSwitcher();
        mShakeCallSwitch.setChecked(value);

        value = alarmPreference.getSilentSleepState();
        mClientSyncSwitch.setChecked(value);

        CompletionRateAlarmTime time = alarmPreference.getCompletionRateTime();
        // Pads both fields to two digits. Hour 7 and minute 5 show as "07:05".
        mClientTaskTime.setText(String.format("%02d:%02d", time.hour, time.minute));

        value = alarmPreference.getCompletionRateSwitch();
        mClientTaskSwitch.setChecked(value);
        
        // Registered per resume and unregistered in onPause, so mode broadcasts reach the header
        // only while the screen is in the foreground.
        IntentFilter intentFilter = new IntentFilter(Constants.ACTION_TRANSACTION_SLEEPSTATE_INTENT);
        intentFilter.addAction("action.wearable.ble.connect.status");
        registerReceiver(mModeSwitchReceiver, intentFilter);
        if(null != mSleepAnimationDrawable){
            mSleepAnimationDrawable.stop();
        }
        if(null != mSportAnimationDrawable){
            mSportAnimationDrawable.stop();
        }
        mSleepModeAni.setVisibility(View.GONE);
        mSportModeAni.setVisibility(View.GONE);
        // Rebuilds the mode button from the stored device mode, enabled only in connection state
        // 5. The tag is always set so the click handler can read it, and any animation left over
        // from a switch that did not finish is stopped.
        BluetoothState bstate = BluetoothState.getInstance();
        if(bstate.getBleState() == 5){
            int res = alarmPreference.getDeviceMode();
            if(res == 0){
                mModeStatus.setImageResource(R.drawable.switch_sport);   
                mModeStatus.setTag(0);
            }else{
                mModeStatus.setImageResource(R.drawable.switch_sleep);  
                mModeStatus.setTag(1);
            }  
            mModeStatus.setEnabled(true);
        }else{
            int res = alarmPreference.getDeviceMode();
            if(res == 0){
                mModeStatus.setImageResource(R.drawable.switch_sport_disable);
                mModeStatus.setTag(0);
            }else{
                mModeStatus.setImageResource(R.drawable.switch_sleep_disable); 
                mModeStatus.setTag(1);
            } 
            mModeStatus.setEnabled(false);
        }
        // check version
        Intent intent = new Intent(this, CheckUpdateService.class);
        bindService(intent, mChkConnection, BIND_AUTO_CREATE);

        // Listens for finished downloads so an update APK fetched by CheckUpdateService can be
        // handed to the installer. It is unregistered in onPause.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mChkReceiver, filter);
    }
    
    /**
     * init connect state UI
     */
    private void initConnectStateUI() {
       // Without a saved tracker the header offers "add device". With one, BluetoothState's value
       // is mapped the same way as the connection broadcasts (0, 1, 3, 5). Any other value leaves
       // mBluetoothConnStat as it was, which at start is EBluetoothNULL and shows the connecting
       // spinner.
       if(!Tracker.hasTracker(this)){
           mPairDevice = PairDevice.EPhone;
       }else{
           mPairDevice = PairDevice.EBracelet;
           BluetoothState bstate = BluetoothState.getInstance();
           switch(bstate.getBleState()){
               case 0:
                   mBluetoothConnStat = BluetoothConnStat.EBluetoothDisconnect;
                   break;
               case 1:
                   mBluetoothConnStat = BluetoothConnStat.EBluetoothWaitRetry;
                   break;
               case 3:
                   mBluetoothConnStat = BluetoothConnStat.EBluetoothConnecting;
                   break;
               case 5:
                   mBluetoothConnStat = BluetoothConnStat.EBluetoothConnected;
                   break;
               default:break;
           }
       }
       setConnState(mPairDevice, mBluetoothConnStat);
    }
    
    /**
     * Reached from the "add device" header text. If Bluetooth is off, the user is asked first and,
     * on OK, the adapter is enabled and the guide opened. Otherwise the guide opens directly.
     */
    private void showAddDevice(){
        if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.str_choose_device_title).setMessage(R.string.str_set_bluetooth_content);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The state is marked as connecting before the adapter reports STATE_ON. The
                    // Receiver's STATE_ON branch changes only EBluetoothTurnOff, so it leaves this
                    // value alone.
                    BluetoothAdapter.getDefaultAdapter().enable();
                    mBluetoothConnStat = BluetoothConnStat.EBluetoothConnecting;
                    startActivity(new Intent(FlipActivity.this, AddDeviceGuidActivity_charge.class));
                }
            });
    
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            
            builder.create().show();
        }else{
            startActivity(new Intent(this, AddDeviceGuidActivity_charge.class));
        }
    }
    
    /**
     * The positive button only asks the adapter to turn on. The header changes later, when the
     * Receiver gets ACTION_STATE_CHANGED.
     */
    private void showTurnOnBluetoothDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_bluetooth);
        builder.setMessage(R.string.str_set_bluetooth_content);
        builder.setPositiveButton(R.string.str_set_bluetooth_open, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        
        builder.create().show();
    }

    private void showLowBatteryDialog(int aBatteryLevel){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_low_battery_dialog_title);
        // The level is inserted as text into the format string. The dialog cannot be dismissed
        // with back, only by its OK button.
        builder.setMessage(String.format(getString(R.string.str_notification_text_low_battery), aBatteryLevel + ""));
        builder.setPositiveButton(R.string.ok, null);  
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * The sticky foreground broadcast remains available to receivers registered later until onStop
     * removes it, and onStop then sends a plain background broadcast.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(Constants.ACTION_GET_DATA_FOREGROUND);
        sendStickyBroadcast(intent);
    }
    @Override
    protected void onStop() {
        super.onStop();
        removeStickyBroadcast(new Intent(Constants.ACTION_GET_DATA_FOREGROUND));
        Intent intent = new Intent(Constants.ACTION_GET_DATA_BACKGROUND);
        sendBroadcast(intent);
    }
    /**
     * Opens the step picker at the saved target. Choosing a value updates the shared targets,
     * derives calories and distance from the new steps, pushes them to the visible page and saves
     * the step target.
     */
    private void showStepDialog() {
        long targetStep = mPlanManager.getTargetStep();
        StepPickerDialog picker = new StepPickerDialog(this, targetStep, new OnNumberPickerListener() {
                     @Override
                     public void onSet(NumberPicker view, int newVal) {
                         // Other pages pick up the new targets when they are selected
                         // (onPageSelected) or rebuilt (getItem), since only the current page is
                         // updated here.
                         sTargetSteps = newVal;
                         int cal = SportsIndexCalcUtil.getCaloriesFromSteps(FlipActivity.this, (int)sTargetSteps);
                         if(-1 != cal) {
                             sTargetCalories = cal;
                         }
                         float dis = SportsIndexCalcUtil.getDistanceFromSteps(FlipActivity.this, (int)sTargetSteps);
                         if(dis > 0) {
                             sTargetDistances = dis;
                         }
                         SportsSummaryPage page = getCurrentPage();
                         if(page != null) {
                             page.setTargetValue((int)sTargetSteps, sTargetCalories, sTargetDistances);
                         }
                         PlanPreference manager = PlanPreference.getInstance(FlipActivity.this);
                         manager.saveTargetStep(newVal);
                     }
                 });
        picker.show();
    }

    /**
     * Undoes onResume: it stops the date-check chain, detaches the sync listener, unregisters both
     * foreground receivers and unbinds the update service.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsActivityPaused = true;
        mSyncManager.setSyncCompleteListener(null);

        mHandler.removeMessages(MSG_Date_Check);
        unregisterReceiver(mModeSwitchReceiver);

        // onResume binds whether or not the connection has come since
        if (mChkBound) {
            mChkService.setResultCallback(null);
        }
        unbindService(mChkConnection);
        mChkBound = false;
        unregisterReceiver(mChkReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        unregisterReceiver(mReceiver);
        
        SharedPreferences activitypref = getSharedPreferences(
                "step_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = activitypref.edit();
        editor.commit();
        
        //clear static data that need regenerate after app destroy
        if(mFlipActivityDataLoader != null) {
            // sBundles and the loader are static and survive this activity. Clearing the flag
            // makes the next onCreate reload data instead of trusting the old contents.
            mFlipActivityDataLoader.setDataLoaded(false);
        }
    }

    private Toast mBackKeyToast;
    private Runnable mBackKeyRunnable;

    /**
     * Two presses within BACK_KEY_TIMEOUT (3000 ms) leave. The first press shows the toast and
     * posts a runnable that clears mBackKeyRunnable after 3 s. A press while it is still set
     * cancels the toast and runs the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if(mBackKeyRunnable == null) {
            mBackKeyRunnable = new Runnable() {
                public void run() {
                    mBackKeyRunnable = null;
                }
            };
            mHandler.postDelayed(mBackKeyRunnable, BACK_KEY_TIMEOUT);
            mBackKeyToast.show();
        } else {
            mBackKeyToast.cancel();
            super.onBackPressed();
        }
    }

    /**
     * Supplies one SportsSummaryFragment per day index. The state-saving base class lets fragments
     * be destroyed and recreated, which is why the fragment keeps its index in the saved bundle.
     */
    public class MyFragmentAdapter extends FragmentStatePagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return super.isViewFromObject(view, object);
        }

        public MyFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Before handing the shared day bundle to the fragment, the current chart type and targets
         * are written into it so a freshly built page starts with them. Without sBundles the
         * fragment gets no arguments and onCreateView builds its page without day data.
         */
        @Override
        public Fragment getItem(int pos) {
            SportsSummaryFragment fragment = new SportsSummaryFragment(pos);
            if(sBundles != null && sBundles[pos] != null) {
                sBundles[pos].putInt(SportsSummaryFragment.Key_ChartType, mCurrentStatus.ordinal());
                sBundles[pos].putLong(SportsSummaryFragment.Key_Target_Steps, sTargetSteps);
                sBundles[pos].putInt(SportsSummaryFragment.Key_Target_Calories, sTargetCalories);
                sBundles[pos].putFloat(SportsSummaryFragment.Key_Target_Distance, sTargetDistances);
                fragment.setArguments(sBundles[pos]);
            }
            return fragment;
        }

        @Override
        public int getCount () {
            return DAYS + 1;
        }

    }

    /**
     * Runs once per activity instance. It starts on today's page (index DAYS) and keeps up to DAYS
     * pages on each side alive, so all seven day pages stay built and findViewWithTag can reach
     * any day.
     */
    private void initViewPager() {
        if(!mIsInitViewPager) {
            mIsInitViewPager = true;
            mViewPager = (ViewPager)findViewById(R.id.flip_activity_viewpager);
            mViewPager.setAdapter(mFragmentAdapter);
            mViewPager.setCurrentItem(DAYS);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                // Pages are found by the day-index tag set in onCreateView. The chosen page gets
                // the current chart type and targets, since these may have changed while it was
                // off screen.
                public void onPageSelected(int position) {
                    View view = mViewPager.findViewWithTag(position);
                    if(view != null && view instanceof SportsSummaryPage) {
                        mCurrentPage = (SportsSummaryPage)view;
                    }
                    mCurrentPage.setChartType(mCurrentStatus);
                    mCurrentPage.setTargetValue((int)sTargetSteps, sTargetCalories, sTargetDistances);
                    mCurrentPage.setPageSummary();
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageScrollStateChanged(int state) {}
            });
            
            mViewPager.setOffscreenPageLimit(DAYS);
        }
    }

    /**
     * Cached after the first lookup. Until the first selection event, the page matching the
     * pager's current item is used.
     */
    private SportsSummaryPage getCurrentPage() {
        if(mCurrentPage == null && mViewPager != null) {
            View view = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
            if(view != null && view instanceof SportsSummaryPage) {
                mCurrentPage = (SportsSummaryPage)view;
            }
        }
        return mCurrentPage;
    }

    /**
     * Page callbacks for the arrow buttons. Moves are kept within 0..DAYS, so at index 0
     * "previous" and at index DAYS "next" do nothing. The passed index is not used; the pager's
     * own position decides.
     */
    @Override
    public void onPrevious(int aDaysIndex) {
        if(mViewPager != null) {
            int index = mViewPager.getCurrentItem();
            if(index > 0 && index <= DAYS) {
                mViewPager.setCurrentItem(index - 1, true);
            }
        }
    }

    @Override
    public void onNext(int aDaysIndex) {
        if(mViewPager != null) {
            int index = mViewPager.getCurrentItem();
            if(index >= 0 && index < DAYS) {
                mViewPager.setCurrentItem(index + 1, true);
            }
        }
    }
    
    private SportsChartFuncType mCurrentStatus = SportsChartFuncType.STEP;

    /**
     * Stored only. The new type reaches other pages through getItem and onPageSelected.
     */
    @Override
    public void onChangeChartType(SportsChartFuncType aChartType) {
        mCurrentStatus = aChartType;
    }

    @Override
    public void onSetTarget(SportsChartFuncType aChartType) {
         if(aChartType == SportsChartFuncType.STEP) {
            showStepDialog();
        }
    }

    @Override
    public void toToday() {
        mViewPager.setCurrentItem(DAYS);
    }

    /**
     * Maps a date string to a page index, or -1 when it falls outside the last seven days. The
     * distance is measured back from today at 23:59:59, so whole days of difference count back
     * from DAYS. A time 1 hour before that end gives 3,600,000 ms, which divided by 86,400,000 is
     * 0, so index 6. A time 30 hours earlier gives 108,000,000 ms, hence 1 and index 5.
     */
    private static int getDayIndex(String aDate) {
        int ret = -1;
        long time_date = TimeUtil.getTimestamp(aDate);
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 23, 59, 59);
        long time_end_today = c.getTimeInMillis();
        // between 7 days
        if(time_end_today - time_date > 0 && time_end_today - time_date < (DAYS + 1) * 24 * 3600 * 1000) {
            // The upper limit (DAYS + 1) * 86,400,000 = 604,800,000 ms still fits in an int, so
            // the largest accepted difference maps to 6 - 6 = 0.
            ret = DAYS - (int)((time_end_today - time_date) / (24 * 3600 * 1000));
        }
        return ret;
    }
    
    /**
     * Today's page is always tag DAYS. It is cached after the first successful lookup.
     */
    private SportsSummaryPage getTodayPage() {
        if(mTodayPage == null && mViewPager != null) {
            View view = mViewPager.findViewWithTag(DAYS);
            if(view != null && view instanceof SportsSummaryPage) {
                mTodayPage = (SportsSummaryPage)view;
            }
        }
        return mTodayPage;
    }
    
    /**
     * Repaints the connection header from the pair device and state. The phone case shows a
     * clickable "add device" button. With a bracelet, a null or connecting state and wait-retry
     * both show the spinning icon, connected shows the OK icon and the battery level, disconnect
     * shows a clickable reconnect text, and Bluetooth off shows a plain label. ENone changes
     * nothing.
     */
    private void setConnState(PairDevice aDevice, BluetoothConnStat aConnStat) {
        if(PairDevice.EPhone == aDevice) {
            mRotateAnimation.cancel();
            mImageConnState.clearAnimation();
            mImageConnState.setVisibility(View.GONE);
            mTextConnState.setClickable(true);
            mTextConnState.setOnClickListener(this);
            mTextConnState.setText(R.string.str_add_device);
            mTextConnState.setBackgroundResource(R.drawable.btn_today);
            mTextConnState.setPadding(DP(10), DP(5), DP(10), DP(5));
            mImageBattery.setVisibility(View.GONE);
            mTextUpdate.setVisibility(View.GONE);
        } else if(PairDevice.EBracelet == aDevice) {
            // EBluetoothNULL is grouped with connecting, so a bracelet whose state is not known
            // yet shows the spinner instead of an empty header.
            if(BluetoothConnStat.EBluetoothNULL != aConnStat 
                      && BluetoothConnStat.EBluetoothConnecting != aConnStat) {
                if(BluetoothConnStat.EBluetoothWaitRetry == aConnStat) {
                    mImageConnState.setVisibility(View.VISIBLE);
                    mImageConnState.setImageResource(R.drawable.connected_connecting);
                    mRotateAnimation.reset();
                    mImageConnState.startAnimation(mRotateAnimation);
                    mTextConnState.setClickable(false);
                    mTextConnState.setText(R.string.str_bluetooth_connecting);
                    mTextConnState.setBackgroundResource(0);
                    mTextConnState.setPadding(0, DP(5), 0 , DP(5));
                    mImageBattery.setVisibility(View.GONE);
                    mTextUpdate.setVisibility(View.GONE);
                } else if(BluetoothConnStat.EBluetoothConnected == aConnStat) {
                    mRotateAnimation.cancel();
                    mImageConnState.setVisibility(View.VISIBLE);
                    mImageConnState.setImageResource(R.drawable.connected_ok);
                    mTextConnState.setClickable(false);
                    mTextConnState.setText(R.string.str_bluetooth_connected);
                    mTextConnState.setBackgroundResource(0);
                    mTextConnState.setPadding(0, DP(5), 0, DP(5));
                    // show battery view
                    updateBatteryView();
                        mTextUpdate.setVisibility(View.GONE);
                }else if(BluetoothConnStat.EBluetoothDisconnect == aConnStat){
                    mRotateAnimation.cancel();
                    mImageConnState.setVisibility(View.VISIBLE);
                    mImageConnState.setImageResource(R.drawable.bluetooth_break);
                    mTextConnState.setClickable(true);
                    mTextConnState.setOnClickListener(this);
                    mTextConnState.setText(R.string.str_bluetooth_disconnect);
                    mTextConnState.setBackgroundResource(R.drawable.btn_today);
                    mTextConnState.setPadding(DP(10), DP(5), DP(10), DP(5));
                    mImageBattery.setVisibility(View.GONE);
                }else if(BluetoothConnStat.EBluetoothTurnOff == aConnStat){
                    mRotateAnimation.cancel();
                    mImageConnState.setVisibility(View.VISIBLE);
                    mImageConnState.setImageResource(R.drawable.bluetooth_break);
                    mTextConnState.setClickable(false);
                    mTextConnState.setText(R.string.str_bluetooth_turnoff);
                    mTextConnState.setBackgroundResource(0);
                    mTextConnState.setPadding(0, DP(5), 0, DP(5));
                    mImageBattery.setVisibility(View.GONE);
                }
            }else{
                mImageConnState.setVisibility(View.VISIBLE);
                mImageConnState.setImageResource(R.drawable.connected_connecting);
                mRotateAnimation.reset();
                mImageConnState.startAnimation(mRotateAnimation);
                mTextConnState.setClickable(false);
                mTextConnState.setText(R.string.str_bluetooth_connecting);
                mTextConnState.setBackgroundResource(0);
                mTextConnState.setPadding(0, DP(5), 0 , DP(5));
                mImageBattery.setVisibility(View.GONE);
                mTextUpdate.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The icon is shown only for a connected bracelet with a known level (not -1). Levels map in
     * steps: 85 gives battery_5, 65 battery_4, 45 battery_3, 25 battery_2, 15 battery_1 and 9
     * battery_0.
     */
    private void updateBatteryView() {
        int state_battery = BluetoothState.getInstance().getBatteryLevel();
        if(-1 != state_battery){
            if(PairDevice.EBracelet == mPairDevice
                    && BluetoothConnStat.EBluetoothConnected == mBluetoothConnStat){
                mImageBattery.setVisibility(View.VISIBLE);
                if(state_battery >= 80){
                    mImageBattery.setImageResource(R.drawable.battery_5);   
                }else if(state_battery >= 60){
                    mImageBattery.setImageResource(R.drawable.battery_4);   
                }else if(state_battery >= 40){
                    mImageBattery.setImageResource(R.drawable.battery_3);   
                }else if(state_battery >= 20){
                    mImageBattery.setImageResource(R.drawable.battery_2);   
                }else if(state_battery >= 10){
                    mImageBattery.setImageResource(R.drawable.battery_1);   
                }else{
                    mImageBattery.setImageResource(R.drawable.battery_0);   
                }  
            }else{
                mImageBattery.setVisibility(View.GONE);
            }

        }else{
            mImageBattery.setVisibility(View.GONE);
        }
    }

    /**
     * The connection text serves two actions and they are told apart by its current label: "add
     * device" opens device setup and "disconnect" asks the service to reconnect. Any other label
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.connect_status_text:
            if(v instanceof TextView) {
                TextView txt = (TextView)v;
                if(txt.getText().equals(getString(R.string.str_add_device))) {
                    // Add device
                    showAddDevice();
                } else if(txt.getText().equals(getString(R.string.str_bluetooth_disconnect))) {
                    // Force connect device
                    forceConnectDevice();
                }
            }
            break;
        default: 
            break;
        }
    }
    
    /**
     * Only the first focus gain triggers the delayed forced sleep draw on today's page. Later
     * focus changes are ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!mIsWindowFocusUpdated) {
            mIsWindowFocusUpdated = true;
            mHandler.sendEmptyMessageDelayed(MSG_Force_Today_Sleep_OnDraw, 1000);
        }
    }
    
    /**
     * Every day's sleep entry is first reset to null, so days missing from the new list lose their
     * old value. Each sleep then goes to the slot of its date. Dates older than seven days are
     * dropped, and two sleeps for one day leave the later one in the list.
     */
    private static void storeSleeps(List<Sleep> sleeps) {
        for(int i = 0; i <= DAYS; i++) {
            sBundles[i].putSerializable(SportsSummaryFragment.Key_Sleep, null);
        }
        if(sleeps != null) {
            for(int i = 0; i < sleeps.size(); i++) {
                Sleep sleep = sleeps.get(i);
                int index = getDayIndex(sleep.getDate());
                if(index >= 0 && index <= DAYS) {
                    sBundles[index].putSerializable(SportsSummaryFragment.Key_Sleep, sleep);
                }
            }
        }
    }
    
    /**
     * Called when the sleep data has been loaded, refresh the sleep views
     * of the pages from the stored bundles
     * @param sleeps
     */
    @Override
    public void onReceive(List<Sleep> sleeps) {
        // The argument is not used. The loader calls this with null after storing the sleeps into
        // sBundles, so every built page reads its sleep from the bundles instead.
        for(int i = 0; i <= DAYS; i++) {
            View view = mViewPager.findViewWithTag(i);
            if(view != null && view instanceof SportsSummaryPage){                
                SportsSummaryPage page = (SportsSummaryPage)view;
                Serializable serializable = sBundles[i].getSerializable(SportsSummaryFragment.Key_Sleep);
                if((null != serializable && serializable instanceof Sleep) || serializable == null){
                    page.setSleep((Sleep)serializable);
                }
            }
        }
    }
    
    /**
     * Save today's date, if the day changed, refresh views and data soon
     */
    private void saveTodayDateInfo() {
        mTodayDate = TimeUtil.getDate(Calendar.getInstance().getTimeInMillis());
        
    }
    
    /**
     * Refresh the data displayed on view pages when the day changed
     */
    private void updateViewsForDateChanged(){
        // Returns after reloading only when no load is already running. Plan and sport data are
        // loaded synchronously inside loadData, so the pages can be forced to redraw from their
        // bundles right away, and the sleep data arrives later through onReceive.
        FlipActivityDataLoader loader = FlipActivityDataLoader.getInstance(getApplicationContext());
        if(loader != null && loader.loadData(this)){
            for(int i = DAYS;i >= 0;i--){
                if(sBundles[i] != null){
                    SportsSummaryPage page = (SportsSummaryPage)mViewPager.findViewWithTag(i);
                    if(page != null){
                        page.forceUpdatetViews(sBundles[i]);
                    }
                }
            }
            
        }
        
        // Save today's date again, updated
        saveTodayDateInfo();
    }

    /**
     * Process-wide owner of the day data in sBundles. A load fills plan targets and sport
     * summaries synchronously, then requests sleep and reports through onReceive. Flags stop
     * overlapping loads and tell a new activity whether reloading is needed.
     */
    public static class FlipActivityDataLoader implements SleepController.SleepListener {

        private boolean mIsDataLoaded = false;
        private boolean mIsDataLoading = false;
        private Context mContext;
        private SleepController.SleepListener mSleepListener;

        static {
            // Runs once, when the class is first initialised, so sBundles exists before any
            // activity code reads it.
            bundleCreate();
        }

        private FlipActivityDataLoader(Context aContext) {
            // Outlives the screen that creates it, so it keeps no activity.
            this.mContext = aContext.getApplicationContext();
        }

        /**
         * Lazily creates the single instance under the class lock. Later calls ignore their
         * context and return the existing loader.
         */
        public static FlipActivityDataLoader getInstance(Context aContext) {
            synchronized(FlipActivityDataLoader.class) {
                if(self == null) {
                    self = new FlipActivityDataLoader(aContext);
                }
                return self;
            }
        }

        public boolean isDataLoaded() {
            return mIsDataLoaded;
        }
        
        public void setDataLoaded(boolean aIsDataLoaded) {
            mIsDataLoaded = aIsDataLoaded;
        }
        
        /**
         * Always records the listener, even when a load is running and false is returned, so the
         * running load reports to the newest caller. Order matters: loadSportsData clears every
         * bundle, so it must come before the sleep request whose result is written back into them.
         */
        public boolean loadData(SleepController.SleepListener aSleepListener) {
            mSleepListener = aSleepListener;
            if(!mIsDataLoading) {
                mIsDataLoading = true;

                loadPlan();
                loadSportsData();
                SleepController.getMaxSleepSomeDays(mContext, DAYS, this);
                return true;
            }
            return false;
        }
        
        /**
         * The step target comes from preferences. Calories and distance are derived from it and
         * keep their previous values when the calculation returns -1 or a non-positive distance.
         */
        private void loadPlan() {
            sTargetSteps = PlanPreference.getInstance(mContext).getTargetStep();
            int cal = SportsIndexCalcUtil.getCaloriesFromSteps(mContext, (int)sTargetSteps);
            if(-1 != cal) {
                sTargetCalories = cal;
            }
            float dis = SportsIndexCalcUtil.getDistanceFromSteps(mContext, (int)sTargetSteps);
            if(dis > 0) {
                sTargetDistances = dis;
            }
        }

        /**
         * Rebuilds each day bundle from sport summaries stored in the database.
         */
        private void loadSportsData() {
            // Init
            for(int i = 0; i <= DAYS; i++) {
                // clear() also removes the index and any sleep, so the index is put back at once.
                // Sleep is restored by the sleep request that loadData issues afterwards.
                sBundles[i].clear();
                sBundles[i].putInt(SportsSummaryFragment.Key_Index, i);
            }
            // query the sport summaries of the recent days
            long timenow = System.currentTimeMillis();
            // Eight days back, 691,200,000 ms, still fits in int arithmetic. This window covers
            // the seven days shown, and rows older than six days match none of the dates below and
            // are skipped.
            long time8DaysAgo = timenow - 1000 * 60 * 60 * 24 * 8;
            List<SportSummary> data = SportDao.selectSportSummary(
                    mContext.getContentResolver(), time8DaysAgo);
            for (SportSummary summary : data) {
                int index = -1;
                boolean isDayFound = true;
                // Each summary's date string is matched against today minus k days, for k from 0
                // to 6, and placed at index DAYS - k. Every comparison reads the clock again.
                if (summary.getDate().equals(TimeUtil.getDate(System.currentTimeMillis())))
                    index = 6;
                else if (summary.getDate().equals(
                        TimeUtil.getDate(System.currentTimeMillis() - 1000 * 60 * 60 * 24)))
                    index = 5;
                else if (summary.getDate().equals(
                        TimeUtil.getDate(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 2)))
                    index = 4;
                else if (summary.getDate().equals(
                        TimeUtil.getDate(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 3)))
                    index = 3;
                else if (summary.getDate().equals(
                        TimeUtil.getDate(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 4)))
                    index = 2;
                else if (summary.getDate().equals(
                        TimeUtil.getDate(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 5)))
                    index = 1;
                else if (summary.getDate().equals(
                        TimeUtil.getDate(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 6)))
                    index = 0;
                else
                    isDayFound = false;
                if (isDayFound) {
                    sBundles[index].putInt(SportsSummaryFragment.Key_Steps, summary.getSteps());
                    sBundles[index].putFloat(SportsSummaryFragment.Key_Calories,
                            summary.getCalories());
                    sBundles[index].putFloat(SportsSummaryFragment.Key_Distance,
                            summary.getDistance());
                }
            }
        }
        
        /**
         * Creates a fresh bundle for each of the DAYS + 1 pages, tagged with its index. Calling it
         * again replaces the array, so fragments and pages holding the old bundles no longer see
         * later writes.
         */
        public static void bundleCreate(){
            sBundles = new Bundle[DAYS + 1];
            for(int i = 0; i <= DAYS; i++) {
                sBundles[i] = new Bundle();
                sBundles[i].putInt(SportsSummaryFragment.Key_Index, i);
            }
        }

        /**
         * Completes a load: it stores the sleeps, clears the loading flag, marks data as loaded
         * and notifies the listener once. Passing null tells the listener to read from sBundles,
         * and dropping the reference afterwards keeps later loads from notifying a stale activity.
         */
        @Override
        public void onReceive(List<Sleep> sleeps) {
            storeSleeps(sleeps);
            mIsDataLoading = false;
            mIsDataLoaded = true;
            if(mSleepListener != null) {
                mSleepListener.onReceive(null);
                mSleepListener = null;
            }
        }

    }
    
    /**
     * One day's page. It builds a SportsSummaryPage bound to that day's bundle, tags the view with
     * the day index so the activity can find it, and keeps the bundle in saved state so a
     * recreated fragment can find its day again.
     */
    public static class SportsSummaryFragment extends Fragment {
        public static final String Key_Steps = "steps";
        public static final String Key_Calories = "calories";
        public static final String Key_Distance = "distance";
        public static final String Key_Index = "index";
        public static final String Key_Sleep = "sleep";
        public static final String Key_ChartType = "chart_type";
        public static final String Key_Bundle = "bundle_key";
        public static final String Key_Target_Steps = "target_steps";
        public static final String Key_Target_Calories = "target_calories";
        public static final String Key_Target_Distance = "target_distance";
        /**
         * -1 marks a fragment built through the no-argument constructor, as when the system
         * recreates it. onCreateView then takes the index from saved state.
         */
        private int mDaysIndex = -1;
        
        public SportsSummaryFragment() {
            
        }
        
        public SportsSummaryFragment(int aDaysIndex) {
            mDaysIndex = aDaysIndex;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        
        /**
         * Updates the current targets in the day bundle and saves it under Key_Bundle. That is the
         * only place a recreated fragment can get its index and data back.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            if(sBundles != null && sBundles[mDaysIndex] != null) {
                sBundles[mDaysIndex].putLong(Key_Target_Steps, sTargetSteps);
                sBundles[mDaysIndex].putInt(Key_Target_Calories, sTargetCalories);
                sBundles[mDaysIndex].putFloat(Key_Target_Distance, sTargetDistances);
                outState.putBundle(Key_Bundle, sBundles[mDaysIndex]);
            }
            super.onSaveInstanceState(outState);
        }
        
        /**
         * A fragment created with an index binds straight to the shared bundle. A recreated one
         * takes the saved bundle, reads Key_Index with DAYS as the fallback, and refreshes the
         * targets. The page callbacks are wired only when the host is a FlipActivity.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_wearable, null);
            if(view instanceof SportsSummaryPage) {
                if(-1 != mDaysIndex) {
                    if(sBundles != null && sBundles[mDaysIndex] != null) {
                        ((SportsSummaryPage)view).setBundle(sBundles[mDaysIndex]);
                    }
                } else if(savedInstanceState != null) {
                    Bundle bundle = savedInstanceState.getBundle(Key_Bundle);
                    if(bundle != null) {
                        mDaysIndex = bundle.getInt(Key_Index, DAYS);
                        bundle.putLong(Key_Target_Steps, sTargetSteps);
                        bundle.putInt(Key_Target_Calories, sTargetCalories);
                        bundle.putFloat(Key_Target_Distance, sTargetDistances);
                        ((SportsSummaryPage)view).setBundle(bundle);
                    }
                }
                // This tag is what every findViewWithTag(i) in the activity relies on. A recreated
                // fragment without saved state keeps -1, which no lookup uses.
                view.setTag(mDaysIndex);
                Activity activity = this.getActivity();
                if(activity != null && activity instanceof FlipActivity) {
                    ((SportsSummaryPage)view).setPageCallback((FlipActivity)activity);
                }
            }
            return view;
        }
    }
    
    /**
     * Receive broadcast here
     *
     */
    class Receiver extends BroadcastReceiver {
        Context mContext;

        public Receiver(Context context) {
            mContext = context;
        }

        /**
         * Each call adds another registration of the same receiver with a one-action filter, so
         * onReceive gets every action registered in onCreate.
         */
        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            mContext.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Constants.STEP_COLLECT_INTENT)) {
            } else if(action.equals(Constants.BRACELET_DATA_COLLECT_INTENT)) {
                // Live totals from the bracelet are applied only to a day page already built.
                // Missing extras fall back to an empty date (index -1, ignored) and zero values.
                String date = intent.getExtras().getString(Constants.Key_Date_For_Data_From_Bracelet, "");
                int steps = intent.getExtras().getInt(Constants.Key_Sum_Steps_For_Data_From_Bracelet, 0);
                float calories = intent.getExtras().getFloat(Constants.Key_Sum_Calories_For_Data_From_Bracelet, 0);
                float distances = intent.getExtras().getFloat(Constants.Key_Sum_Distance_For_Data_From_Bracelet, 0);
                int index = getDayIndex(date);
                if(index >= 0 && index <= DAYS && mViewPager != null) {
                    View view = mViewPager.findViewWithTag(index);
                    if(view != null && view instanceof SportsSummaryPage) {                
                        ((SportsSummaryPage)view).updateSportsData(steps, calories, distances, PairDevice.EBracelet);
                    } else if(sBundles != null && sBundles[index] != null) {
                        
                    }
                }
            } else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // The new state is read from the adapter, not from the intent. Turning on moves
                // only the turned-off state to connecting, so an existing connection state is
                // kept.
                int state = BluetoothAdapter.getDefaultAdapter().getState();
                if(state == BluetoothAdapter.STATE_ON){
                    if(mBluetoothConnStat == BluetoothConnStat.EBluetoothTurnOff){
                        mBluetoothConnStat = BluetoothConnStat.EBluetoothConnecting;
                        setConnState(mPairDevice, mBluetoothConnStat);
                    }
                }else if(state == BluetoothAdapter.STATE_OFF){
                    mBluetoothConnStat = BluetoothConnStat.EBluetoothTurnOff;
                    setConnState(mPairDevice, mBluetoothConnStat);
                }
            }else if(action.equals(Constants.ACTION_CHANGE_TO_PHONE_INTENT)){
                // disconnect
                mPairDevice = PairDevice.EPhone;
                mBluetoothConnStat = BluetoothConnStat.EBluetoothNULL;
                setConnState(mPairDevice, mBluetoothConnStat);
            }else if(action.equals("action.wearable.ble.connect.status")){
                // Maps the bracelet service's state codes to the header states as the case
                // comments name them. Only the connected code also sets the pair device to
                // bracelet. Unknown codes, including the -1 default, are ignored.
                int bleConnectState = intent.getIntExtra("extra.wearable.ble.connect.status", -1);
                switch(bleConnectState) {
                    case 0:// disconnect
                        mBluetoothConnStat = BluetoothConnStat.EBluetoothDisconnect;
                        setConnState(mPairDevice, mBluetoothConnStat);
                        break;
                    case 3://connecting
                        mBluetoothConnStat = BluetoothConnStat.EBluetoothConnecting;
                        setConnState(mPairDevice, mBluetoothConnStat);
                        break;
                    case 5:// connected
                        mPairDevice = PairDevice.EBracelet;
                        mBluetoothConnStat = BluetoothConnStat.EBluetoothConnected;
                        setConnState(mPairDevice, mBluetoothConnStat);
                        break;
                    case 1:// wait retry
                        mBluetoothConnStat = BluetoothConnStat.EBluetoothWaitRetry;
                        setConnState(mPairDevice, mBluetoothConnStat);
                        break;
                    default:break;
                }
            }else if(action.equals("action.wearable.ble.device.information")){
                // Each value is committed separately and read later by other screens through the
                // ROM preference file. A missing extra is stored as null.
                mEditor.putString("rom_model_number", 
                        intent.getStringExtra("extra.wearable.ble.device.information.model.number")).commit();
                mEditor.putString("rom_hw_version", 
                        intent.getStringExtra("extra.wearable.ble.device.information.hardware.revision")).commit();
                String version = intent.getStringExtra("extra.wearable.ble.device.information.software.revision");
                mEditor.putString("rom_sw_version", version).commit();
                // The firmware string is compared with String.compareTo, so the order is plain
                // character order. The result is stored as "rom_need_update", which onResume reads
                // to restore the icon.
                if(version.compareTo(VersionUtil.firmwareVersionCode) < 0) {
                    romNeedUpdateIcon.setVisibility(View.VISIBLE);
                    mEditor.putBoolean("rom_need_update", true).commit();
                }else{
                    romNeedUpdateIcon.setVisibility(View.INVISIBLE);
                    mEditor.putBoolean("rom_need_update", false).commit();
                }
            }else if(action.equals("action.wearable.ble.battery.level")){
                updateBatteryView();

            }else if(action.equals(Constants.ACTION_PROFILE_CHANGE_INTENT)) {
                // Update data here
                int cal = SportsIndexCalcUtil.getCaloriesFromSteps(FlipActivity.this, (int)sTargetSteps);
                // A profile change alters the per-step conversions, so calories and distance are
                // recomputed from the unchanged step target and pushed to the current page.
                if(-1 != cal) {
                    sTargetCalories = cal;
                }
                float dis = SportsIndexCalcUtil.getDistanceFromSteps(FlipActivity.this, (int)sTargetSteps);
                if(dis > 0) {
                    sTargetDistances = dis;
                }
                SportsSummaryPage page = getCurrentPage();
                if(page != null) {
                    page.setTargetValue((int)sTargetSteps, sTargetCalories, sTargetDistances);
                }
            }else if(action.equals(Constants.ACTION_SLEEP_SETTING_STORE_COMPLETE)){
                // Sleep settings were saved. Sleep is reloaded two seconds later, and a pending
                // reload is dropped first so rapid saves cause one.
                mHandler.removeMessages(MSG_Update_Clock_Views);
                mHandler.sendEmptyMessageDelayed(MSG_Update_Clock_Views,Time_Clock_Update_Delay);
            }else if(action.equals(Constants.ACTION_PLAN_INIT_CHANGE_INTENT)){
                // Unlike the profile case, the step target itself is reloaded from preferences
                // before calories and distance are derived.
                PlanPreference plan =PlanPreference.getInstance(FlipActivity.this);
                if(null !=plan){
                    sTargetSteps =plan.getTargetStep();
                    int cal = SportsIndexCalcUtil.getCaloriesFromSteps(FlipActivity.this, (int)sTargetSteps);
                    if(-1 != cal) {
                        sTargetCalories = cal;
                    }
                    float dis = SportsIndexCalcUtil.getDistanceFromSteps(FlipActivity.this, (int)sTargetSteps);
                    if(dis > 0) {
                        sTargetDistances = dis;
                    }
                    SportsSummaryPage page = getCurrentPage();
                    if(page != null) {
                        page.setTargetValue((int)sTargetSteps, sTargetCalories, sTargetDistances);
                    }
                }
            }else if(action.equals("action.wearable.ble.battery.lowbattery")) {
                // The dialog appears only when the broadcast carries a level, since -1 is the
                // default for a missing extra.
                int batteryLevel = intent.getExtras().getInt("extra.wearable.ble.battery.lowbattery_level", -1);
                if(-1 != batteryLevel) {
                    showLowBatteryDialog(batteryLevel);
                }
            }
        }
    }

    /**
     * Asks the bracelet service, by broadcast, to connect to the saved tracker. Nothing is sent
     * when the saved address is an empty string.
     */
    private void forceConnectDevice(){
        Intent intent = new Intent("action.wearable.ble.connect.command");
        intent.putExtra("extra.wearable.ble.connect.command", 2);
        String address = Tracker.getTrackerAddress(this);
        if(!"".equals(address)){
            intent.putExtra("extra.wearable.ble.connect.command.device.address", address);
            sendBroadcast(intent);
        }
    }
    
    //check version
    private CheckUpdateService mChkService;
    /**
     * When the service connects, an update check starts only if a Wi-Fi network is present and
     * connected, and the result comes back through mChkCallback.
     */
    private ServiceConnection mChkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            CheckUpdateService.CheckUpdateBinder binder = (CheckUpdateService.CheckUpdateBinder) service;
            mChkService = binder.getService();
            mChkBound = true;
            if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo.isConnected()) {
                    mChkService.setResultCallback(mChkCallback);
                    mChkService.checkUpdateAsync();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mChkBound = false;
        }
    };
    /**
     * True between onServiceConnected and onServiceDisconnected or onPause. onPause uses it to
     * know whether mChkService can have its callback cleared.
     */
    private boolean mChkBound;
    private AlertDialog mChkDialog;
    /**
     * The service may report from another thread, so the result is moved to the UI thread. Only
     * RESULT_NEED_UPDATE reacts, showing a dialog that is built once and reused; OK starts the APK
     * download.
     */
    private CheckUpdateService.ResultCallback mChkCallback = new CheckUpdateService.ResultCallback() {
        @Override
        public void onResult(final int result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result == CheckUpdateService.RESULT_NEED_UPDATE) {
                        if (mChkDialog == null) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FlipActivity.this);
                            dialogBuilder.setTitle(R.string.version_update_msg_title);
                            dialogBuilder.setMessage(R.string.version_messsage);
                            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dia, int id) {
                                    mChkService.downloadApk();
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.cancel, null);
                            mChkDialog = dialogBuilder.create();
                        }
                        mChkDialog.show();
                    }
                }
            });
        }
    };
    /**
     * Any download completion reaches here. Only the one whose id matches the service's download
     * starts the package installer with the downloaded file's URI.
     */
    private BroadcastReceiver mChkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId != -1 && mChkService != null) {
                if (mChkService.getDownloadId() == downloadId) {
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    final Uri apkUri = dm.getUriForDownloadedFile(downloadId);
                    Intent startInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    startInstall.setData(apkUri);
                    startActivity(startInstall);
                }
            }
        }
    };

    @Override
    public void onShareBtnClicked(LinearLayout linearLayout) {
        shareScreenSnapshot(linearLayout);
    }

    /**
     * Shows a non-cancelable progress dialog and builds the snapshot file off the main thread. On
     * success the path is shared as a PNG through ACTION_SEND; a null path shows a failure toast.
     */
    private void shareScreenSnapshot(final LinearLayout linearLayout) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        String strSnapshotWaitting = getResources().getString(R.string.str_snapshot_waitting);
        mProgressDialog.setMessage(strSnapshotWaitting);
        mProgressDialog.show();
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                ScreenSnapshotUtil snapshotUtil = new ScreenSnapshotUtil(mContext);
                // The icon and background resources are passed to ScreenSnapshotUtil, and the
                // return value is used as a file path, with null meaning failure.
                return snapshotUtil.createBitmap(linearLayout, R.drawable.ic_launcher, R.drawable.all_background);
            }

            @Override
            protected void onPostExecute(String result) {
                if(result != null){
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    Uri uri = Uri.fromFile(new File(result));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/png");
                    startActivity(intent);
                }else{
                    Toast.makeText(mContext, R.string.str_share_failed, Toast.LENGTH_SHORT).show();
                }
                // Dismissing here also runs the dismiss listener below, but by then the task has
                // finished, so its cancel has no effect.
                if (mProgressDialog != null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                super.onPostExecute(result);
            }

        };

        task.execute();

        // If the dialog is dismissed while the snapshot is still being built, as onDestroy does,
        // the task is cancelled. AsyncTask then calls onCancelled instead of onPostExecute, and no
        // share intent starts.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                task.cancel(true);
            }
        });
    }
}
