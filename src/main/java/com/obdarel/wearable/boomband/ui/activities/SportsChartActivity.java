/*
 * Shows the user's steps, calories or distance as a day, week or month chart against the plan
 * targets. The chosen period and measure come from the launching intent or saved state, are
 * changed by the tab and button listeners, and are held in fields that every redraw reads. Each
 * resume reloads the targets and sets up all three chart views with the same current time and day
 * index. It then loads data off the main thread: hourly detail records for the day chart, and
 * daily summaries for the month chart, whose last seven days become the week chart. Charts are
 * redrawn only when that load finishes and on each later tab or button click.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.database.SportDao;
import com.obdarel.wearable.boomband.preference.PlanPreference;
import com.obdarel.wearable.boomband.sport.SportDetail;
import com.obdarel.wearable.boomband.sport.SportSummary;
import com.obdarel.wearable.boomband.ui.bean.DateType;
import com.obdarel.wearable.boomband.ui.bean.HealthSportsData;
import com.obdarel.wearable.boomband.ui.bean.SportsChartFuncType;
import com.obdarel.wearable.boomband.ui.bean.SportsFuncType;
import com.obdarel.wearable.boomband.ui.view.SportsDayChartView;
import com.obdarel.wearable.boomband.ui.view.SportsMonthChartView;
import com.obdarel.wearable.boomband.ui.view.SportsWeekChartView;
import com.obdarel.wearable.boomband.util.MathUtil;
import com.obdarel.wearable.boomband.util.SportsIndexCalcUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SportsChartActivity extends Activity {
    private static final String TAG = SportsChartActivity.class.getSimpleName();
    public static final boolean DEBUG = false;

    // Function type: 0 = steps, 1 = calories, 2 = distance
    private static final String FUNC_TYPE = "func_type";

    // Date type: 0 = day, 1 = week, 2 = month
    private static final String DATE_TYPE = "date_type";

    /**
     * Intent and saved-state key for the day chart's page index; the static launcher stores a
     * negated day offset under it.
     */
    private static final String DAY_INDEX = "day_index";

    private TextView mTabDay;
    private TextView mTabWeek;
    private TextView mTabMonth;
    private RelativeLayout mTabDayArea;
    private RelativeLayout mTabWeekArea;
    private RelativeLayout mTabMonthArea;

    private Button mStepsButton;
    private Button mCaloriesButton;
    private Button mDistanceButton;

    private TextView mTargetContent;
    private TextView mTargetUnit;
    private LinearLayout mTargetArea;

    private SportsDayChartView mDayChartView;
    private SportsWeekChartView mWeekChartView;
    private SportsMonthChartView mMonthChartView;
    /**
     * Current measure, one of the SportsFuncType values; every redraw reads it and it is saved
     * across recreation.
     */
    private int mFuncType;
    /**
     * Current period, one of the DateType values; it picks which of the three chart views is
     * shown.
     */
    private int mDateType;
    /**
     * Taken fresh on each resume; it ends both loaded ranges and is shared by the three chart
     * views and the background load.
     */
    private Calendar mTimeNow;
    /**
     * Targets start from the plan preference, and calories and distance are replaced by profile
     * estimates when those exist; they are passed to each chart on setup and shown in the target
     * area.
     */
    private long mTargetSteps;
    private int mTargetCalories;
    private float mTargetDistance;
    /**
     * Day chart page index, kept current by the day chart's swipe listener so it survives
     * recreation.
     */
    private int mDayIndex;
    /**
     * Chart data written by the background load in onResume and read by updateChartView; null
     * until the first load finishes.
     */
    private HealthSportsData mDayData;
    private HealthSportsData mMonthData;
    private HealthSportsData mWeekData;
    // One slot per hour over seven days plus one extra hour
    private static final int DAY_CHART_COUNT = 169;
    /**
     * The week chart covers the last seven days and the month chart the last 31 days, both ending
     * today.
     */
    private static final int WEEK_CHART_COUNT = 7;
    private static final int MONTH_CHART_COUNT = 31;

    public static final double MIN_STEPS = 100.0;
    public static final double MIN_CALORIES = 5.0;
    public static final double MIN_DISTANCE = 1.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // Without extras the screen opens on the day chart, steps measure, page 0.
        mDayIndex = intent.getIntExtra(DAY_INDEX, 0);
        mDateType = intent.getIntExtra(DATE_TYPE, DateType.TYPE_DAY);
        mFuncType = intent.getIntExtra(FUNC_TYPE, SportsFuncType.TYPE_STEPS);

        setContentView(R.layout.activity_sports_detail);
        initView();
        // Saved state overrides the intent extras, so a recreated screen keeps the user's last
        // period, measure and page; onResume applies them to the widgets.
        if (savedInstanceState != null) {
            mDayIndex = savedInstanceState.getInt(DAY_INDEX);
            mDateType = savedInstanceState.getInt(DATE_TYPE);
            mFuncType = savedInstanceState.getInt(FUNC_TYPE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Because the day chart's listener updates mDayIndex on every swipe, the page last shown
        // is what gets saved.
        outState.putInt(DAY_INDEX, mDayIndex);
        outState.putInt(DATE_TYPE, mDateType);
        outState.putInt(FUNC_TYPE, mFuncType);
    }

    /**
     * Highlights one period tab and dims the other two. With a non-null v the index is ignored,
     * which is why the click handlers pass 0. When v is null the tab is found by matching index
     * against the DateType values; if nothing matches, all three tabs end up dimmed.
     */
    private void updateTabWidget(View v, int index) {
        final int[] ID = new int[] { DateType.TYPE_DAY, DateType.TYPE_WEEK, DateType.TYPE_MONTH };
        final RelativeLayout[] AREA = new RelativeLayout[] { mTabDayArea,
                mTabWeekArea, mTabMonthArea };
        final TextView[] FIELD = new TextView[] { mTabDay, mTabWeek, mTabMonth };
        if (v == null) {
            for (int i = 0; i < ID.length; i++) {
                if (index == ID[i]) {
                    v = AREA[i];
                    break;
                }
            }
        }
        final int SELECT = getResources()
                .getColor(R.color.tab_title_green_selected);
        final int NORMAL = getResources().getColor(
                R.color.choose_device_button_color);
        for (int i = 0; i < AREA.length; i++) {
            final RelativeLayout area = AREA[i];
            if (v == area) {
                area.setBackgroundResource(R.drawable.chart_button_bg);
                FIELD[i].setTextColor(SELECT);
            } else {
                area.setBackground(null);
                FIELD[i].setTextColor(NORMAL);
            }
        }

    }

    /**
     * Same selection logic as updateTabWidget for the three measure buttons; each button also
     * swaps between its normal and pressed background, taken from the drawable arrays at the same
     * position.
     */
    private void updateFuncWidget(View v, int index) {
        final int[] ID = new int[] { SportsFuncType.TYPE_STEPS, SportsFuncType.TYPE_CALORIES, SportsFuncType.TYPE_DISTANCE };
        final Button[] AREA = new Button[] { mStepsButton, mCaloriesButton,
                mDistanceButton };
        final int[] NORMAL_DRAWABLE = new int[] { R.drawable.steps_normal,
                R.drawable.calories_normal, R.drawable.distance_normal };
        final int[] SELECT_DRAWABLE = new int[] { R.drawable.steps_press,
                R.drawable.calories_pressed, R.drawable.distance_press };
        if (v == null) {
            for (int i = 0; i < ID.length; i++) {
                if (index == ID[i]) {
                    v = AREA[i];
                    break;
                }
            }
        }
        for (int i = 0; i < AREA.length; i++) {
            final Button area = AREA[i];
            if (v == area) {
                area.setTextColor(getResources().getColor(
                        R.color.tab_title_green_selected));
                area.setBackgroundResource(SELECT_DRAWABLE[i]);
            } else {
                area.setTextColor(getResources().getColor(
                        R.color.choose_device_button_color));
                area.setBackgroundResource(NORMAL_DRAWABLE[i]);
            }
        }
    }

    /**
     * Shows the target for the chosen measure with its unit; distance is formatted to one decimal,
     * so 3.46 shows as 3.5. An unknown measure leaves the text as it was.
     */
    private void updateTargetWidget(int dateType, int funcType) {
        switch (funcType) {
        case SportsFuncType.TYPE_STEPS:
            mTargetContent.setText(String.valueOf(mTargetSteps));
            mTargetUnit.setText(R.string.steps);
            break;
        case SportsFuncType.TYPE_CALORIES:
            mTargetContent.setText(String.valueOf(mTargetCalories));
            mTargetUnit.setText(R.string.calories);
            break;
        case SportsFuncType.TYPE_DISTANCE:
            mTargetContent.setText(String.format("%1.1f",
                    mTargetDistance));
            mTargetUnit.setText(R.string.length_units);
            break;
        default:
        }
        // The target area is hidden on the day chart; INVISIBLE rather than GONE keeps its space,
        // so the layout does not jump between tabs.
        if (dateType == DateType.TYPE_DAY) {
            mTargetArea.setVisibility(View.INVISIBLE);
        } else {
            mTargetArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up every widget and wires the listeners; onCreate calls it before onResume, so all
     * widget fields are set before any update method runs. Every period or measure click follows
     * the same order: store the new type, refresh the target text, highlight the clicked widget,
     * then redraw.
     */
    private void initView() {
        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTabDayArea = (RelativeLayout) findViewById(R.id.tab_day_area);
        mTabDayArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDateType = DateType.TYPE_DAY;
                updateTargetWidget(mDateType, mFuncType);
                updateTabWidget(v, 0);
                updateChartView();
            }
        });
        mTabDay = (TextView) findViewById(R.id.tab_day);
        mTabWeekArea = (RelativeLayout) findViewById(R.id.tab_week_area);
        mTabWeekArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDateType = DateType.TYPE_WEEK;
                updateTargetWidget(mDateType, mFuncType);
                updateTabWidget(v, 0);
                updateChartView();
            }
        });
        mTabWeek = (TextView) findViewById(R.id.tab_week);
        mTabMonthArea = (RelativeLayout) findViewById(R.id.tab_month_area);
        mTabMonthArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDateType = DateType.TYPE_MONTH;
                updateTargetWidget(mDateType, mFuncType);
                updateTabWidget(v, 0);
                updateChartView();
            }
        });
        mTabMonth = (TextView) findViewById(R.id.tab_month);

        mTargetArea = (LinearLayout) findViewById(R.id.target_area);
        mTargetContent = (TextView) findViewById(R.id.target_content);
        mTargetUnit = (TextView) findViewById(R.id.target_suffix);
        mDayChartView = (SportsDayChartView) findViewById(R.id.chart_day_view);
        // A swipe on the day chart only records the new page; no data is reloaded.
        mDayChartView
                .setPageSwitchListener(new SportsDayChartView.PageSwitchListener() {
                    @Override
                    public void onPageSwitch(int newPageIndex) {
                        mDayIndex = newPageIndex;
                    }
                });
        mWeekChartView = (SportsWeekChartView) findViewById(R.id.chart_week_view);
        mMonthChartView = (SportsMonthChartView) findViewById(R.id.chart_month_view);
        mStepsButton = (Button) findViewById(R.id.left_tab_steps);
        mStepsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFuncType = SportsFuncType.TYPE_STEPS;
                updateTargetWidget(mDateType, mFuncType);
                updateFuncWidget(v, 0);
                updateChartView();
            }
        });
        mCaloriesButton = (Button) findViewById(R.id.mid_tab_calories);
        mCaloriesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFuncType = SportsFuncType.TYPE_CALORIES;
                updateTargetWidget(mDateType, mFuncType);
                updateFuncWidget(v, 0);
                updateChartView();
            }
        });
        mDistanceButton = (Button) findViewById(R.id.right_tab_distance);
        mDistanceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFuncType = SportsFuncType.TYPE_DISTANCE;
                updateTargetWidget(mDateType, mFuncType);
                updateFuncWidget(v, 0);
                updateChartView();
            }
        });
    }

    /**
     * Shows only the chart for the current period and passes it that period's data with the shared
     * day index, period and measure. Any other mDateType value changes nothing.
     */
    private void updateChartView() {
        switch (mDateType) {
        case DateType.TYPE_DAY:
            mDayChartView.setVisibility(View.VISIBLE);
            mWeekChartView.setVisibility(View.INVISIBLE);
            mMonthChartView.setVisibility(View.INVISIBLE);
            mDayChartView.updateView(mDayData, mDayIndex, mDateType, mFuncType);
            break;
        case DateType.TYPE_WEEK:
            mDayChartView.setVisibility(View.INVISIBLE);
            mWeekChartView.setVisibility(View.VISIBLE);
            mMonthChartView.setVisibility(View.INVISIBLE);
            mWeekChartView.updateView(mWeekData, mDayIndex, mDateType, mFuncType);
            break;
        case DateType.TYPE_MONTH:
            mDayChartView.setVisibility(View.INVISIBLE);
            mWeekChartView.setVisibility(View.INVISIBLE);
            mMonthChartView.setVisibility(View.VISIBLE);
            mMonthChartView.updateView(mMonthData, mDayIndex, mDateType, mFuncType);
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Highlights are applied from the restored or intent values before any data has been
        // loaded.
        updateTabWidget(null, mDateType);
        updateFuncWidget(null, mFuncType);
        // A new time on every resume, so coming back to the screen picks up records added since.
        mTimeNow = GregorianCalendar.getInstance();

        PlanPreference pref = PlanPreference.getInstance(this);
        mTargetSteps = pref.getTargetStep();
        mTargetCalories = pref.getTargetCalorie();
        mTargetDistance = pref.getTargetDistance();
        // The estimates from the profile replace the plan values only when the profile gives one.
        int cal = SportsIndexCalcUtil.getCaloriesFromSteps(this, (int)mTargetSteps);
        // getCaloriesFromSteps signals that it has no estimate with -1, and then the plan's
        // calorie target is kept.
        if (-1 != cal) {
            mTargetCalories = cal;
        }
        float dis = SportsIndexCalcUtil.getDistanceFromSteps(this, (int) mTargetSteps);
        // A zero or negative distance estimate likewise keeps the plan's distance target.
        if (dis > 0) {
            mTargetDistance = dis;
        }
        // All three charts get the same time, page and targets before any data arrives.
        mDayChartView.setup(mTimeNow, mDayIndex, mTargetSteps, mTargetCalories,
                mTargetDistance);
        mWeekChartView.setup(mTimeNow, mDayIndex, mTargetSteps, mTargetCalories,
                mTargetDistance);
        mMonthChartView.setup(mTimeNow, mDayIndex, mTargetSteps, mTargetCalories,
                mTargetDistance);

        // The queries run on a background thread; onPostExecute runs on the main thread and is the
        // first point at which the charts receive data.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Both loads use the same mTimeNow, so the day and month ranges end at the same
                // instant.
                mDayData = loadDayDetailData(mTimeNow);
                mMonthData = loadWeekMonthData(mTimeNow);
                // The week is the last seven days of the month data
                mWeekData = new HealthSportsData(WEEK_CHART_COUNT);
                // With 31 month slots, index 30 is today, so copying from 24 (31 - 7) gives today
                // and the six days before it.
                System.arraycopy(mMonthData.date, MONTH_CHART_COUNT - WEEK_CHART_COUNT, mWeekData.date, 0, WEEK_CHART_COUNT);
                System.arraycopy(mMonthData.steps, MONTH_CHART_COUNT - WEEK_CHART_COUNT, mWeekData.steps, 0, WEEK_CHART_COUNT);
                System.arraycopy(mMonthData.calories, MONTH_CHART_COUNT - WEEK_CHART_COUNT, mWeekData.calories, 0, WEEK_CHART_COUNT);
                System.arraycopy(mMonthData.distance, MONTH_CHART_COUNT - WEEK_CHART_COUNT, mWeekData.distance, 0, WEEK_CHART_COUNT);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The target text is refreshed here too, because on a fresh launch no click has
                // set it yet.
                updateTargetWidget(mDateType, mFuncType);
                updateChartView();
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds one slot per hour from the start of the range up to now. The range starts at local
     * midnight six days before today, minus one hour: if today is day D, the start is 23:00 on day
     * D-7, so the slots cover that last hour plus the seven whole days D-6 to D. Steps, calories
     * and distance from each detail record are added into the slot of the hour it falls in, with
     * distance divided by 1000.
     */
    private HealthSportsData loadDayDetailData(Calendar timeNow) {
        Calendar startCal = new GregorianCalendar(timeNow.get(Calendar.YEAR),
                timeNow.get(Calendar.MONTH),
                timeNow.get(Calendar.DATE));
        startCal.add(Calendar.DAY_OF_YEAR, -6);
        startCal.add(Calendar.HOUR, -1);
        long startTime = startCal.getTimeInMillis();
        long endTime = timeNow.getTimeInMillis();
        List<SportDetail> list = SportDao.selectSportDetail(getContentResolver(),
                                                             startTime,
                                                             endTime);
        HealthSportsData dayData = new HealthSportsData(DAY_CHART_COUNT);
        int index;
        for (SportDetail detail : list) {
            // Hours elapsed since the start of the range
            index = (int) ((detail.getTimestampS() - startTime)
                    / 1000 / 60 / 15 / 4);
            // Integer division truncates, so a record 90 minutes after the start lands in slot 1;
            // records in the same hour add up in one slot.
            dayData.steps[index] += detail.getSteps();
            dayData.calories[index] += detail.getCalories();
            dayData.distance[index] += detail.getDistance() / 1000.0f;
        }
        // Each slot is labelled with the end of its hour: date[0] is the start plus one hour, and
        // each next label is one hour later.
        startCal.add(Calendar.HOUR, 1);
        for (int i = 0; i < dayData.date.length; i++) {
            dayData.date[i] = startCal.getTimeInMillis();
            startCal.add(Calendar.HOUR, 1);
        }
        return dayData;
    }

    /**
     * Builds one slot per day for the 31 days ending today, starting at local midnight 30 days
     * before today. Summaries stamped before that start or after now are skipped, and each kept
     * summary sets its day's slot; distance is divided by 1000 and passed through
     * MathUtil.convert.
     */
    private HealthSportsData loadWeekMonthData(Calendar timeNow) {
        Calendar startCal = new GregorianCalendar(timeNow.get(Calendar.YEAR),
                                                timeNow.get(Calendar.MONTH),
                timeNow.get(Calendar.DATE));
        startCal.add(Calendar.DAY_OF_YEAR, -(MONTH_CHART_COUNT - 1));
        long startTime = startCal.getTimeInMillis();
        long endTime = timeNow.getTimeInMillis();

        List<SportSummary> list = SportDao
                .selectSportSummary(getContentResolver(), startTime);
        long time;
        HealthSportsData monthData = new HealthSportsData(MONTH_CHART_COUNT);
        int index;
        for (SportSummary s : list) {
            time = s.getTimestampS();
            if (time < startTime || time > endTime) {
                continue;
            }
            // Whole days since the start. Summaries are stamped at local midnight, so rounding keeps
            // each day in its slot when a daylight-saving change makes a day 23 or 25 hours long.
            index = (int) Math.round((time - startTime) / (24 * 60 * 60 * 1000.0));
            // Assignment, not addition: a later summary for the same day replaces an earlier one.
            monthData.steps[index] = s.getSteps();
            monthData.calories[index] = s.getCalories();
            monthData.distance[index] = MathUtil.convert(s.getDistance() / 1000.0f);
        }
        // date[i] is the local midnight that starts day i; adding calendar days keeps each label
        // at midnight even across a daylight-saving change.
        for (int i = 0; i < monthData.date.length; i++) {
            monthData.date[i] = startCal.getTimeInMillis();
            startCal.add(Calendar.DAY_OF_YEAR, 1);
        }
        return monthData;
    }

    /**
     * Opens the screen on the day chart with the given measure. The day index is stored negated,
     * so a caller passing 2 gets page index -2. Any type other than STEP or CALORIE, null
     * included, opens the distance measure.
     */
    public static void startSportsDetailActivity(Context context, int dayIndex,
            SportsChartFuncType type) {
        Intent intent = new Intent(context, SportsChartActivity.class);
        intent.putExtra(DAY_INDEX, -dayIndex);
        intent.putExtra(DATE_TYPE, DateType.TYPE_DAY);
        if (type == SportsChartFuncType.STEP)
            intent.putExtra(FUNC_TYPE, SportsFuncType.TYPE_STEPS);
        else if (type == SportsChartFuncType.CALORIE)
            intent.putExtra(FUNC_TYPE, SportsFuncType.TYPE_CALORIES);
        else
            intent.putExtra(FUNC_TYPE, SportsFuncType.TYPE_DISTANCE);
        context.startActivity(intent);
    }

}
