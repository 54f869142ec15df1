/*
 * Collects the user's gender, birth date, height and weight on one screen and saves each value to
 * ProfilePreference as soon as it is chosen. Birth date, height and weight are picked in dialogs
 * whose callbacks update the shown text, store the value and set a matching flag. The finish
 * button checks those flags and, only when all three are set, marks the profile done, opens
 * ChooseDeviceActivity and finishes the host activity. Gender is saved on tap but is not required
 * by the finish check.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.preference.ProfilePreference;
import com.obdarel.wearable.boomband.profile.Gender;
import com.obdarel.wearable.boomband.ui.view.NumberPicker;
import com.obdarel.wearable.boomband.ui.widget.HeightPickerDialog;
import com.obdarel.wearable.boomband.ui.widget.OnNumberPickerListener;
import com.obdarel.wearable.boomband.ui.widget.WeightPickerDialog;
import com.obdarel.wearable.boomband.util.Constants;

public class ProfileFragment extends Fragment {
	private Button mMale;
	private Button mFemale;
	private TextView mBirthValue;
	private TextView mHeightValue;
	private TextView mWeightValue;
	private ProfilePreference mProfileManager;
	private DatePickerDialog mDatePickerDialog;
	private HeightPickerDialog mHeightPickerDialog;
	private WeightPickerDialog mWeightPickerDialog;
	/**
	 * These three flags start false for each new fragment instance and are set only by the picker
	 * callbacks. Values already stored in preferences therefore do not count until the user
	 * confirms each dialog again.
	 */
	private boolean mBirthFlag;
	private boolean mHeightFlag;
	private boolean mWeightFlag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_profile, container, false);
        // Fetched before setupViews, because the click handlers and dialogs all read and write
        // through it.
        mProfileManager = ProfilePreference.getInstance(getActivity());
        setupViews(v);
        return v;
    }

    private void setupViews(View v) {
    	RelativeLayout genderLayout = (RelativeLayout) v.findViewById(R.id.profile_gender_layout);
    	mMale = (Button) genderLayout.findViewById(R.id.switch_left);
    	mFemale = (Button) genderLayout.findViewById(R.id.switch_right);
    	mMale.setText(getString(R.string.male));
    	mFemale.setText(getString(R.string.female));
    	mMale.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each gender button repaints both halves of the switch so that only the tapped
				// one looks selected; nothing here sets the initial look from the stored gender.
				mMale.setBackgroundResource(R.drawable.left_selected);
				mFemale.setBackgroundResource(R.drawable.right_unselected);
				mProfileManager.saveGender(Gender.male);
			}
		});
    	mFemale.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFemale.setBackgroundResource(R.drawable.right_selected);
				mMale.setBackgroundResource(R.drawable.left_unselected);
				mProfileManager.saveGender(Gender.female);
			}
		});
    	mBirthValue = (TextView) v.findViewById(R.id.profile_birth_value);
    	mHeightValue = (TextView) v.findViewById(R.id.profile_height_value);
    	mWeightValue = (TextView) v.findViewById(R.id.profile_weight_value);
    	RelativeLayout birth = (RelativeLayout) v.findViewById(R.id.profile_birth_layout);
    	birth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBirthDialog();
			}
		});
    	RelativeLayout height = (RelativeLayout) v.findViewById(R.id.profile_height_layout);
    	height.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showHeightDialog();
			}
		});
    	RelativeLayout weight = (RelativeLayout) v.findViewById(R.id.profile_weight_layout);
    	weight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showWeightDialog();
			}
		});
    	Button finish = (Button) v.findViewById(R.id.profile_finish);
    	finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checks run in a fixed order and show a toast only for the first missing
				// value. For example, with birth set but height and weight unset, only the height
				// toast appears.
				if (!mBirthFlag) {
					Toast.makeText(getActivity(), R.string.toast_setting_birth, Toast.LENGTH_SHORT).show();
				} else if (!mHeightFlag) {
					Toast.makeText(getActivity(), R.string.toast_setting_height, Toast.LENGTH_SHORT).show();
				} else if (!mWeightFlag) {
					Toast.makeText(getActivity(), R.string.toast_setting_weight, Toast.LENGTH_SHORT).show();
				} else {
					mProfileManager.setProfile(true);
					startNextActivity();
					// Finishing the host activity after starting ChooseDeviceActivity removes the
					// profile screen from the back stack.
					getActivity().finish();
				}
			}
		});
    }

    private void showBirthDialog() {
    	int curYear = mProfileManager.getYear();
    	int curMonth = mProfileManager.getMonth();
    	int curDay = mProfileManager.getDay();
    	mDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months start at 0, so 1 is added only for display (March shows as 3).
				// month - 1 restores the zero-based value before saving, the same scale getMonth
				// feeds back into the dialog.
				int month = monthOfYear + 1;
				mBirthValue.setText(year + "/" + month + "/" + dayOfMonth);
				mProfileManager.saveBirth(year, month - 1, dayOfMonth);
				mBirthFlag = true;
			}
		}, curYear, curMonth , curDay);
    	// Only a button press dismisses the dialog, and a max date of now blocks birth dates in
    	// the future.
    	mDatePickerDialog.setCanceledOnTouchOutside(false);
    	DatePicker datePicker = mDatePickerDialog.getDatePicker();
    	datePicker.setMaxDate(System.currentTimeMillis());
    	mDatePickerDialog.show();
    }

    private void showHeightDialog() {
    	int height = mProfileManager.getHeight();
    	// A stored height of 0 is treated as unset and replaced by a gender default. Any gender
    	// value other than Gender.male, null included, gets the female default.
    	if (height == 0) {
    		Gender gender = mProfileManager.getGender();
    		if (gender == Gender.male) {
    			height = Constants.PROFILE_DEFAULT_MALE_HEIGHT;
    		} else {
    			height = Constants.PROFILE_DEFAULT_FEMALE_HEIGHT;
    		}
    	}
    	mHeightPickerDialog = new HeightPickerDialog(getActivity(),
    			height, new OnNumberPickerListener() {

					@Override
					public void onSet(NumberPicker view, int newVal) {
						// The unit string from Constants is appended directly to the number, so no
						// space appears unless the constant contains one.
						mHeightValue.setText(newVal + Constants.PROFILE_HEIGHT_UNIT);
						mProfileManager.saveHeight(newVal);
						mHeightFlag = true;
					}
		});
    	mHeightPickerDialog.show();
    }

    private void showWeightDialog() {
    	int weight = mProfileManager.getWeight();
    	// Same rule as height: 0 means unset, and any non-male gender falls back to the female
    	// default weight.
    	if (weight == 0) {
    		Gender gender = mProfileManager.getGender();
    		if (gender == Gender.male) {
    			weight = Constants.PROFILE_DEFAULT_MALE_WEIGHT;
    		} else {
    			weight = Constants.PROFILE_DEFAULT_FEMALE_WEIGHT;
    		}
    	}
    	mWeightPickerDialog = new WeightPickerDialog(getActivity(), weight, new OnNumberPickerListener() {

			@Override
			public void onSet(NumberPicker view, int newVal) {
				mWeightValue.setText(newVal + Constants.PROFILE_WEIGHT_UNIT);
				mProfileManager.saveWeight(newVal);
				mWeightFlag = true;
			}
		});
    	mWeightPickerDialog.show();
    }

    private void startNextActivity() {
		Intent intent = new Intent(getActivity(), ChooseDeviceActivity.class);
		startActivity(intent);
	}

}
