/*
 * Draws an hourly chart of steps, calories or distance directly on this ViewGroup's canvas, while
 * an embedded ViewPager of seven blank fragment pages acts only as a horizontal scroll controller.
 * Pager scroll positions become mXScroll, which onDraw passes as the left edge of the visible
 * slice; each hour is mXSeg pixels wide and 24 hours make one page. setup needs the pager found in
 * onFinishInflate and supplies fallback maxima, while updateView posts new data to the UI thread,
 * where each metric's y scale base is recomputed. A gesture starting in the bottom label band is
 * taken from the pager and moves a tooltip for the hour under the finger.
 */
package com.obdarel.wearable.boomband.ui.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ui.bean.HealthSportsData;
import com.obdarel.wearable.boomband.ui.bean.SportsFuncType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SportsDayChartView extends ViewGroup {
    private static final String TAG = "SportsDayChartView";
    private static final int TIP_M = 2;
    private static final int TIP_L = 2;
    private static final int TIP_R = 2;
    private static final int TIP_P = 4;
    private static final int X_SEG = 24;
    private static final int X_DOT = 2;
    private static final int X_LABEL_SIZE = 14;
    private static final int X_Y_GAP = 4;
    private static final int Y_SEG = 11;
    private static final int Y_TOP = 4;
    private static final int Y_LEFT = 4;
    private static final int Y_LABEL_SIZE = 14;
    private static final int D_LABEL_SIZE = 14;
    private static final String DEFAULT_Y_LABEL = "100000";
    /**
     * Hour labels placed every 6 hours, chosen by (hour / 6) % 4, so hour 30 shows "6:00".
     */
    private static final String[] DAY_STRING = new String[]{
        "0:00",
        "6:00",
        "12:00",
        "18:00"
    };
    /**
     * Static but assigned in every constructor call; DP and SP read it, so it must be set before
     * any size below is computed.
     */
    private static float DENSITY;
    /**
     * Converts dp to pixels, truncating: with density 2.75, DP(4) is 11.
     */
    private static int DP(float p) {
        return (int)(p * DENSITY);
    }
    private static float SCALED_DENSITY;
    private static int SP(float p) {
        return (int)(p * SCALED_DENSITY);
    }

    /**
     * X of the touch in view coordinates, used to pick the tooltip's hour.
     */
    private int mXTip;
    /**
     * Horizontal scroll in chart pixels, derived from the pager's page and offset.
     */
    private int mXScroll;
    /**
     * Canvas translation that makes chart x = xMin appear at the left gap and y = 0 sit on the
     * baseline above the hour labels.
     */
    private int mXo;
    private int mYo;

    // All painters:
    private Paint mPaint;
    private Paint mXLabelPaint;
    private Paint mYLabelPaint;
    private Paint mYDividePaint;
    private Paint mXHelpPaint;
    private Paint mYHelpPaint;
    private Paint mYDatePaint;
    private Paint mBoxPaint;
    private Paint mTipPaint;
    private DashPathEffect mHelpEffect;

    private int mActivePointerId;
    private boolean mTouchEventHandled;
    private boolean mShowTip;

    /**
     * Left and right margins beside the plot; onMeasure hands the leftover of the 24-segment split
     * to the left margin.
     */
    private int mXLGap;
    private int mXRGap;
    private int mXLabelSize;
    private int mXYGap;
    /**
     * Pixel width of one hour; 24 of these make one pager page.
     */
    private int mXSeg;
    private Rect mYDefaultLabelSize;
    /**
     * Bounds of the widest y label found so far, starting from the width of DEFAULT_Y_LABEL.
     */
    private Rect mYLabelSize;

    private Calendar mTimeNow;
    private PageSwitchListener mPageSwitchListener;

    private double mDefaultSteps;
    private double mDefaultCalories;
    private double mDefaultDistance;

    /**
     * One eleventh of each metric's chart top (Y_SEG segments), from findBestBaseValue.
     */
    private double mMaxStepBaseValue;
    private double mMaxCalorieBaseValue;
    private double mMaxDistanceBaseValue;

    /**
     * Compared with SportsFuncType constants in onDraw; any value other than calories or distance
     * plots steps.
     */
    private int mFuncType;
    private HealthSportsData mData;

    /**
     * The pager's pages draw nothing; they only give it one day's width of scrollable content per
     * page.
     */
    private FragmentPagerAdapter mScrollControllerAdapter;
    private ViewPager mScrollController;
    /**
     * A page of the scroll pager, holding an empty ChartCellView.
     */
    public static class ChartFragment extends Fragment {
        public static final String ARG_PAGE = "page";

        public ChartFragment() {
        }

        public static ChartFragment create(int pageNumber) {
            ChartFragment fragment = new ChartFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE, pageNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The returned view has no content; the chart itself is drawn by the enclosing
            // SportsDayChartView.
            return new ChartCellView(getActivity());
        }
    }

    public static class ChartCellView extends View {
        private static final String TAG = "FakeCell"; 

        public ChartCellView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Do nothing
        }
    }

    public SportsDayChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, and the whole chart is drawn there.
        setWillNotDraw(false);

        DENSITY = getResources().getDisplayMetrics().density;
        SCALED_DENSITY = getResources().getDisplayMetrics().scaledDensity;

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(DP(1));
        mPaint.setColor(0xFF000000);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(SP(14));

        Typeface tf = Typeface.create("sans-serif-condensed", Typeface.NORMAL); 

        mXLabelPaint = new Paint();
        mXLabelPaint.setColor(0xFF000000);
        mXLabelPaint.setAntiAlias(true);
        mXLabelPaint.setTextSize(SP(X_LABEL_SIZE));
        mXLabelPaint.setTextAlign(Paint.Align.CENTER);
        mXLabelPaint.setTypeface(tf);

        mYLabelPaint = new Paint();
        mYLabelPaint.setColor(0xFF000000);
        mYLabelPaint.setAntiAlias(true);
        mYLabelPaint.setTextSize(SP(Y_LABEL_SIZE));
        mYLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mYLabelPaint.setTypeface(tf);

        mYDividePaint = new Paint();
        mYDividePaint.setStyle(Paint.Style.STROKE);
        mYDividePaint.setStrokeWidth(DP(1));
        mYDividePaint.setColor(0xFF000000);
        mYDividePaint.setAntiAlias(true);
        mYDividePaint.setTextSize(SP(Y_LABEL_SIZE));
        mYDividePaint.setTextAlign(Paint.Align.RIGHT);
        mYDividePaint.setTypeface(tf);

        mXHelpPaint = new Paint();
        mXHelpPaint.setStyle(Paint.Style.FILL);
        mXHelpPaint.setARGB(255, 236 , 236, 238);
        mXHelpPaint.setAntiAlias(true);

        mYHelpPaint = new Paint();
        mYHelpPaint.setStyle(Paint.Style.FILL);
        mYHelpPaint.setARGB(255, 229 , 229, 231);
        mYHelpPaint.setAntiAlias(true);

        mYDatePaint = new Paint();
        mYDatePaint.setStyle(Paint.Style.STROKE);
        mYDatePaint.setColor(0xFF000000);
        mYDatePaint.setAntiAlias(true);
        mYDatePaint.setTextSize(SP(D_LABEL_SIZE));
        mYDatePaint.setTextAlign(Paint.Align.LEFT);
        mYDatePaint.setTypeface(tf);

        mBoxPaint = new Paint();
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(DP(1));
        mBoxPaint.setColor(Color.rgb(0xEA, 0x67, 0x00));
        mBoxPaint.setAntiAlias(true);

        mTipPaint = new Paint();
        mTipPaint.setStyle(Paint.Style.STROKE);
        mTipPaint.setColor(Color.rgb(0xEA, 0x67, 0x00));
        mTipPaint.setAntiAlias(true);
        mTipPaint.setTextSize(SP(14));
        mTipPaint.setTextAlign(Paint.Align.CENTER);
        mTipPaint.setTypeface(tf);

        mHelpEffect = new DashPathEffect(new float[]{5, 3}, 0);
        mYDividePaint.setPathEffect(mHelpEffect);
        mBoxPaint.setPathEffect(mHelpEffect);

        mXLGap = DP(4);
        mXRGap = DP(4);
        mXYGap = DP(4);

        // Widens both margins to at least half of each hour label, because labels are centered on
        // hour lines and the first and last would otherwise be cut at the edges.
        for (int i = 0; i < DAY_STRING.length; i++) {
            Rect bound = new Rect();
            String label = DAY_STRING[i];
            mXLabelPaint.getTextBounds(label, 0, label.length(), bound);

            mXLGap = (int) Math.ceil(Math.max(mXLGap, bound.width() / 2));
            mXRGap = (int) Math.ceil(Math.max(mXRGap, bound.width() / 2));
        }

        Paint.FontMetricsInt fmi = mXLabelPaint.getFontMetricsInt();
        // Ascent is negative, so this is the full line height of an hour label.
        mXLabelSize = fmi.descent - fmi.ascent;

        mYDefaultLabelSize = new Rect();
        mYLabelPaint.getTextBounds(DEFAULT_Y_LABEL, 0, DEFAULT_Y_LABEL.length(), mYDefaultLabelSize);
        mYLabelSize = new Rect(mYDefaultLabelSize);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (mScrollControllerAdapter == null) {
            // The cast needs an Activity context; the platform fragment manager hosts the pager's
            // fragments.
            mScrollControllerAdapter = new FragmentPagerAdapter(((Activity) getContext()).getFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return ChartFragment.create(position);
                }

                @Override
                public int getCount() {
                    // Seven pages: six earlier days plus the current one, which is the last page.
                    return 7;
                }
            };
        }

        mScrollController = (ViewPager) findViewById(R.id.scroll_controller);
        mScrollController.setAdapter(mScrollControllerAdapter);
        mScrollController.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Converts pager scrolling to chart pixels: page 2 with 100 px offset on a 1032 px
                // wide pager gives 2 * 1032 + 100 = 2164.
                mXScroll = position * mScrollController.getWidth() + positionOffsetPixels;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                // Page 6 reports offset 0 and page 0 reports -6, matching the pageIndex + 6 used
                // by setCurrentItem.
                if (mPageSwitchListener != null)
                    mPageSwitchListener.onPageSwitch(position - 6);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Splits the usable width into 24 equal hour segments; e.g. width 1080 with mXRGap 20
        // leaves 1040, so mXSeg is 43, the plot is 1032 wide and mXLGap becomes 1040 + 20 - 1032 =
        // 28.
        int minWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (minWidth > 0) {
            minWidth -= mXRGap * 2;
            mXSeg = minWidth / X_SEG;
            mXLGap = minWidth + mXRGap - mXSeg * X_SEG;

            // The pager gets exactly 24 segments so one page swipe scrolls the chart by one day.
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    mXSeg * X_SEG, MeasureSpec.EXACTLY
            );
            mScrollController.measure(childWidthMeasureSpec, heightMeasureSpec);
        }
        // When the width spec is 0 the pager is not measured and mXSeg keeps its previous value.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places the pager between the margins; its width r - l - mXLGap - mXRGap equals mXSeg *
        // 24 from onMeasure.
        mScrollController.layout(mXLGap, 0, r - l - mXRGap, b - t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Touches near the bottom (label area) are kept by this view
                float y = ev.getY();
                // The band is three times one label line plus gap measured up from the bottom; a
                // DOWN there claims the whole gesture for onTouchEvent, and a DOWN elsewhere
                // leaves it to the pager for scrolling.
                if (y >= getHeight() - ((mXLabelSize + DP(X_Y_GAP)) * 3) ) {
                    mTouchEventHandled = true;
                } else {
                    mTouchEventHandled = false;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing at gesture end lets the next DOWN decide again.
                mTouchEventHandled = false;
                break;
        }

        if (mTouchEventHandled) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mActivePointerId = event.getPointerId(0);
            }
            // Falls through to update the tip position

            case MotionEvent.ACTION_MOVE: {
                // Follows the pointer that went down; findPointerIndex returns -1 if it is gone,
                // and then the tip is left where it was.
                final int pointerIndex = event.findPointerIndex(mActivePointerId);

                if (pointerIndex >= 0) {
                    mXTip = (int)event.getX(pointerIndex);
                    mShowTip = true;
                    invalidate();
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                mShowTip = false;
                invalidate();
                break;
            }
        }
        // Always consumes the event so MOVE and UP keep arriving for this gesture.
        return true;
    }

    /**
     * Draws one metric in chart coordinates: xMin is the scroll offset, hour i sits at x = i *
     * mXSeg, and values rise toward negative y above the baseline. Order matters: background
     * columns, labels and day dividers, dates, the line and dots, then the tooltip on top.
     */
    private void onDrawHelper(Canvas canvas, int xMin, int xMax, int yMax, long[] xAxis, double[] yAxis,
        String format, double yBaseValue, int unitId) {
        // Plot height above the baseline; the hour labels take the space below it.
        int yShow = yMax - mXLabelSize - mXYGap; // yMin = yMax - yShow

        // Up and down flipped due to drawing coordination.
        // Scale x axis here:
        mXo = mXLGap - xMin;
        mYo = yMax - mXLabelSize - mXYGap;

        canvas.translate(mXo, mYo);

        int xm = xMin;
        int xM = xMin + mXSeg * X_SEG;

        // Draw X axis help first:
        Path path0 = new Path();
        // Columns are clipped to the visible plot so partly scrolled hours do not spill into the
        // margins.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(xm, -yShow, xM, 0);

        // Starts at about the hour at the left edge and goes one past the right edge, alternating
        // two shades per hour.
        for (int i = (xm - mXSeg / 2) / mXSeg; mXSeg * i <= xM; i++) {
            // Draw helper color rectangle:
            int x = i * mXSeg;

            if (i % 2 == 0) {
                canvas.drawRect(x, -yShow, x + mXSeg, 0, mXHelpPaint);
            } else {
                canvas.drawRect(x, -yShow, x + mXSeg, 0, mYHelpPaint);
            }

            if (i % 6 == 0) {
                String str = DAY_STRING[(i / 6) % DAY_STRING.length]; 
                canvas.drawText(str, x, mXYGap + mXLabelSize, mXLabelPaint);
            }
        }
        canvas.restore();

        // Labels are drawn without the clip because they sit below the baseline; hours left of the
        // visible edge are skipped.
        for (int i = (xm - mXSeg / 2) / mXSeg; mXSeg * i <= xM; i++) {
            int x = i * mXSeg;
            if (x < xm) continue;

            // Draw a divider line at the start of each day
            if (i % 24 == 0) {
                path0.moveTo(x, 0);
                path0.lineTo(x, -yShow);
            }

            if (i % 6 == 0) {
                String str = DAY_STRING[(i / 6) % DAY_STRING.length];
                canvas.drawText(str, x, mXYGap + mXLabelSize, mXLabelPaint);
            }
        }
        canvas.drawPath(path0, mYDividePaint);

        // Draw the date at the start of each day:
        if (xAxis != null && !mShowTip) {
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(xm, -yShow, xM, 0);

            for (int i = 0; mXSeg * i <= mXSeg + xM && i < xAxis.length; i++) {
                int x = mXSeg * i;
                if (i % 24 == 0) {
                    Date date = new Date(xAxis[i]);
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
                    String strDate = formater.format(date);

                    Rect bond = new Rect();
                    mYDatePaint.getTextBounds(strDate, 0, strDate.length(), bond);

                    canvas.drawText(strDate, x + DP(4), -yShow + DP(4) + bond.height(), mYDatePaint);
                }
            }
            canvas.restore();
        }

        if (yAxis != null) { // Draw lines and circles
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(xm, -yShow, xM, 0);
            // First draw lines only.
            Paint linePaint = new Paint(mPaint);
            linePaint.setARGB(255, 24, 161, 149);
            // Maps a value to pixels with the chart top at base * Y_SEG: base 150 gives top 1650,
            // so with yShow 400 a value of 825 rises 200 px.
            int lastY = -(int)(yShow * yAxis[0] / (yBaseValue * Y_SEG));
            for (int i = 1; mXSeg * i <= mXSeg + xM && i < yAxis.length; i++) {
                int x = mXSeg * i;
                int y = (int)(yShow * yAxis[i] / (yBaseValue * Y_SEG));

                // The previous point's height is tracked even for hidden hours so the first
                // visible segment starts at the right height.
                if (x >= xm) {
                    canvas.drawLine(mXSeg * (i - 1), lastY, x, -y, linePaint);
                }

                lastY = -y;
            }
            canvas.restore();
            // Then draw ring and dot:
            linePaint.setStyle(Paint.Style.FILL);
            Paint dotPaint = new Paint(linePaint);
            dotPaint.setARGB(0xff, 0xff, 0xff, 0xff);
            dotPaint.setStyle(Paint.Style.FILL);

            for (int i = 0; mXSeg * i <= xM && i < yAxis.length; i++) {
                int x = mXSeg * i;
                if (x < xm) continue;

                int y = (int)(yShow * yAxis[i] / (yBaseValue * Y_SEG));

                // A filled colored disc of radius 2 * DP(X_DOT) with a white disc of half that
                // radius on top draws a ring.
                canvas.drawCircle(mXSeg * i, -y, DP(X_DOT) * 2, linePaint);
                canvas.drawCircle(mXSeg * i, -y, DP(X_DOT), dotPaint);
            }
        }

        // Tips and boxes:
        if (mShowTip && xAxis != null && yAxis != null) {
            // Converts the touch from view to chart x and adds half a segment so integer division
            // picks the nearest hour; e.g. touch 100, mXLGap 28, xm 1032, mXSeg 43 gives 100 - 28
            // + 1032 + 21 = 1125, hour 26.
            int idx = mXTip - mXLGap + xm + mXSeg / 2;
            boolean show = true;
            if (idx < xm || idx >  xM + mXSeg / 2)
                show = false;

            idx /= mXSeg;

            if (show && idx >= 0 && idx < xAxis.length && idx < yAxis.length) {
                // Draw the time slot, value, and units
                Date date = new Date(xAxis[idx]);
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String strTime = formater.format(date);

                Rect bondTitle = new Rect();
                mTipPaint.getTextBounds(strTime, 0, strTime.length(), bondTitle);

                String unitName = getResources().getString(unitId);
                // The format string carries the metric's precision and the unit name from
                // resources is appended after a space.
                String strValue = String.format(format + " " + unitName, yAxis[idx]);

                Rect bondContent = new Rect();
                mTipPaint.getTextBounds(strValue, 0, strValue.length(), bondContent);

                int x = idx * mXSeg;
                // The box is centered on the hour, as wide as the wider text line plus TIP_P
                // padding on both sides.
                int left = x - Math.max(bondTitle.width(), bondContent.width()) / 2 - DP(TIP_P);
                int top = -yShow + DP(TIP_L);
                int right = left + Math.max(bondTitle.width(), bondContent.width()) + DP(TIP_P) + DP(TIP_P);
                int bottom = top + DP(TIP_P) + bondTitle.height() + DP(TIP_M) + bondContent.height() + DP(TIP_P);

                // Shifts the box back inside the visible plot with a TIP_R margin; if both edges
                // overflow, the right-edge shift wins because it is applied last.
                int offset = 0;
                if (left - DP(TIP_R) < xm) {
                    offset = xm - (left - DP(TIP_R));
                }

                if (right + DP(TIP_R) > xM) {
                    offset = xM - (right + DP(TIP_R));
                }

                canvas.drawRoundRect(
                    new RectF(left + offset, top, right + offset, bottom),
                    DP(TIP_R), DP(TIP_R), 
                    mBoxPaint
                );

                canvas.drawText(strTime, x + offset, top + DP(TIP_P) + bondTitle.height(), mTipPaint);
                canvas.drawText(strValue, x + offset, bottom - DP(TIP_P), mTipPaint);

                int y = (int)(yShow * yAxis[idx] / (yBaseValue * Y_SEG));

                // The connector is drawn only when the data point lies below the box (greater y is
                // lower here).
                if (-y > bottom) {
                    Path tipPath = new Path();
                    if (offset == 0) {
                        tipPath.moveTo(x, bottom);
                        tipPath.lineTo(x, -y);
                    } else {
                        // A shifted box connects with a slanted first fifth, then drops straight
                        // down to the point.
                        int offsetY = (-y - bottom) / 5;
                        tipPath.moveTo(x + offset, bottom);
                        tipPath.lineTo(x, bottom + offsetY);
                        tipPath.lineTo(x, -y);
                    }

                    canvas.drawPath(tipPath, mBoxPaint);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // w is passed as xMax, and h as the bottom from which the baseline and label band are
        // measured.
        final int w = getWidth() - 1;
        final int h = getHeight() - 1;
        // Clamped so overscroll never yields a negative visible start.
        final int xShow = Math.max(0, mXScroll);
        // Save and restore undo the translate done inside onDrawHelper.
        canvas.save();
        if (mFuncType == SportsFuncType.TYPE_CALORIES) {
            onDrawHelper(canvas, xShow, w, h, mData != null ? mData.date : null,
                    mData != null ? mData.calories : null, "%.1f", mMaxCalorieBaseValue, R.string.calories);
        } else if (mFuncType == SportsFuncType.TYPE_DISTANCE) {
            onDrawHelper(canvas, xShow, w, h, mData != null ? mData.date : null,
                    mData != null ? mData.distance : null, "%.1f", mMaxDistanceBaseValue, R.string.length_units);
        } else {
            onDrawHelper(canvas, xShow, w, h, mData != null ? mData.date : null,
                    mData != null ? mData.steps : null, "%.0f", mMaxStepBaseValue, R.string.steps);
        }
        canvas.restore();
    }

    /**
     * Rounds maxValue up to a half or whole unit of its leading decimal digit and returns a tenth
     * of that, which times Y_SEG (11) forms the chart top. 1300 gives unit 1000 and r 0.3, so 150
     * and a top of 1650; 1700 gives 200. A round 1000 has r 0 and still goes up to 150.
     */
    public static double findBestBaseValue(double maxValue) {
        // For maxValue of at least 1 the cast truncates the logarithm, so unit is the power of ten
        // of the leading digit; the callers below clamp their input to at least 1.
        double unit = Math.pow(10, (int)Math.log10(maxValue));
        // Fractional part of maxValue in units:
        double r = maxValue / unit - (int)(maxValue / unit);

        if (r >= 0.5) {
            // 1.7u rounds up to 2u, returned in tenths
            return ((int)(maxValue / unit) + 1) * (unit / 10.0);
        }

        // 1.3u rounds up to 1.5u, returned in tenths
        return ((int)(maxValue / unit) + 0.5) * (unit / 10.0);
    }

    /**
     * Each array must be non-empty because element 0 seeds its maximum. For every metric: take the
     * maximum, use the default when it is 0, apply a floor (100 steps, 5 calories, 1 distance),
     * compute the scale base, then measure the formatted chart top so mYLabelSize can widen to
     * fit.
     */
    private void initializeUiElements( double[] steps, double[] calories, double[] distances) {
        double maxStepValue = steps[0];
        for (int i = 0; i < steps.length; i++) {
            if (maxStepValue < steps[i])
                maxStepValue = steps[i];
        }

        // We need to set the default values, this might be called without initialization
        if (maxStepValue == 0) {
            maxStepValue = mDefaultSteps;
        }

        double ax = Math.max(maxStepValue, 100);
        mMaxStepBaseValue = findBestBaseValue(ax);

        // If we need to rescale (previous label too long)...
        Rect bound = new Rect();
        String label = String.format("%.0f", mMaxStepBaseValue * Y_SEG);
        mYLabelPaint.getTextBounds(label, 0, label.length(), bound);
        // This first comparison is against the default label width; the later metrics replace
        // mYLabelSize only when their top label is wider than the current one.
        if (bound.width() > mYDefaultLabelSize.width()) {
            mYLabelSize = bound;
        }

        double maxCalorieValue = calories[0];
        for (int i = 0; i < calories.length; i++) {
            if (maxCalorieValue < calories[i])
                maxCalorieValue = calories[i];
        }

        if (maxCalorieValue == 0) {
            maxCalorieValue = mDefaultCalories;
        }
        ax = Math.max(maxCalorieValue, 5);
        mMaxCalorieBaseValue = findBestBaseValue(ax);
        Rect bound1 = new Rect();
        label = String.format("%.1f", mMaxCalorieBaseValue * Y_SEG);
        mYLabelPaint.getTextBounds(label, 0, label.length(), bound1);
        if (bound1.width() > mYLabelSize.width()) {
            mYLabelSize = bound1;
        }

        double maxDistanceValue = distances[0];
        for (int i = 0; i < distances.length; i++) {
            if (maxDistanceValue < distances[i])
                maxDistanceValue = distances[i];
        }

        if (maxDistanceValue == 0) {
            maxDistanceValue = mDefaultDistance;
        }

        ax = Math.max(maxDistanceValue, 1);
        mMaxDistanceBaseValue = findBestBaseValue(ax);

        Rect bound2 = new Rect();
        label = String.format("%.1f", mMaxDistanceBaseValue * Y_SEG);
        mYLabelPaint.getTextBounds(label, 0, label.length(), bound2);
        if (bound2.width() > mYLabelSize.width()) {
            mYLabelSize = bound2;
        }
    }

    /**
     * Runs on the UI thread only, via updateView's post.
     */
    private void updateViewOnUi(HealthSportsData data, int pageIndex, int dateType, int funcType) {
        // All data updating will be processed on UI thread here:
        mData = data;
        mDayIndex = pageIndex;
        mDateType = dateType;
        mFuncType = funcType;

        // Page index 0 is the last page; when the page changes this can fire onPageSelected and so
        // the switch listener.
        mScrollController.setCurrentItem(mDayIndex + 6);

        // Rescales every metric, not just funcType, so switching metric later needs no new data.
        initializeUiElements(data.steps, data.calories, data.distance);
        requestLayout();
        invalidate();
    }

    private int mDayIndex;
    private int mDateType;
    /**
     * Must be called after inflation, since it uses the pager. Defaults take effect in later
     * updates whenever a metric's data is all zeros.
     */
    public void setup(Calendar timeNow, int pageIndex, double stepsDef, double calsDef, double  distanceDef) {
        mTimeNow = timeNow;
        mDayIndex = pageIndex;

        mDefaultSteps = stepsDef;
        mDefaultCalories = calsDef;
        mDefaultDistance = distanceDef;

        // Before any data arrives, the axes are scaled from the defaults alone so the first frame
        // has sensible labels.
        if (mData == null) { 
            mScrollController.setCurrentItem(mDayIndex + 6);

            initializeUiElements(
                new double[] { mDefaultSteps },
                new double[] { mDefaultCalories },
                new double[] { mDefaultDistance }
            );
            requestLayout();
            invalidate();
        }
    }

    public void updateView(final HealthSportsData data, final int pageIndex, final int dateType, final int funcType) {
        // Null data is ignored, so the previous chart stays.
        if (data == null) return;

        // post runs the update on the UI thread, so this can be called from a background thread;
        // calls run in the order they were posted.
        post(new Runnable() {
            @Override
            public void run() {
                updateViewOnUi(data, pageIndex, dateType, funcType);
            }
        });
    }

    public static interface PageSwitchListener {
        /**
         * offset runs from 0 for the current day down to -6 for the earliest page.
         */
        public void onPageSwitch(int offset);
    }

    public void setPageSwitchListener(PageSwitchListener switchListener) {
        mPageSwitchListener = switchListener;
    }
}
