/*
 * Draws a week chart for a single sports metric (steps, calories or distance), chosen by
 * mFuncType. It plots the values as a line with ring-shaped dots over six alternating background
 * bands, with seven date labels and a dashed target line. setup() sets the targets and placeholder
 * labels, and updateView() later supplies real data on the UI thread. Both recompute the
 * per-metric scale and the Y label width; onMeasure turns that width into the segment width mXSeg
 * that onDraw uses. Touch events move a tip box that shows the date and value of the nearest day.
 */
package com.obdarel.wearable.boomband.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ui.bean.HealthSportsData;
import com.obdarel.wearable.boomband.ui.bean.SportsFuncType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SportsWeekChartView extends View {
    /**
     * The tag string is kept exactly as written; no shown code reads it.
     */
    private static final String TAG = "SportsDayChartView";

    private Paint mPaint;

    private Paint mYLabelPaint;
    private Paint mXLabelPaint;
    private Paint mXHelpPaint;
    private Paint mYHelpPaint;
    private Paint mYDatePaint;
    private Paint mBoxPaint;
    private Paint mTipPaint;

    private DashPathEffect mHelpEffect;

    /**
     * Text sizes are in sp and are converted through SP() in the constructor.
     */
    private static final int D_LABEL_SIZE = 14;

    /**
     * Gives the minimum width reserved for the Y label column; initializeUiElements widens it only
     * when a computed axis label is wider.
     */
    private static final String DEFAULT_Y_LABEL = "100000";
    private Rect mYDefaultLabelSize;
    private Rect mYLabelSize;
    private static final int Y_LABEL_SIZE = 14;
    private static final int Y_SEG = 11;

    /**
     * These are placeholders used only to size the side gaps in the constructor; setup() and
     * updateViewOnUi() overwrite all seven in place.
     */
    private final String[] mWeekLabels = new String[]{
            "01-01", "01-02", "01-03", "01-04", "01-05", "01-06", "01-07",
    };

    private static final int X_SEG = 6;
    private static final int X_LABEL_SIZE = 14;
    private final static int X_DOT = 2;
    private static final int X_L_GAP = 4;
    private static final int X_Y_GAP = 4;
    private static final int X_R_GAP = 4;
    private int mXLGap;
    private int mXRGap;
    private int mXYGap;

    /**
     * Pixel distance between two adjacent day points; six segments span the plot, so seven points
     * fit from 0 to 6 * mXSeg.
     */
    private int mXSeg;
    private int mXLabelSize;
    /**
     * Plot origin in view pixels, recomputed on every draw: the left edge of the plot and the
     * baseline just above the X labels.
     */
    private int mXo;
    private int mYo;

    private Calendar mTimeNow;
    private int mDayIndex;

    /**
     * Raw touch X in view coordinates; onDrawHelper shifts it into plot coordinates before
     * choosing a day.
     */
    private int mXTip;

    private static final int TIP_P = 4;
    private static final int TIP_L = 2;
    private static final int TIP_R = 2;
    private static final int TIP_M = 2;

    /**
     * Static, so every instance shares these values and each constructor overwrites them with its
     * own display metrics.
     */
    private static float DENSITY;
    private static float SCALED_DENSITY;

    private int mDateType;
    private int mFuncType;

    private int mActivePointerId;

    private static int DP(float dp) {
        // The cast truncates toward zero, so at density 2.75 DP(4) gives 11 rather than 11.0.
        return (int) (DENSITY * dp);
    }

    private static int SP(float sp) {
        return (int) (SCALED_DENSITY * sp);
    }

    private HealthSportsData mData;
    private boolean mShowTip;

    private double mDefaultSteps;
    private double mDefaultDistance;
    private double mDefaultCalories;

    /**
     * Each holds one tenth of 1.1 times the larger of the data maximum and the target; the axis
     * top is Y_SEG times this value.
     */
    private double mMaxStepBaseValue;
    private double mMaxCalorieBaseValue;
    private double mMaxDistanceBaseValue;

    public SportsWeekChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DENSITY = getResources().getDisplayMetrics().density;
        SCALED_DENSITY = getResources().getDisplayMetrics().scaledDensity;

        mPaint = new Paint();
        mPaint.setStyle(Style.FILL);
        mPaint.setStrokeWidth(DP(1));
        mPaint.setColor(Color.BLACK);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(SP(X_LABEL_SIZE));

        Typeface tf = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        mXLabelPaint = new Paint();
        mXLabelPaint.setColor(Color.BLACK);
        mXLabelPaint.setAntiAlias(true);
        mXLabelPaint.setTextSize(SP(X_LABEL_SIZE));
        mXLabelPaint.setTextAlign(Align.CENTER);
        mXLabelPaint.setTypeface(tf);

        mYLabelPaint = new Paint();
        mYLabelPaint.setColor(Color.BLACK);
        mYLabelPaint.setAntiAlias(true);
        mYLabelPaint.setTextSize(SP(Y_LABEL_SIZE));
        mYLabelPaint.setTextAlign(Align.RIGHT);
        mYLabelPaint.setTypeface(tf);

        mXHelpPaint = new Paint();
        mXHelpPaint.setStyle(Style.FILL);
        mXHelpPaint.setARGB(255, 0xEC, 0xEC, 0xEE);
        mXHelpPaint.setAntiAlias(true);

        mYHelpPaint = new Paint();
        mYHelpPaint.setStyle(Style.FILL);
        mYHelpPaint.setARGB(255, 0xE5, 0xE5, 0xE7);
        mYHelpPaint.setAntiAlias(true);

        mYDatePaint = new Paint();
        mYDatePaint.setStyle(Style.STROKE);
        mYDatePaint.setColor(Color.BLACK);
        mYDatePaint.setAntiAlias(true);
        mYDatePaint.setTextSize(SP(D_LABEL_SIZE));
        mYDatePaint.setTextAlign(Align.LEFT);
        mYDatePaint.setTypeface(tf);

        mBoxPaint = new Paint();
        mBoxPaint.setStyle(Style.STROKE);
        mBoxPaint.setStrokeWidth(DP(1));
        mBoxPaint.setColor(Color.rgb(0xEA, 0x67, 0x00));
        mBoxPaint.setAntiAlias(true);

        mTipPaint = new Paint();
        mTipPaint.setStyle(Style.STROKE);
        mTipPaint.setColor(Color.rgb(0xEA, 0x67, 0x00));
        mTipPaint.setAntiAlias(true);
        mTipPaint.setTextSize(SP(X_LABEL_SIZE));
        mTipPaint.setTextAlign(Align.CENTER);
        mTipPaint.setTypeface(tf);

        mHelpEffect = new DashPathEffect(new float[]{5, 3}, 0);
        mBoxPaint.setPathEffect(mHelpEffect);

        mXLGap = DP(X_L_GAP);
        mXRGap = DP(X_R_GAP);
        mXYGap = DP(X_Y_GAP);

        // The first and last labels are centred on the plot edges, so each side gap must be at
        // least half the widest label or the text would be clipped. onMeasure later overwrites
        // mXLGap.
        for (int i = 0; i < mWeekLabels.length; i++) {
            Rect bound = new Rect();
            String str = mWeekLabels[i];
            mXLabelPaint.getTextBounds(str, 0, str.length(), bound);
            mXLGap = (int) Math.ceil(Math.max(mXLGap, bound.width() / 2));
            mXRGap = (int) Math.ceil(Math.max(mXRGap, bound.width() / 2));
        }

        Paint.FontMetricsInt fmi = mXLabelPaint.getFontMetricsInt();
        mXLabelSize = fmi.descent - fmi.ascent;
        mYDefaultLabelSize = new Rect();
        mYLabelPaint.getTextBounds(DEFAULT_Y_LABEL, 0, DEFAULT_Y_LABEL.length(), mYDefaultLabelSize);
        // This is a separate copy, so widening mYLabelSize later never changes the default bound
        // it is compared against.
        mYLabelSize = new Rect(mYDefaultLabelSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        // A zero width, as in an UNSPECIFIED pass, leaves the previous mXSeg and gaps in place.
        // Otherwise xWidth keeps the label column, the right gap and a DP(4) margin out of the
        // plot. mXLGap then takes all leftover pixels. For example, width 1080, right gap 40,
        // label 150 and DP(4)=12 give mXSeg 146, and mXLGap = 1080-40-876-150 = 14.
        if (widthSpecSize > 0) {
            int xWidth = widthSpecSize - mXRGap - DP(4) - mYLabelSize.width();
            mXSeg = xWidth / X_SEG;
            mXLGap =
                    widthSpecSize - mXRGap - (mXSeg * X_SEG) - mYLabelSize.width();
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event, including ACTION_DOWN, keeps the MOVE and UP events of
        // the gesture coming to this view.
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Only the first pointer is tracked; later moves use its ID, so a second finger
                // doesn't move the tip.
                mActivePointerId = event.getPointerId(0);
            }
            // fall through: a press shows the tip right away
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                if (pointerIndex >= 0) {
                    mXTip = (int) event.getX(pointerIndex);
                    mShowTip = true;
                    invalidate();
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                // Hiding the tip on UP or CANCEL also brings back the target line, which is drawn
                // only while no tip is shown.
                mShowTip = false;
                invalidate();
            }
            break;

            case MotionEvent.ACTION_CANCEL: {
                mShowTip = false;
                invalidate();
            }
            break;
        }

        return true;
    }

    private void onDrawHelper(Canvas canvas, int xRight, int yBottom, double yDefaultMax, long[] xDate, double[] yData,
                              String yLabelFormat, double maxBaseValue, int unitres) {

        // The plot height is the same as the Y origin: everything above the X label row and its
        // gap.
        int yHeight = yBottom - mXLabelSize - mXYGap;

        mXo = mYLabelSize.width() + mXLGap;
        mYo = yBottom - mXLabelSize - mXYGap;

        // After this translate, X grows right from the first day and Y grows downward from the
        // baseline. Every Y value drawn below is therefore negated so that it goes upward.
        canvas.translate(mXo, mYo);

        int right = mXSeg * X_SEG;

        // Draw background and labels.
        for (int i = 0; mXSeg * i <= right && i <= X_SEG; ++i) {
            // i runs from 0 to 6, giving seven labels on the segment boundaries and six bands that
            // alternate between two greys. At i == 6, xPos equals right, so no band is drawn
            // there, only the label.
            int xPos = i * mXSeg;
            if (i % 2 == 0 && xPos < right) {
                canvas.drawRect(xPos, -yHeight, xPos + mXSeg, 0, mXHelpPaint);
            } else if (xPos < right){
                canvas.drawRect(xPos, -yHeight, xPos + mXSeg, 0, mYHelpPaint);
            }
            canvas.drawText(mWeekLabels[i], i * mXSeg, mXYGap + mXLabelSize,
                    mXLabelPaint);
        }

        if (yData != null) {
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            // The clip keeps the line inside the plot area. When yData has more than seven values,
            // the loop also draws one segment past the right edge, and the clip cuts it off.
            canvas.clipRect(0, -yHeight, right, 0);
            Paint lastPaint = new Paint(mPaint);
            lastPaint.setARGB(255, 0x18, 0xA1, 0x95);
            // Bars are scaled so that Y_SEG * maxBaseValue fills yHeight. Since maxBaseValue is
            // 1.1 * max / 10, the axis top is 1.21 * max. For example, a max of 10000 steps gives
            // a base of 1100 and a top of 12100, so the peak sits at about 83% of the height. Y
            // grows upward, so values are negated.
            int lasty = -(int) (yHeight * yData[0] / (Y_SEG * maxBaseValue));
            // lasty is stored already negated, while y is not, so each segment runs from the
            // previous canvas Y to -y.
            for (int i = 1; mXSeg * i <= right + mXSeg && i < yData.length; ++i) {
                int x = i * mXSeg;
                int y = (int) (yHeight * yData[i] / (Y_SEG * maxBaseValue));
                if (x >= 0) {
                    canvas.drawLine(mXSeg*(i-1), lasty, mXSeg * i, -y, lastPaint);
                }
                lasty = -y;
            }
            canvas.restore();
            lastPaint.setStyle(Style.FILL);

            Paint lastPointPaint = new Paint(lastPaint);
            lastPointPaint.setARGB(255, 255, 255, 255);
            lastPointPaint.setStyle(Style.FILL);

            // Each point is drawn as a teal disc of radius 2*DP(X_DOT) with a white disc of half
            // that radius on top, so it shows as a ring. Only the first seven values get a dot.
            for (int i = 0; mXSeg * i <= right && i < yData.length; ++i) {
                int x = i * mXSeg;
                if (x >= 0) {
                    int y = (int) (yHeight * yData[i] / (Y_SEG * maxBaseValue));
                    canvas.drawCircle(mXSeg * i, -y, DP(X_DOT) * 2, lastPaint);
                    canvas.drawCircle(mXSeg * i, -y, DP(X_DOT), lastPointPaint);
                }
            }
        }

        boolean showTarget = true;
        if (mShowTip && xDate != null && yData != null && mXSeg > 0) {
            // Adding half a segment before dividing rounds to the nearest day. With mXLGap 14,
            // label width 150 and mXSeg 146, a touch at x=300 gives pos 300-14-150+73 = 209, which
            // is day 1.
            int pos = (mXTip - mXLGap - mYLabelSize.width() + mXSeg / 2);
            int dayIndex = pos / mXSeg;
            if (dayIndex >= 0 && dayIndex < xDate.length && dayIndex < yData.length) {
                // Once a day is chosen, the target line is left out so that it doesn't cross the
                // tip box.
                showTarget = false;
                Date d = new Date(xDate[dayIndex]);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String date = sdf.format(d);
                Rect bounddate = new Rect();
                mTipPaint.getTextBounds(date, 0, date.length(), bounddate);
                String unit = getResources().getString(unitres);
                // yLabelFormat comes from onDraw as "%.0f" or "%.1f", and the unit string is
                // appended after a space.
                String yvalue = String.format(yLabelFormat + " " + unit, yData[dayIndex]);
                Rect boundvalue = new Rect();
                mTipPaint.getTextBounds(yvalue, 0, yvalue.length(), boundvalue);

                int x = dayIndex * mXSeg;
                // The box is as wide as the wider of the two text lines plus TIP_P padding on each
                // side. It hangs TIP_M below the plot top and is centred on the day's X position.
                int l = x - Math.max(bounddate.width(), boundvalue.width()) / 2 - DP(TIP_P);
                int t = -yHeight + DP(TIP_M);
                int r = DP(TIP_P) + l
                        + Math.max(bounddate.width(), boundvalue.width()) + DP(TIP_P);
                int b = DP(TIP_P) + t + bounddate.height() + DP(TIP_M)
                        + boundvalue.height() + DP(TIP_P);

                // The offset slides the box back inside the plot. For day 0, with text 120 wide,
                // TIP_P=12 and TIP_L=6 pixels, l is -72, so the offset is 78 and the box left
                // lands at 6. The right-edge check runs second, so it wins when both edges
                // overflow.
                int offset = 0;
                if (l - DP(TIP_L) < 0) {
                    offset = -(l - DP(TIP_L));
                }
                if (DP(TIP_R) + r > right) {
                    offset = right - (DP(TIP_R) + r);
                }

                RectF rf = new RectF(l + offset, t, r + offset, b);
                canvas.drawRoundRect(rf, DP(TIP_R), DP(TIP_R), mBoxPaint);
                canvas.drawText(date, x + offset, DP(TIP_P) + t + bounddate.height(),
                        mTipPaint);
                canvas.drawText(yvalue, x + offset, b - DP(TIP_P), mTipPaint);
                int y = (int) (yHeight * yData[dayIndex] / (Y_SEG * maxBaseValue));
                // Canvas Y points down, so -y > b means the data point lies below the box. Only
                // then is a dashed connector drawn from the box down to it.
                if (-y > b) {
                    Path path = new Path();
                    // When the box has been shifted, the connector bends: it runs from the box
                    // centre to the day's X one fifth of the way down, then straight to the point.
                    if (offset != 0) {
                        int dis = (-y - b) / 5;
                        path.moveTo(x + offset, b);
                        path.lineTo(x, b + dis);
                        path.lineTo(x, -y);
                    } else {
                        path.moveTo(x, b);
                        path.lineTo(x, -y);
                    }
                    canvas.drawPath(path, mBoxPaint);
                }
            }
        }

        // The target line uses the same scale as the data. It is drawn only when it lands above
        // the baseline, and its label sits right-aligned just left of the plot.
        int y = (int) (yHeight * yDefaultMax / (Y_SEG * maxBaseValue));
        if (y > 0) {
            Path path = new Path();
            path.moveTo(0, -y);
            path.lineTo(right, -y);
            if (showTarget)
                canvas.drawPath(path, mBoxPaint);
            String value = String.format(yLabelFormat, yDefaultMax);
            canvas.drawText(value, 0 - mXLGap, -y + mYLabelSize.height() / 2,
                    mYLabelPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // xRight is passed on, but onDrawHelper takes its right edge from mXSeg instead.
        int xRight = getWidth() - 1;
        int yBottom = getHeight() - 1;

        canvas.save();

        // Any func type other than calories or distance falls through to steps. Before any data
        // arrives, null arrays make the helper draw only the bands, labels and target line.
        if (mFuncType == SportsFuncType.TYPE_CALORIES) {
            onDrawHelper(canvas, xRight, yBottom, mDefaultCalories, mData != null ? mData.date : null, mData != null ? mData.calories : null, "%.1f", mMaxCalorieBaseValue, R.string.calories);
        } else if (mFuncType == SportsFuncType.TYPE_DISTANCE) {
            onDrawHelper(canvas, xRight, yBottom, mDefaultDistance, mData != null ? mData.date : null, mData != null ? mData.distance : null, "%.1f", mMaxDistanceBaseValue, R.string.length_units);
        } else {
            onDrawHelper(canvas, xRight, yBottom, mDefaultSteps, mData != null ? mData.date : null, mData != null ? mData.steps : null, "%.0f", mMaxStepBaseValue, R.string.steps);
        }

        canvas.restore();
    }

    public static double findBestBaseValue(double source) {
        // With Y_SEG at 11, the axis top is 1.21 times source; see the worked example in
        // onDrawHelper.
        double drawRange = 1.1 * source;

        return drawRange / 10;
    }

    /**
     * Each array must hold at least one element, because index 0 seeds the maximum.
     */
    private void initializeUiElements(double[] steps, double[] calories, double[] distance) {
        double maxStep = steps[0];
        for (int i = 0; i < steps.length; i++) {
            if (maxStep < steps[i]) {
                maxStep = steps[i];
            }
        }

        if (maxStep == 0) maxStep = mDefaultSteps;

        // The scale is never smaller than the target, so the target line always fits under the
        // axis top.
        maxStep = Math.max(maxStep, mDefaultSteps);
        mMaxStepBaseValue = findBestBaseValue(maxStep);

        Rect bound = new Rect();
        String str = String.format("%.0f", mMaxStepBaseValue * Y_SEG);
        mYLabelPaint.getTextBounds(str, 0, str.length(), bound);
        // The steps label replaces mYLabelSize only if it is wider than the "100000" default. The
        // calories and distance labels then replace it only if wider than the current value. The
        // chosen width feeds onMeasure, which is why callers request a layout afterwards.
        if (bound.width() > mYDefaultLabelSize.width()) {
            mYLabelSize = bound;
        }


        double maxCalorie = calories[0];
        for (int i = 0; i < calories.length; i++) {
            if (maxCalorie < calories[i]) {
                maxCalorie = calories[i];
            }
        }

        if (maxCalorie == 0) maxCalorie = mDefaultCalories;

        maxCalorie = Math.max(maxCalorie, mDefaultCalories);
        mMaxCalorieBaseValue = findBestBaseValue(maxCalorie);

        Rect bound1 = new Rect();
        String str1 = String.format("%.1f", mMaxCalorieBaseValue * Y_SEG);
        mYLabelPaint.getTextBounds(str1, 0, str1.length(), bound1);
        if (bound1.width() > mYLabelSize.width()) {
            mYLabelSize = bound1;
        }

        double maxDistance = distance[0];
        for (int i = 0; i < distance.length; i++) {
            if (maxDistance < distance[i]) {
                maxDistance = distance[i];
            }
        }

        if (maxDistance == 0) maxDistance = mDefaultDistance;

        maxDistance = Math.max(maxDistance, mDefaultDistance);
        mMaxDistanceBaseValue = findBestBaseValue(maxDistance);

        Rect bound2 = new Rect();
        String str2 = String.format("%.1f", mMaxDistanceBaseValue * Y_SEG);
        mYLabelPaint.getTextBounds(str2, 0, str2.length(), bound2);
        if (bound2.width() > mYLabelSize.width()) {
            mYLabelSize = bound2;
        }
    }

    private void updateViewOnUi(final HealthSportsData data, final int dayIndex, final int dateType, final int statsType) {
        // mDayIndex and mDateType are stored here; the drawing code shown reads only mData and
        // mFuncType.
        mData = data;
        mDayIndex = dayIndex;
        mDateType = dateType;
        mFuncType = statsType;

        Calendar cal = GregorianCalendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        // Labels are rebuilt from the first seven timestamps. A data.date shorter than seven
        // throws here, before the scales are recomputed.
        for (int i = 0; i < mWeekLabels.length; i++) {
            // These labels are this chart's own. data.date must hold at least seven entries.
            cal.setTimeInMillis(data.date[i]);
            mWeekLabels[i] = sdf.format(cal.getTime());
        }

        initializeUiElements(data.steps, data.calories, data.distance);

        // A layout pass is needed because a wider Y label changes mXSeg in onMeasure. Invalidating
        // alone would draw with the old segment width.
        requestLayout();
        invalidate();
    }

    public void setup(Calendar timeNow, int dayIndex, double defaultSteps, double defaultCalories, double defaultDistance) {
        mTimeNow = timeNow;
        mDayIndex = dayIndex;

        mDefaultSteps = defaultSteps;
        mDefaultCalories = defaultCalories;
        mDefaultDistance = defaultDistance;

        // The placeholder week is built only while no data has arrived. The labels end on timeNow,
        // fill from index 6 back to 0 one day at a time, and the scales come from the targets
        // alone. If data is already present, the new targets are stored, but the scales wait for
        // the next update.
        if (mData == null) {
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTimeInMillis(mTimeNow.getTimeInMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
            for (int i = mWeekLabels.length - 1; i >= 0; i--) {
                mWeekLabels[i] = sdf.format(cal.getTime());
                cal.add(Calendar.DAY_OF_YEAR, -1);
            }

            initializeUiElements(new double[]{mDefaultSteps}, new double[]{mDefaultCalories}, new double[]{mDefaultDistance});

            requestLayout();
            invalidate();
        }
    }

    public void updateView(final HealthSportsData data, final int dayIndex, final int dateType, final int statsType) {
        if (data != null) {
            // View.post runs the update on the UI thread's queue, so callers on other threads can
            // hand over data. A null data is ignored and leaves the chart as it was.
            post(new Runnable() {
                @Override
                public void run() {
                    updateViewOnUi(data, dayIndex, dateType, statsType);
                }
            });
        }
    }
}
