/*
 * Shows recent sleep as a day, week or month chart, with three buttons (shown outside the day tab)
 * that choose whether total sleep, efficiency or pre-sleep time is plotted. The selection state
 * (day offset, date type, function type) comes from the launching intent or the saved bundle. Each
 * resume restores that state through updateTabWidget and updateFuncWidget, and click and
 * page-switch listeners change it and redraw through updateChartView. Each resume also takes a
 * fresh current time, sets up the three chart views and asks SleepController for 31 days of sleep.
 * The callback buckets the records by day into month and day arrays and hands them to the UI
 * thread, where the week data is cut from the month data's last seven days.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.sleep.Sleep;
import com.obdarel.wearable.boomband.sleep.SleepController;
import com.obdarel.wearable.boomband.sleep.SleepSlot;
import com.obdarel.wearable.boomband.ui.bean.DateType;
import com.obdarel.wearable.boomband.ui.bean.HealthSleepData;
import com.obdarel.wearable.boomband.ui.bean.HealthSleepDayData;
import com.obdarel.wearable.boomband.ui.bean.SleepFuncType;
import com.obdarel.wearable.boomband.ui.view.SleepDayChartView;
import com.obdarel.wearable.boomband.ui.view.SleepMonthChartView;
import com.obdarel.wearable.boomband.ui.view.SleepWeekChartView;
import com.obdarel.wearable.boomband.util.TimeUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SleepChartActivity extends Activity {
    private static final String TAG = "SleepChartActivity";
    public static final boolean DEBUG = false;

    /**
     * Keys shared by the launch intent extras and the saved-instance bundle, so both paths fill
     * the same three selection fields.
     */
    private static final String DAY_INDEX = "day_index";
    private static final String DATE_TYPE = "date_type";
    private static final String FUNC_TYPE = "func_type";

    private RelativeLayout mTabDayArea;
    private TextView mTabDay;
    private RelativeLayout mTabWeekArea;
    private TextView mTabWeek;
    private RelativeLayout mTabMonthArea;
    private TextView mTabMonth;

    private SleepDayChartView mDayChartView;
    private SleepWeekChartView mWeekChartView;
    private SleepMonthChartView mMonthChartView;

    private ViewGroup mDayDetailInfoArea;
    private TextView mDayDetailTotalContent;
    private TextView mDayDetailEfficiencyContent;
    private TextView mDayDetailPreSleepContent;
    private LinearLayout mDayDetailSymbolArea;
    private LinearLayout mSleepFuncArea;

    private Button mTotalButton;
    private Button mEfficiencyButton;
    private Button mPreSleepButton;

    /**
     * Day offset from today: 0 is today and -n is n days back, as set by startSleepChartActivity
     * and the day chart's page switches. The info area reads week slot mDayIndex + 6, so there it
     * must lie between -6 and 0.
     */
    private int mDayIndex;
    /**
     * One of the DateType values; it picks the highlighted tab and which chart updateChartView
     * redraws.
     */
    private int mDateType;
    /**
     * One of the SleepFuncType values; it is passed to whichever chart is redrawn and picks the
     * highlighted function button.
     */
    private int mFuncType;

    /**
     * Null until the first load finishes, then replaced as a whole on the UI thread by each load:
     * day data covers 8 days ending today, month data 31, and week data 7 cut from the month's
     * end.
     */
    private HealthSleepDayData mDayData;
    private HealthSleepData mWeekData;
    private HealthSleepData mMonthData;

    /**
     * Taken anew in each onResume; it anchors both the chart setup and the day buckets of
     * loadDetailData, whose callback clones it instead of reading the clock again.
     */
    private Calendar mTimeNow;

    /**
     * number of days shown by each chart
     */
    private static final int DAY_CHART_COUNT = 8;
    /**
     * The week chart is the month data's final seven days, so this must not exceed
     * MONTH_CHART_COUNT.
     */
    private static final int WEEK_CHART_COUNT = 7;
    /**
     * Also the number of days requested from SleepController and the number of day buckets, bucket
     * 0 being 30 days before today.
     */
    private static final int MONTH_CHART_COUNT = 31;

    /**
     * MIN_TOTAL is the standard sleep hours per day for every people
     * unit: hour
     */
    public static final double MIN_TOTAL = 8.0;
    /**
     * MIN_EFFICIENCY is the standard sleep efficiency
     * unit: percent
     */
    public static final double MIN_EFFICIENCY = 98.0;
    /**
     * MIN_WAKE is the standard sleep pre sleep time
     * unit: hour
     */
    public static final double MIN_WAKE = 1.0;

    /**
     * Marks one tab as selected and shows only its chart. A click passes the tab view itself, and
     * clearIndex is then ignored; with a null view the tab is found by matching clearIndex against
     * the DateType values. If nothing matches, every tab is drawn unselected, every chart is
     * hidden, and the function buttons are shown. The day tab shows the detail and symbol areas in
     * place of the function buttons; the other tabs do the reverse.
     */
    private void updateTabWidget(View v, int clearIndex) {
        // The four arrays are parallel: entry i of each belongs to the same tab, so their order
        // must stay aligned.
        final int[] chartCategory = {
                DateType.TYPE_DAY, DateType.TYPE_WEEK, DateType.TYPE_MONTH
        };
        final RelativeLayout[] tabButton = {
                mTabDayArea, mTabWeekArea, mTabMonthArea
        };
        final TextView[] textStr = {
                mTabDay, mTabWeek, mTabMonth
        };
        final View[] chartView = {
                mDayChartView, mWeekChartView, mMonthChartView
        };
        View selected = v;
        if (selected == null) {
            for (int i = 0; i < chartCategory.length; i++) {
                if (clearIndex == chartCategory[i]) {
                    selected = tabButton[i];
                    break;
                }
            }
        }
        final int selectedColor = getResources().getColor(R.color.tab_title_green_selected);
        final int normalColor = getResources().getColor(R.color.choose_device_button_color);
        for (int i = 0; i < tabButton.length; i++) {
            final RelativeLayout button = tabButton[i];
            if (selected == button) {
                button.setBackgroundResource(R.drawable.chart_button_bg);
                textStr[i].setTextColor(selectedColor);
                chartView[i].setVisibility(View.VISIBLE);
            } else {
                button.setBackground(null);
                textStr[i].setTextColor(normalColor);
                chartView[i].setVisibility(View.INVISIBLE);
            }
        }
        if (selected == mTabDayArea) {
            mDayDetailInfoArea.setVisibility(View.VISIBLE);
            mDayDetailSymbolArea.setVisibility(View.VISIBLE);
            mSleepFuncArea.setVisibility(View.INVISIBLE);
        } else {
            mDayDetailInfoArea.setVisibility(View.INVISIBLE);
            mDayDetailSymbolArea.setVisibility(View.INVISIBLE);
            mSleepFuncArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the three detail texts for one day. Efficiency is cut, not rounded, to a whole
     * percent, so 97.9 shows as "97%". The wake hours use the same H:MM formatting as the total,
     * so 0.5 shows as "0:30".
     */
    private void updateInfoArea(double total, double efficiency, double wake) {

        // Fractional hours become H:MM, truncated from whole seconds: 7.75 gives "7:45", 7.3
        // (7:18:00) gives "7:18", and 7.999 gives "7:59".
        long seconds = Math.round(total * 3600);
        int hour = (int) (seconds / 3600);
        int min = (int) (seconds % 3600 / 60);
        mDayDetailTotalContent.setText(String.format("%d:%02d", hour, min));

        mDayDetailEfficiencyContent.setText(String.format("%d%%", (int) efficiency));

        seconds = Math.round(wake * 3600);
        hour = (int) (seconds / 3600);
        min = (int) (seconds % 3600 / 60);
        mDayDetailPreSleepContent.setText(String.format("%d:%02d", hour, min));
    }

    /**
     * Redraws only the chart of the current date type, passing the current day offset and function
     * type; an unknown type redraws nothing. Before the first load completes, the data fields are
     * still null and are passed as they stand.
     */
    private void updateChartView() {
        switch (mDateType) {
            case DateType.TYPE_DAY:
                mDayChartView.updateView(mDayData, mDayIndex, mDateType, mFuncType);
                break;
            case DateType.TYPE_WEEK:
                mWeekChartView.updateView(mWeekData, mDayIndex, mDateType, mFuncType);
                break;
            case DateType.TYPE_MONTH:
                mMonthChartView.updateView(mMonthData, mDayIndex, mDateType, mFuncType);
                break;
        }
    }

    /**
     * Highlights one function button, chosen as in updateTabWidget: by the clicked view, or, with
     * a null view, by matching clearIndex against the SleepFuncType values. Portrait uses the same
     * plain background for all three buttons; any other orientation uses a per-button icon
     * drawable. The orientation is read on every call, and onResume calls this, so the backgrounds
     * follow the configuration current at each resume.
     */
    private void updateFuncWidget(View v, int clearIndex) {
        final int[] funcCategory = {
                SleepFuncType.TYPE_TOTAL, SleepFuncType.TYPE_EFFICIENCY, SleepFuncType.TYPE_PRE_SLEEP
        };
        final Button[] buttons = {
                mTotalButton, mEfficiencyButton, mPreSleepButton
        };
        // Indexed like buttons: entry i is the drawable for buttons[i], and likewise in the three
        // arrays below.
        final int[] landNormalResID = {
                R.drawable.steps_normal,
                R.drawable.calories_normal,
                R.drawable.distance_normal
        };
        final int[] landPressedResID = {
                R.drawable.steps_press,
                R.drawable.calories_pressed,
                R.drawable.distance_press
        };
        final int[] portNormalResID = {
                R.drawable.button_normal,
                R.drawable.button_normal,
                R.drawable.button_normal
        };
        final int[] portPressedResID = {
                R.drawable.button_sel, R.drawable.button_sel, R.drawable.button_sel
        };
        View selected = v;
        if (selected == null) {
            for (int i = 0; i < funcCategory.length; i++) {
                if (clearIndex == funcCategory[i]) {
                    selected = buttons[i];
                    break;
                }
            }
        }

        final Resources res = getResources();
        final int orientation = res.getConfiguration().orientation;
        for (int i = 0; i < buttons.length; i++) {
            final Button button = buttons[i];
            if (selected == button) {
                button.setTextColor(res.getColor(R.color.tab_title_green_selected));
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    button.setBackgroundResource(portPressedResID[i]);
                } else {
                    button.setBackgroundResource(landPressedResID[i]);
                }
            } else {
                button.setTextColor(res.getColor(R.color.choose_device_button_color));
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    button.setBackgroundResource(portNormalResID[i]);
                } else {
                    button.setBackgroundResource(landNormalResID[i]);
                }
            }
        }
    }

    /**
     * Looks up every view and wires the listeners; it must run after setContentView and before
     * onResume, which uses the fields set here. Each tab or function click first stores the new
     * type, then restyles the widgets, then redraws, so updateChartView sees the new value.
     */
    private void initView() {
        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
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
                updateTabWidget(v, 0);
                updateChartView();
            }
        });
        mTabMonth = (TextView) findViewById(R.id.tab_month);

        mDayDetailInfoArea = (ViewGroup) findViewById(R.id.sleep_day_detail_info_area);
        mDayDetailTotalContent = (TextView) findViewById(R.id.sleep_day_total_content);
        mDayDetailEfficiencyContent = (TextView) findViewById(R.id.sleep_day_efficiency_content);
        mDayDetailPreSleepContent = (TextView) findViewById(R.id.sleep_day_ready_content);

        mDayChartView = (SleepDayChartView) findViewById(R.id.chart_day_view);
        // Paging the day chart only moves the day offset and refreshes the info area; it does not
        // call updateChartView. The info area is skipped until the week data has loaded, and
        // position + 6 picks the week slot, so position 0 is today and -6 is six days back.
        mDayChartView.setPageSwitchListener(new SleepDayChartView.PageSwitchListener() {
            @Override
            public void onPageSwitch(int position) {
                mDayIndex = position;
                if (mWeekData != null) {
                    updateInfoArea(mWeekData.total[mDayIndex + (WEEK_CHART_COUNT - 1)],
                            mWeekData.efficiency[mDayIndex + (WEEK_CHART_COUNT - 1)],
                            mWeekData.wake[mDayIndex + (WEEK_CHART_COUNT - 1)]);
                }
            }
        });

        mWeekChartView = (SleepWeekChartView) findViewById(R.id.chart_week_view);

        mMonthChartView = (SleepMonthChartView) findViewById(R.id.chart_month_view);

        mDayDetailSymbolArea = (LinearLayout) findViewById(R.id.sleep_day_detail_symbol_area);

        mSleepFuncArea = (LinearLayout) findViewById(R.id.sleep_detail_func_area);
        mTotalButton = (Button) findViewById(R.id.left_tab_total_sleep);
        mTotalButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFuncType = SleepFuncType.TYPE_TOTAL;
                updateFuncWidget(v, 0);
                updateChartView();
            }
        });
        mEfficiencyButton = (Button) findViewById(R.id.mid_tab_sleep_efficiency);
        mEfficiencyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFuncType = SleepFuncType.TYPE_EFFICIENCY;
                updateFuncWidget(v, 0);
                updateChartView();
            }
        });
        mPreSleepButton = (Button) findViewById(R.id.right_tab_ready_sleep);
        mPreSleepButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFuncType = SleepFuncType.TYPE_PRE_SLEEP;
                updateFuncWidget(v, 0);
                updateChartView();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        mDayIndex = intent.getIntExtra(DAY_INDEX, 0);
        mDateType = intent.getIntExtra(DATE_TYPE, DateType.TYPE_DAY);
        mFuncType = intent.getIntExtra(FUNC_TYPE, SleepFuncType.TYPE_TOTAL);

        setContentView(R.layout.activity_sleep_detail);
        initView();
        if (savedInstanceState != null) {
            mDayIndex = savedInstanceState.getInt(DAY_INDEX);
            mDateType = savedInstanceState.getInt(DATE_TYPE);
            mFuncType = savedInstanceState.getInt(FUNC_TYPE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DAY_INDEX, mDayIndex);
        outState.putInt(DATE_TYPE, mDateType);
        outState.putInt(FUNC_TYPE, mFuncType);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTimeNow = GregorianCalendar.getInstance();

        updateTabWidget(null, mDateType);
        updateFuncWidget(null, mFuncType);
        mDayChartView.setup(mTimeNow, mDayIndex,  0.0, 0.0, 0.0);
        mWeekChartView.setup(mTimeNow, mDayIndex,  MIN_TOTAL, MIN_EFFICIENCY, MIN_WAKE);
        mMonthChartView.setup(mTimeNow, mDayIndex, MIN_TOTAL, MIN_EFFICIENCY, MIN_WAKE);

        loadDetailData();
    }

    /**
     * Opens the day tab for a day given by how many days back it lies: tabIndex 0 gives today and
     * 2 gives offset -2. No function type is put, so onCreate falls back to total sleep; for the
     * info area, tabIndex must be 0 to 6.
     */
    public static void startSleepChartActivity(Context from, int tabIndex) {
        Intent intent = new Intent(from, SleepChartActivity.class);
        intent.putExtra(DAY_INDEX, -tabIndex);
        intent.putExtra(DATE_TYPE, DateType.TYPE_DAY);
        from.startActivity(intent);
    }

    /**
     * Asks SleepController for 31 days of sleep; the listener builds the month and day data in
     * locals, then publishes them on the UI thread. Each record goes into the bucket of the day
     * its sleep ended. Records are dropped when their start is not before their end, or when their
     * end lies outside the inclusive range from midnight 30 days back to the current moment.
     */
    private void loadDetailData() {
        SleepController.getMaxSleepSomeDays(this, MONTH_CHART_COUNT,
                new SleepController.SleepListener() {
                    @Override
                    public void onReceive(List<Sleep> sleeps) {
                        final Calendar today = (Calendar)mTimeNow.clone();
                        final int year = today.get(Calendar.YEAR);
                        final int month = today.get(Calendar.MONTH);
                        final int day = today.get(Calendar.DATE);
                        // Midnight of today, built from the date fields alone so the time of day
                        // is dropped; moving it back 30 days gives the start of bucket 0.
                        Calendar startCalendar = new GregorianCalendar(year, month, day);
                        startCalendar.add(Calendar.DATE, -(MONTH_CHART_COUNT - 1));

                        final long startInSeconds = startCalendar.getTimeInMillis() / 1000;
                        // The window ends at mTimeNow, not at the end of today, so a sleep ending
                        // after that moment is excluded.
                        final long endInSeconds = today.getTimeInMillis() / 1000;
                        final long dayInSeconds = 24 * 60 * 60;

                        final HealthSleepDayData dayData = new HealthSleepDayData(DAY_CHART_COUNT);
                        final HealthSleepData monthData = new HealthSleepData(MONTH_CHART_COUNT);
                        for (Sleep sleep : sleeps) {
                            if (sleep.getStartSleepInSeconds() < sleep.getEndSleepInSeconds()) {
                                final long endSleepInSeconds = sleep.getEndSleepInSeconds();
                                if (endSleepInSeconds >= startInSeconds &&
                                        endSleepInSeconds <= endInSeconds) {
                                    // Days from midnight thirty days back to the midnight of the
                                    // day the sleep ended (today 30, yesterday 29), rounded for a
                                    // daylight-saving day of 23 or 25 h. A later sleep in the
                                    // same bucket overwrites the earlier one's values.
                                    final int index = (int) Math.round((TimeUtil.getDayStartTimestamp(
                                            endSleepInSeconds * 1000L) / 1000 - startInSeconds) / (double) dayInSeconds);
                                    // Stored as fractional hours: 27000 s of sleep gives 7.5.
                                    monthData.total[index] =
                                            (double) sleep.getTotalSleepInSeconds() / (60 * 60);
                                    // Scaled by 100, so 0.92 becomes 92.0, which updateInfoArea
                                    // shows as "92%".
                                    monthData.efficiency[index] =
                                            100.0 * sleep.getSleepEfficiency();
                                    monthData.wake[index] =
                                            (double) sleep.getSleepConsumeInSeconds() / (60 * 60);
                                    // the last days of the month also feed the day chart
                                    if (index >= MONTH_CHART_COUNT - DAY_CHART_COUNT) {
                                        final List<SleepSlot> slots =
                                                sleep.getSleepDataFromFallAsleepToWake();
                                        // Buckets 23 to 30 map to day slots 0 to 7: bucket 30,
                                        // today, gives 30 + 8 - 31 = 7.
                                        final int dayIndex = (index + DAY_CHART_COUNT) - MONTH_CHART_COUNT;
                                        // A record with slots always takes the day slot, replacing
                                        // any earlier one. A record without slots fills start and
                                        // end only when no earlier record left slots there, so for
                                        // one day a record with slots wins over a later one
                                        // without.
                                        if (slots != null) {
                                            dayData.start[dayIndex] = sleep.getStartSleepInSeconds() * 1000L;
                                            dayData.end[dayIndex] = sleep.getEndSleepInSeconds() * 1000L;
                                            dayData.slots[dayIndex] = slots;
                                        }
                                        if (dayData.slots[dayIndex] == null) {
                                            dayData.start[dayIndex] = sleep.getStartSleepInSeconds() * 1000L;
                                            dayData.end[dayIndex] = sleep.getEndSleepInSeconds() * 1000L;
                                        }
                                    }
                                }
                            }
                        }

                        // startCalendar is still midnight 30 days back; adding 23 moves it to 7
                        // days back, so the eight day dates run from seven days back to today,
                        // leaving it at tomorrow's midnight.
                        startCalendar.add(Calendar.DATE, MONTH_CHART_COUNT - DAY_CHART_COUNT);
                        for (int i = 0; i < DAY_CHART_COUNT; i++) {
                            dayData.date[i] = startCalendar.getTimeInMillis();
                            startCalendar.add(Calendar.DATE, 1);
                        }

                        // Going back 31 days from tomorrow's midnight returns to 30 days back, so
                        // month date i is the midnight of bucket i and date 30 is today.
                        startCalendar.add(Calendar.DATE, -MONTH_CHART_COUNT);
                        for (int i = 0; i < monthData.date.length; i++) {
                            monthData.date[i] = startCalendar.getTimeInMillis();
                            startCalendar.add(Calendar.DATE, 1);
                        }

                        // The new data is assigned only on the UI thread, where the click and page
                        // listeners also read it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDayData = dayData;
                                mMonthData = monthData;

                                // the week chart shows the last days of the month data
                                final HealthSleepData weekData = new HealthSleepData(WEEK_CHART_COUNT);
                                System.arraycopy(mMonthData.date,
                                        MONTH_CHART_COUNT - WEEK_CHART_COUNT,
                                        weekData.date, 0, WEEK_CHART_COUNT);
                                System.arraycopy(mMonthData.total,
                                        MONTH_CHART_COUNT - WEEK_CHART_COUNT,
                                        weekData.total, 0, WEEK_CHART_COUNT);
                                System.arraycopy(mMonthData.efficiency,
                                        MONTH_CHART_COUNT - WEEK_CHART_COUNT,
                                        weekData.efficiency, 0, WEEK_CHART_COUNT);
                                System.arraycopy(mMonthData.wake,
                                        MONTH_CHART_COUNT - WEEK_CHART_COUNT,
                                        weekData.wake, 0, WEEK_CHART_COUNT);
                                mWeekData = weekData;

                                updateChartView();
                                // Shows the figures for the current offset: with mDayIndex 0 this
                                // reads week slot 6 (today), and with -6 it reads slot 0.
                                updateInfoArea(mWeekData.total[mDayIndex + (WEEK_CHART_COUNT - 1)],
                                        mWeekData.efficiency[mDayIndex + (WEEK_CHART_COUNT - 1)],
                                        mWeekData.wake[mDayIndex + (WEEK_CHART_COUNT - 1)]);
                            }
                        });
                    }
                });
    }
}
