/*
 * Binds one day of activity data to the summary layout. Data comes in through setBundle or the
 * narrower setters. It is stored in fields and drawn by updateViews: the date header, the
 * navigation state and the sleep, plus setPageSummary for the figures and progress. Every draw
 * method returns early until onFinishInflate has found the views. onFinishInflate then draws
 * whatever was set before. Clicks switch the chosen type locally, open the history screens
 * directly, or go to the optional callback for day navigation and target setting.
 */
package com.obdarel.wearable.boomband.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.sleep.Sleep;
import com.obdarel.wearable.boomband.ui.activities.FlipActivity;
import com.obdarel.wearable.boomband.ui.activities.FlipActivity.SportsSummaryFragment;
import com.obdarel.wearable.boomband.ui.activities.SleepChartActivity;
import com.obdarel.wearable.boomband.ui.activities.SportsChartActivity;
import com.obdarel.wearable.boomband.ui.bean.SportsChartFuncType;
import com.obdarel.wearable.boomband.util.Constants;
import com.obdarel.wearable.boomband.util.TimeUtil;

import java.io.Serializable;

/**
 * The page of one day on the main screen (root of activity_wearable): the date header with
 * previous/next/today, the day's steps, calories and distance against their targets for the chosen
 * type, and the night's sleep. Tapping the sport or sleep area opens its history screen.
 */
public class SportsSummaryPage extends LinearLayout implements View.OnClickListener {

    /**
     * Implemented by the host, which owns the list of days. onPrevious and onNext receive this
     * page's index, and the host decides which day to show.
     */
    public interface SummaryPageCallback {
        void onPrevious(int aDaysIndex);

        void onNext(int aDaysIndex);

        void onChangeChartType(SportsChartFuncType aChartType);

        void onSetTarget(SportsChartFuncType aChartType);

        void toToday();

        void onShareBtnClicked(LinearLayout aPage);
    }

    /**
     * The callback may be null. Previous, next, today and target clicks are then dropped, but type
     * switching and opening the history screens still work.
     */
    private SummaryPageCallback mCallback;

    // 0..FlipActivity.DAYS, FlipActivity.DAYS is today
    private int mDaysIndex = FlipActivity.DAYS;
    /**
     * The day's values are reset to 0 by setBundle when its keys are absent, and overwritten by
     * updateSportsData.
     */
    private int mSteps;
    private float mCalories;
    // metres
    private float mDistance;
    /**
     * The targets start from the Constants defaults and survive a setBundle that carries no target
     * keys.
     */
    private long mTargetSteps = Constants.DEFAULT_PLAN_STEP;
    private int mTargetCalories = Constants.DEFAULT_PLAN_CALORIE;
    // km
    private float mTargetDistance = Constants.DEFAULT_PLAN_DISTANCE;
    private SportsChartFuncType mChartType = SportsChartFuncType.STEP;
    /**
     * A null value means no sleep record, shown as "--".
     */
    private Sleep mSleep;

    private View mPrevious, mNext, mToToday, mTargetButton;
    private View mStepsBtn, mCaloriesBtn, mDistanceBtn;
    private TextView mDate, mCount, mUnit, mTargetValue, mTargetUnit;
    private TextView mStepsTxt, mCaloriesTxt, mDistanceTxt;
    private TextView mSleepDuration, mSleepCondition;
    private ProgressBar mProgress;

    public SportsSummaryPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The views exist only once inflation has finished. Until then every draw method returns
        // early.
        super.onFinishInflate();
        mPrevious = findViewById(R.id.history_left);
        mNext = findViewById(R.id.history_right);
        mToToday = findViewById(R.id.toToday);
        mTargetButton = findViewById(R.id.target_button);
        mStepsBtn = findViewById(R.id.steps);
        mCaloriesBtn = findViewById(R.id.calories);
        mDistanceBtn = findViewById(R.id.distance);
        // The two top layers are clickable overlays over the sport and sleep areas. onClick tells
        // all nine views apart by id.
        View[] clickables = {mPrevious, mNext, mToToday, mTargetButton, mStepsBtn, mCaloriesBtn,
                mDistanceBtn, findViewById(R.id.sport_view_top_layer), findViewById(R.id.sleep_view_top_layer)};
        for (View v : clickables) {
            v.setOnClickListener(this);
        }
        mDate = (TextView) findViewById(R.id.history_center);
        mCount = (TextView) findViewById(R.id.count);
        mUnit = (TextView) findViewById(R.id.unit);
        mTargetValue = (TextView) findViewById(R.id.target_value);
        mTargetUnit = (TextView) findViewById(R.id.target_unit);
        mStepsTxt = (TextView) findViewById(R.id.steps_txt);
        mCaloriesTxt = (TextView) findViewById(R.id.calories_txt);
        mDistanceTxt = (TextView) findViewById(R.id.distance_txt);
        mSleepDuration = (TextView) findViewById(R.id.text_sleep_duration);
        mSleepCondition = (TextView) findViewById(R.id.text_sleep_condition);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        updateViews();
    }

    public void setPageCallback(SummaryPageCallback aCallback) {
        mCallback = aCallback;
    }

    /**
     * Binds the day: the keys of FlipActivity.SportsSummaryFragment; values absent for a day
     * without data read as 0.
     */
    public void setBundle(Bundle aBundle) {
        // A missing index reads as today.
        mDaysIndex = aBundle.getInt(SportsSummaryFragment.Key_Index, FlipActivity.DAYS);
        mSteps = aBundle.getInt(SportsSummaryFragment.Key_Steps, 0);
        mCalories = aBundle.getFloat(SportsSummaryFragment.Key_Calories, 0);
        mDistance = aBundle.getFloat(SportsSummaryFragment.Key_Distance, 0);
        Serializable sleep = aBundle.getSerializable(SportsSummaryFragment.Key_Sleep);
        mSleep = sleep instanceof Sleep ? (Sleep) sleep : null;
        // The chart type travels as an enum ordinal. A value outside values() keeps the current
        // type instead of throwing.
        int type = aBundle.getInt(SportsSummaryFragment.Key_ChartType, mChartType.ordinal());
        if (type >= 0 && type < SportsChartFuncType.values().length) {
            mChartType = SportsChartFuncType.values()[type];
        }
        // Unlike the day's values, missing target keys keep the current targets.
        mTargetSteps = aBundle.getLong(SportsSummaryFragment.Key_Target_Steps, mTargetSteps);
        mTargetCalories = aBundle.getInt(SportsSummaryFragment.Key_Target_Calories, mTargetCalories);
        mTargetDistance = aBundle.getFloat(SportsSummaryFragment.Key_Target_Distance, mTargetDistance);
        updateViews();
    }

    /**
     * Rebinds everything, the date header too, after the day changed.
     */
    public void forceUpdatetViews(Bundle aBundle) {
        setBundle(aBundle);
    }

    /**
     * Only the sleep views are redrawn.
     */
    public void setSleep(Sleep aSleep) {
        mSleep = aSleep;
        updateSleepViews();
    }

    /**
     * Same as setSleep, but it also asks for a new layout pass and a redraw of the page.
     */
    public void forceSetSleep(Sleep aSleep) {
        setSleep(aSleep);
        requestLayout();
        invalidate();
    }

    public void setTargetValue(int aSteps, int aCalories, float aDistanceKm) {
        // The int step target is widened into the long field.
        mTargetSteps = aSteps;
        mTargetCalories = aCalories;
        mTargetDistance = aDistanceKm;
        setPageSummary();
    }

    /**
     * The page is not redrawn here. A caller must follow this with setPageSummary, as setType
     * does.
     */
    public void setChartType(SportsChartFuncType aChartType) {
        mChartType = aChartType;
    }

    /**
     * Live values of the day from the band.
     */
    public void updateSportsData(int aSteps, float aCalories, float aDistance, FlipActivity.PairDevice aSource) {
        mSteps = aSteps;
        mCalories = aCalories;
        mDistance = aDistance;
        setPageSummary();
    }

    /**
     * Shows the values for the chosen type against its target.
     */
    public void setPageSummary() {
        // Before inflation, the new values are only stored. onFinishInflate draws them later.
        if (mCount == null) {
            return;
        }
        float value, target;
        int unit;
        String count, targetText;
        if (mChartType == SportsChartFuncType.CALORIE) {
            value = mCalories;
            target = mTargetCalories;
            count = formatCalories(mCalories);
            targetText = String.valueOf(mTargetCalories);
            unit = R.string.calories;
        } else if (mChartType == SportsChartFuncType.DISTANCE) {
            // The distance in metres is turned into km to match the km target. For example, 3500 m
            // gives 3.5 km, shown as "3.50"; against a 5 km target the progress is 70.
            value = mDistance / 1000f;
            target = mTargetDistance;
            count = formatKm(value);
            targetText = formatKm(mTargetDistance);
            unit = R.string.length_units;
        } else {
            value = mSteps;
            target = mTargetSteps;
            count = String.valueOf(mSteps);
            targetText = String.valueOf(mTargetSteps);
            unit = R.string.steps;
        }
        mCount.setText(count);
        mUnit.setText(unit);
        mTargetValue.setText(targetText);
        mTargetUnit.setText(unit);
        // The progress is the percentage of the target, capped at 100. A zero target gives 0
        // instead of a division by zero. For example, 5500 of 10000 steps gives 55, and 12000
        // steps gives 100.
        mProgress.setProgress(target > 0 ? (int) Math.min(100, value * 100 / target) : 0);
        // only the step target can be set
        mTargetButton.setVisibility(mChartType == SportsChartFuncType.STEP ? View.VISIBLE : View.INVISIBLE);
        // The selected state marks the tab of the chosen type.
        mStepsBtn.setSelected(mChartType == SportsChartFuncType.STEP);
        mCaloriesBtn.setSelected(mChartType == SportsChartFuncType.CALORIE);
        mDistanceBtn.setSelected(mChartType == SportsChartFuncType.DISTANCE);
        // The three small totals always show all values, whatever the chosen type.
        mStepsTxt.setText(String.valueOf(mSteps));
        mCaloriesTxt.setText(formatCalories(mCalories));
        mDistanceTxt.setText(formatKm(mDistance / 1000f));
    }

    private void updateViews() {
        if (mDate == null) {
            return;
        }
        // Index DAYS is today and DAYS - 1 is yesterday. Older days show the date of DAYS - index
        // days ago; for example, DAYS - 3 shows the date three days before today.
        if (mDaysIndex == FlipActivity.DAYS) {
            mDate.setText(R.string.today);
        } else if (mDaysIndex == FlipActivity.DAYS - 1) {
            mDate.setText(R.string.yesterday);
        } else {
            mDate.setText(TimeUtil.getDate(TimeUtil.getDayStartTimestamp(FlipActivity.DAYS - mDaysIndex)));
        }
        // Previous is disabled on the oldest day (index 0), and next on today.
        mPrevious.setEnabled(mDaysIndex > 0);
        mNext.setEnabled(mDaysIndex < FlipActivity.DAYS);
        mToToday.setVisibility(mDaysIndex == FlipActivity.DAYS ? View.GONE : View.VISIBLE);
        setPageSummary();
        updateSleepViews();
    }

    private void updateSleepViews() {
        if (mSleepDuration == null) {
            return;
        }
        if (mSleep == null) {
            mSleepDuration.setText("--");
            mSleepCondition.setText(R.string.sleep_status_no_sleep);
        } else {
            // The total seconds are split into hours and minutes. For example, 27000 s gives 7 h
            // and 27000 % 3600 / 60 = 30 min.
            long total = mSleep.getTotalSleepInSeconds();
            mSleepDuration.setText(getContext().getString(R.string.str_sleep_duration, total / 3600, total % 3600 / 60));
            // The efficiency is scaled by 100 and rounded, so 0.873 is shown as 87.
            mSleepCondition.setText(getContext().getString(R.string.str_sleep_condition,
                    Math.round(mSleep.getSleepEfficiency() * 100)));
        }
    }

    /**
     * Rounds to whole calories, half up: 96.5 gives "97".
     */
    private static String formatCalories(float aCalories) {
        return String.valueOf(Math.round(aCalories));
    }

    private static String formatKm(float aKm) {
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f", aKm);
    }

    /**
     * The page is redrawn before the callback is told, so the host sees the new type already
     * shown.
     */
    private void setType(SportsChartFuncType aChartType) {
        setChartType(aChartType);
        setPageSummary();
        if (mCallback != null) {
            mCallback.onChangeChartType(aChartType);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.steps) {
            setType(SportsChartFuncType.STEP);
        } else if (id == R.id.calories) {
            setType(SportsChartFuncType.CALORIE);
        } else if (id == R.id.distance) {
            setType(SportsChartFuncType.DISTANCE);
        } else if (id == R.id.sport_view_top_layer) {
            // The history screens take a days-ago count, which is DAYS minus this page's index.
            // The sport screen also gets the chosen type.
            SportsChartActivity.startSportsDetailActivity(getContext(), FlipActivity.DAYS - mDaysIndex, mChartType);
        } else if (id == R.id.sleep_view_top_layer) {
            SleepChartActivity.startSleepChartActivity(getContext(), FlipActivity.DAYS - mDaysIndex);
        } else if (mCallback == null) {
            return;
        } else if (id == R.id.history_left) {
            mCallback.onPrevious(mDaysIndex);
        } else if (id == R.id.history_right) {
            mCallback.onNext(mDaysIndex);
        } else if (id == R.id.toToday) {
            mCallback.toToday();
        } else if (id == R.id.target_button) {
            mCallback.onSetTarget(mChartType);
        }
    }
}
