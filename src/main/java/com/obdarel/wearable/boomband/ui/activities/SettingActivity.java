/*
 * Shows and edits the user's profile (gender, birth date, height and weight) held in a
 * ProfilePreference singleton, and links to the device, help and reminder screens. onCreate wires
 * every click handler, then fills the labels from stored values; each picker dialog writes its
 * choice straight to storage and updates its label, with no separate save step. onResume shows a
 * ROM-update tip read from shared preferences and binds CheckUpdateService, and onPause unbinds it
 * and clears mChkBound, so the version-check row responds only while a connection is live. A
 * version check registers a result callback, shows a progress dialog and starts an asynchronous
 * check, whose result is turned on the UI thread into one of four alert dialogs.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.boomband.AppManager;
import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.preference.AlarmPreference;
import com.obdarel.wearable.boomband.preference.ProfilePreference;
import com.obdarel.wearable.boomband.profile.Gender;
import com.obdarel.wearable.boomband.services.CheckUpdateService;
import com.obdarel.wearable.boomband.ui.view.NumberPicker;
import com.obdarel.wearable.boomband.ui.widget.HeightPickerDialog;
import com.obdarel.wearable.boomband.ui.widget.OnNumberPickerListener;
import com.obdarel.wearable.boomband.ui.widget.WeightPickerDialog;
import com.obdarel.wearable.boomband.util.Constants;

public class SettingActivity extends Activity{
    private static final String TAG = "SettingActivity";
    private Button mMale;
    private Button mFemale;
    private TextView mBirthValue;
    private TextView mHeightValue;
    private TextView mWeightValue;
    /**
     * Read when a dialog opens or the screen is filled, and written as soon as the user picks a
     * value.
     */
    private ProfilePreference mProfileStorage;
    /**
     * The three dialog fields are replaced by a new instance each time the matching row is tapped.
     */
    private DatePickerDialog mDatePickerDialog;
    private HeightPickerDialog mHeightPickerDialog;
    private WeightPickerDialog mWeightPickerDialog;
    private ImageView mRomUpdateTipIcon;
    /**
     * Set only in onServiceConnected; mChkBound is true from then until onServiceDisconnected or
     * onPause, and the version-check handler checks that flag before touching this field.
     */
    private CheckUpdateService mChkService;
    private boolean mChkBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must be obtained before setupViews and initProfileData, because both read or write it.
        mProfileStorage = ProfilePreference.getInstance(this);
        // Runs before initProfileData, which sets backgrounds and text on the buttons and labels
        // found here.
        setupViews();
        initProfileData(); // init all setting values for current user
        AppManager.getAppManager().addActivity(this);
    }
    /**
     * Initialize the view in this activity.
     */
    private void setupViews() {
        mBirthValue = (TextView) findViewById(R.id.setting_birth_value);
        mHeightValue = (TextView) findViewById(R.id.setting_height_value);
        mWeightValue = (TextView) findViewById(R.id.setting_weight_value);
        mRomUpdateTipIcon = (ImageView)findViewById(R.id.tip_rom_update_mydevice);

        ImageButton back = (ImageButton) findViewById(R.id.setting_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.finish();
            }
        });
        RelativeLayout genderLayout = (RelativeLayout) findViewById(R.id.setting_gender_layout);
        // The gender row holds a two-button switch: the left button stands for male, the right one
        // for female.
        mMale = (Button) genderLayout.findViewById(R.id.switch_left);
        mFemale = (Button) genderLayout.findViewById(R.id.switch_right);
        mMale.setText(getString(R.string.male));
        mFemale.setText(getString(R.string.female));
        mMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swapping the background pair marks the selection, and the gender is stored at
                // once on every tap, even if it was already selected.
                mMale.setBackgroundResource(R.drawable.left_selected);
                mFemale.setBackgroundResource(R.drawable.right_unselected);
                mProfileStorage.saveGender(Gender.male);
            }
        });
        mFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFemale.setBackgroundResource(R.drawable.right_selected);
                mMale.setBackgroundResource(R.drawable.left_unselected);
                mProfileStorage.saveGender(Gender.female);
            }
        });
        RelativeLayout birth = (RelativeLayout) findViewById(R.id.setting_birth_layout);
        birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthDialog();
            }
        });
        RelativeLayout height = (RelativeLayout) findViewById(R.id.setting_height_layout);
        height.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHeightDialog();
            }
        });
        RelativeLayout weight = (RelativeLayout) findViewById(R.id.setting_weight_layout);
        weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeightDialog();
            }
        });
        RelativeLayout myDeviceArea = (RelativeLayout) findViewById(R.id.bluetooth_device_layout);
        myDeviceArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, DeviceSettingActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout versionCheck = (RelativeLayout) findViewById(R.id.version_check_layout);
        versionCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap before the service has connected, or after onPause has unbound it, is
                // ignored.
                if (!mChkBound) {
                    return;
                }
                final ProgressDialog progressDialog = new ProgressDialog(SettingActivity.this);
                progressDialog.setProgress(0);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(SettingActivity.this.getResources().
                        getString(R.string.str_snapshot_waitting));
                // Cancelling by back press replaces the registered callback with null, so this
                // tap's handler is no longer set on the service.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mChkService.setResultCallback(null);
                    }
                });
                CheckUpdateService.ResultCallback callback = new CheckUpdateService.ResultCallback() {

                    @Override
                    public void onResult(final int result) {
                        // runOnUiThread moves the dialog work onto the main thread, because views
                        // and dialogs may only be touched there; if onResult already runs on it,
                        // the runnable executes at once.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The progress dialog is dismissed for any result; a value other
                                // than the four checked below shows nothing more.
                                progressDialog.dismiss();
                                if (result == CheckUpdateService.RESULT_NETWORK_ERROR) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            SettingActivity.this);
                                    builder.setTitle(R.string.version_update_msg_title);
                                    builder.setMessage(R.string.version_check_network_err);
                                    builder.setPositiveButton(R.string.ok, null);
                                    builder.create().show();
                                } else if (result == CheckUpdateService.RESULT_OK) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            SettingActivity.this);
                                    builder.setTitle(R.string.version_update_msg_title);
                                    builder.setMessage(R.string.apk_versoin_already_newest);
                                    builder.setPositiveButton(R.string.ok, null);
                                    builder.create().show();
                                } else if (result == CheckUpdateService.RESULT_NEED_UPDATE) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            SettingActivity.this);
                                    builder.setTitle(R.string.version_update_msg_title);
                                    builder.setMessage(R.string.version_messsage);
                                    builder.setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The download starts only when the user confirms
                                                    // with OK; Cancel just closes the dialog.
                                                    mChkService.downloadApk();
                                                }
                                            });
                                    builder.setNegativeButton(R.string.cancel, null);
                                    builder.create().show();
                                } else if (result == CheckUpdateService.RESULT_DOWNLOADED) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            SettingActivity.this);
                                    builder.setTitle(R.string.version_update_msg_title);
                                    builder.setMessage(R.string.apk_new_version_exist_onlocal);
                                    builder.setPositiveButton(R.string.ok, null);
                                    builder.create().show();
                                }
                            }
                        });
                    }
                };
                // The callback is registered before the check is started, so a result that arrives
                // quickly still finds a listener and a shown dialog to dismiss.
                mChkService.setResultCallback(callback);
                progressDialog.show();
                mChkService.checkUpdateAsync();
            }
        });
        RelativeLayout about = (RelativeLayout) findViewById(R.id.setting_about_layout);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, HelpOptionsActivity.class);
                startActivity(intent);
            }
        });
        RelativeLayout warn = (RelativeLayout) findViewById(R.id.setting_warn_layout);
        warn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, ReminderActivity.class));
            }
        });
        // WearableService reads this when the band is double-clicked.
        final AlarmPreference alarmPreference = AlarmPreference.getInstance(this);
        Switch unlockScreen = (Switch) findViewById(R.id.setting_double_click_unlock_screen);
        // The switch is set from the stored value before its listener is attached, so this initial
        // setChecked does not write the value back.
        unlockScreen.setChecked(alarmPreference.getEnableUnlockScreen());
        unlockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alarmPreference.setEnableUnlockScreen(isChecked);
            }
        });
    }
    /**
     * Shows a dialog for selecting personal birth.
     */
    private void showBirthDialog() {
        int curYear = mProfileStorage.getYear();
        int curMonth = mProfileStorage.getMonth();
        int curDay = mProfileStorage.getDay();
        // The stored year, month and day seed the picker; the month is already zero-based, as
        // DatePickerDialog expects.
        mDatePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based: November arrives as 10, is shown as 11
                        // and is stored as 10 again after the subtraction below.
                        monthOfYear += 1;
                        mBirthValue.setText(year + "/" + monthOfYear + "/" + dayOfMonth);
                        mProfileStorage.saveBirth(year, monthOfYear - 1, dayOfMonth);
                    }
                },
                curYear,
                curMonth,
                curDay);
        mDatePickerDialog.setCanceledOnTouchOutside(false);
        // can't choose day later than today.
        DatePicker datePicker = mDatePickerDialog.getDatePicker();
        // Caps the selectable date at the current time, so no future birth date can be picked.
        datePicker.setMaxDate(System.currentTimeMillis());
        mDatePickerDialog.show();
    }
    /**
     * Shows a dialog for selecting personal height.
     */
    private void showHeightDialog() {
        int height = mProfileStorage.getHeight();
        // A stored height of 0 means none was set yet, so the picker starts at a gender default;
        // any gender other than male, including none, gets the female default.
        if(height == 0){
            Gender gender = mProfileStorage.getGender();
            if(gender == Gender.male){
                height = Constants.PROFILE_DEFAULT_MALE_HEIGHT;
            }else {
                height = Constants.PROFILE_DEFAULT_FEMALE_HEIGHT;
            }
        }
        // The listener writes the chosen number with its unit to the label and saves it; a
        // dismissed dialog changes nothing.
        mHeightPickerDialog = new HeightPickerDialog(this,height , new OnNumberPickerListener() {
            @Override
            public void onSet(NumberPicker view, int newVal) {
                mHeightValue.setText(newVal + Constants.PROFILE_HEIGHT_UNIT);
                mProfileStorage.saveHeight(newVal);
            }
        });
        mHeightPickerDialog.show();
   }
    /**
     * Shows a dialog for selecting personal weight.
     */
    private void showWeightDialog() {
        int weight = mProfileStorage.getWeight();
        // Same fallback as for height: 0 means unset, male gets the male default and anything else
        // the female default.
        if(weight == 0){
            Gender gender = mProfileStorage.getGender();
            if(gender == Gender.male){
                weight = Constants.PROFILE_DEFAULT_MALE_WEIGHT;
            }else {
                weight = Constants.PROFILE_DEFAULT_FEMALE_WEIGHT;
            }
        }
        // On set, the label shows the number followed by the weight unit and the value is stored.
        mWeightPickerDialog = new WeightPickerDialog(this, weight, new OnNumberPickerListener() {
            @Override
            public void onSet(NumberPicker view, int newVal) {
                mWeightValue.setText(newVal + Constants.PROFILE_WEIGHT_UNIT);
                mProfileStorage.saveWeight(newVal);
            }
        });
        mWeightPickerDialog.show();
    }
  /**
   *  Initializes the setting values.
   */
    private void initProfileData() {
        // gender
        Gender gender = mProfileStorage.getGender();
        // Only female changes the backgrounds; any other value leaves the button backgrounds as
        // the layout defines them.
        if(gender == Gender.female){
            mFemale.setBackgroundResource(R.drawable.right_selected);
            mMale.setBackgroundResource(R.drawable.left_unselected);
        }
        // format: 1985/11/9 (value in PREF : month = 10)
        int year = mProfileStorage.getYear();
        int month;
        int day;
        // A year of 0 means no birth date is stored, so the label keeps its layout text; the +1
        // turns the stored zero-based month into the shown one.
        if(year != 0){
            month = mProfileStorage.getMonth() + 1;
            day = mProfileStorage.getDay();
            mBirthValue.setText(year + "/" + month + "/" + day);
        }
        // height , unit: cm
        int height = mProfileStorage.getHeight();
        int weight = mProfileStorage.getWeight();
        // Zero height or weight counts as unset and leaves the label's layout text in place.
        if(height != 0){
            mHeightValue.setText(height + Constants.PROFILE_HEIGHT_UNIT);
        }
        // weight , unit: kg
        if(weight != 0){
            mWeightValue.setText(weight + Constants.PROFILE_WEIGHT_UNIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences romSp = getSharedPreferences(DeviceSettingActivity.PREF_ROM_INFO,
                Context.MODE_PRIVATE);
        // The flag is read from the preferences file named by DeviceSettingActivity.PREF_ROM_INFO
        // and defaults to false when absent; INVISIBLE hides the tip while still keeping its space
        // in the layout.
        boolean needUpdate = romSp.getBoolean("rom_need_update", false);
        if (needUpdate) {
            mRomUpdateTipIcon.setVisibility(View.VISIBLE);
        } else {
            mRomUpdateTipIcon.setVisibility(View.INVISIBLE);
        }
        // bind check update service
        Intent intent = new Intent(this, CheckUpdateService.class);
        // The service is bound on every resume; BIND_AUTO_CREATE creates it if needed, and the
        // connection arrives asynchronously, so mChkBound stays false until onServiceConnected
        // runs.
        bindService(intent, mChkConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unbind check update service, bound by onResume whether or not it has connected since
        unbindService(mChkConnection);
        // Cleared here because onServiceDisconnected is not called on a normal unbind; a
        // version-check tap while paused or reconnecting is thus ignored.
        mChkBound = false;
    }

    private ServiceConnection mChkConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on CheckUpdateService returning its CheckUpdateBinder from onBind,
            // which holds for a service bound in the same process.
            CheckUpdateService.CheckUpdateBinder binder =
                    (CheckUpdateService.CheckUpdateBinder)service;
            mChkService = binder.getService();
            mChkBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process is lost; mChkService keeps its old reference, but
            // the cleared flag stops the version-check handler from using it.
            mChkBound = false;
        }
    };
}
