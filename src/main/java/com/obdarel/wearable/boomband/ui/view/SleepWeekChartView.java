/*
 * Draws a week of sleep figures as a seven-point line chart over alternating column bands, with a
 * date under each point, a dashed target line and a tip box that follows the finger. updateView
 * posts new data to the UI thread, where updateViewOnUi rewrites the labels and
 * initializeUiElements computes one scale unit per series and the width of the Y label column; the
 * layout it requests then makes onMeasure split the width into six segments around that column.
 * onDraw picks the series for mFuncType and hands it to onDrawHelper, which also reads mShowTip
 * and mXTip as set by onTouchEvent. setup supplies fallback values and placeholder labels, and its
 * defaults are only read when the scales are next computed.
 */
package com.obdarel.wearable.boomband.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obdarel.wearable.boomband.ui.bean.HealthSleepData;
import com.obdarel.wearable.boomband.ui.bean.SleepFuncType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SleepWeekChartView extends View {
    private static final String TAG = "SportsDayChartView";
    
    /**
     * Shared by all instances and reset by each constructor from the display metrics, so DP and SP
     * only give real sizes after a view has been constructed. DP truncates, e.g. 2 dp at density
     * 2.625 gives 5 px.
     */
    private static float DENSITY;
    private static float SCALED_DENSITY;
    
    private static int DP(float dp) {
        return (int)(DENSITY * dp);
    }
    
    private static float SP(float sp) {
        return SCALED_DENSITY * sp;
    }
    
    /**
     * This chart's seven labels, overwritten by updateViewOnUi and setup.
     */
    private final String[] mWeekLabels = new String[] {
        "01-01", "01-02", "01-03", "01-04", "01-05", "01-06", "01-07"
    };
    
    private static final int X_LABEL_SIZE = 14;
    private static final int Y_LABEL_SIZE = 14;
    private static final int D_LABEL_SIZE = 14;

    /**
     * Measured in the constructor as the minimum room reserved for Y labels; mYLabelSize never
     * drops below its width.
     */
    private static final String DEFAULT_Y_LABEL = "100000";
    
    /**
     * The plot height stands for Y_SEG times the series base value, so a value of eleven bases
     * reaches the top edge.
     */
    private static final int Y_SEG = 11;
    /**
     * Number of column gaps between the seven points; areaW is X_SEG times mXSeg, and the points
     * sit at 0 to X_SEG times mXSeg.
     */
    private static final int X_SEG = 6;
    private static final int X_L_GAP = 4;
    private static final int X_Y_GAP = 4;
    private static final int X_R_GAP = 4;
    private static final int X_DOT = 2;
    /**
     * Tip box sizes in dp as onDrawHelper uses them: TIP_L offsets the box from the plot top and
     * side edges, TIP_P pads inside it, TIP_R is the corner radius and TIP_M separates the date
     * line from the value line.
     */
    private static final int TIP_L = 2;
    private static final int TIP_P = 4;
    private static final int TIP_R = 2;
    private static final int TIP_M = 2;
    private HealthSleepData mData;
    private int mDayIndex;
    private int mDateType;
    private int mFuncType;
    /**
     * Fallbacks from setup, used by initializeUiElements when a series' maximum is zero; until
     * setup runs they are 0.0.
     */
    private double mDefaultTotal;
    private double mDefaultEfficiency;
    private double mDefaultWake;
    
    private Calendar mTimeNow;
    
    /* UI.Elements */
    private Paint mPaint;
    private Paint mXLabelPaint;
    private Paint mYLabelPaint;
    private Paint mXHelpPaint;
    private Paint mYHelpPaint;
    private Paint mYDatePaint;
    private Paint mBoxPaint;
    private Paint mTipPaint;
    
    private DashPathEffect mHelpEffect;

    /* res */
    private int mXLGap;
    private int mXRGap;
    private int mXYGap;
    
    /* Text.Size */
    private int mXLabelSize;
    private Rect mYDefaultLabelSize;
    private Rect mYLabelSize;
    
    /* Draw */
    private int mXo;
    private int mYo;
    private int mXSeg;
    /**
     * Set while a finger is down; mXTip then holds its x in view coordinates, not yet shifted by
     * the plot origin.
     */
    private boolean mShowTip;
    private int mXTip;
    /**
     * Per-series scale units from initializeUiElements; the pixel height of a value v is areaH * v
     * / (base * Y_SEG).
     */
    private double mMaxTotalBaseValue;
    private double mMaxEfficiencyBaseValue;
    private double mMaxWakeBaseValue;
    
    /* tracked pointer for the tip */
    private int mActivePointerId;
    
    public SleepWeekChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        DENSITY = getResources().getDisplayMetrics().density;
        SCALED_DENSITY = getResources().getDisplayMetrics().scaledDensity;
        
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(DP(1));
        mPaint.setColor(Color.BLACK);
        mPaint.setAntiAlias(true); 
        mPaint.setTextSize(SP(Y_LABEL_SIZE));
        
        Typeface tf = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        mXLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mXLabelPaint.setColor(Color.BLACK);
        mXLabelPaint.setTextSize(SP(X_LABEL_SIZE));
        mXLabelPaint.setTextAlign(Paint.Align.CENTER);
        mXLabelPaint.setTypeface(tf);
        
        mYLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mYLabelPaint.setColor(Color.BLACK);
        mYLabelPaint.setTextSize(SP(Y_LABEL_SIZE));
        mYLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mYLabelPaint.setTypeface(tf);
        
        mXHelpPaint = new Paint();
        mXHelpPaint.setStyle(Paint.Style.FILL);
        mXHelpPaint.setARGB(0xFF, 0xEC, 0xEC, 0xEE);
        mXHelpPaint.setAntiAlias(true);
        
        mYHelpPaint = new Paint();
        mYHelpPaint.setStyle(Paint.Style.FILL);
        mYHelpPaint.setARGB(0xFF, 0xE5, 0xE5, 0xE7);
        mYHelpPaint.setAntiAlias(true);
        
        mYDatePaint = new Paint();
        mYDatePaint.setStyle(Paint.Style.STROKE);
        mYDatePaint.setColor(Color.BLACK);
        mYDatePaint.setAntiAlias(true); 
        mYDatePaint.setTextSize(SP(X_LABEL_SIZE));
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
        mTipPaint.setTextSize(SP(X_LABEL_SIZE));
        mTipPaint.setTextAlign(Paint.Align.CENTER);
        mTipPaint.setTypeface(tf);
        
        // Five pixels on, three off; the target line, tip box and tip connector all draw with
        // mBoxPaint and so share this dash.
        mHelpEffect = new DashPathEffect(new float[]{5, 3}, 0);
        mBoxPaint.setPathEffect(mHelpEffect);
        
        mXLGap = DP(X_L_GAP);
        mXRGap = DP(X_R_GAP);
        mXYGap = DP(X_Y_GAP);

        // Widen both side gaps to half the widest X label, because the labels are centred on the
        // first and last grid lines and would otherwise be cut at the view edges; onMeasure later
        // recomputes mXLGap from the width.
        for (int i = 0; i < mWeekLabels.length; i++) {
            Rect bound = new Rect();
            String label = mWeekLabels[i];
            mXLabelPaint.getTextBounds(label, 0, label.length(), bound);
            mXLGap = (int) Math.ceil(Math.max(mXLGap, bound.width()/2));
            mXRGap = (int) Math.ceil(Math.max(mXRGap, bound.width()/2));
        }
        
        Paint.FontMetricsInt fmi = mXLabelPaint.getFontMetricsInt();
        // Full line height of an X label, reserved below the axis in onDrawHelper.
        mXLabelSize = fmi.descent - fmi.ascent;
        
        mYDefaultLabelSize = new Rect();
        mYLabelPaint.getTextBounds(DEFAULT_Y_LABEL, 0, DEFAULT_Y_LABEL.length(), mYDefaultLabelSize);
        // A copy, so mYDefaultLabelSize stays the fixed minimum while mYLabelSize is replaced by
        // wider measured labels.
        mYLabelSize = new Rect(mYDefaultLabelSize);

    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width > 0) {
            // Share the width left after the right gap, dot room and Y label column among six
            // equal segments, then give the integer-division remainder to the left gap so the
            // parts add up to the width exactly; e.g. width 1080, mXRGap 40, DP(4) 12 and label
            // 150 give mXSeg 878 / 6 = 146 and mXLGap 1080 - 40 - 876 - 150 = 14. A zero width
            // keeps the previous values.
            mXSeg = (width - mXRGap - DP(X_DOT*2) - mYLabelSize.width()) / X_SEG;
            mXLGap = width - mXRGap - mXSeg * X_SEG - mYLabelSize.width();
        }
        // Both sizes are taken from the specs whatever their mode, so the view fills what its
        // parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        // ACTION_DOWN has no break and falls into ACTION_MOVE, so the tip appears on the first
        // touch rather than on the first move.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mActivePointerId = ev.getPointerId(0);
            }
            case MotionEvent.ACTION_MOVE: {
                // findPointerIndex returns -1 once the tracked pointer is missing from the event,
                // and such moves are ignored.
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex >= 0) {
                        mXTip = (int) ev.getX(pointerIndex);
                        mShowTip = true;
                        invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Lifting or cancelling hides the tip, which brings the target line back on the
                // next draw.
                mShowTip = false;
                invalidate();
                break;
            }
        }

        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
    
    /**
     * Draws one series in plot coordinates: it translates the canvas to the plot's bottom-left
     * corner and leaves it there, relying on onDraw's save and restore. y grows downward, so
     * heights are drawn at negative y.
     */
    private void onDrawHelper(Canvas canvas, int maxX, int maxY, double target, long[] date, double[] value, String fmt, double maxValueBase, int type) {
        
        // The plot height is the view height minus the X label line and its gap.
        int areaH = maxY - mXLabelSize - mXYGap;
        
        mXo = mYLabelSize.width() + mXLGap;
        mYo = maxY - mXLabelSize - mXYGap;
        
        canvas.translate(mXo, mYo);
        int areaW = X_SEG * mXSeg;
        
        //Draw help line.
        for (int i = 0; mXSeg * i <= areaW && i <= X_SEG; i++) {
            // Seven passes: the first six paint alternating bands between grid lines, and the
            // seventh, at x == areaW, draws only the last label; each label is centred on its grid
            // line below the axis.
            int x = i * mXSeg;
            if (i % 2 == 0 && x < areaW) {
                canvas.drawRect(x, -areaH, x + mXSeg, 0, mXHelpPaint);
            } else if (x < areaW) {
                canvas.drawRect(x, -areaH, x + mXSeg, 0, mYHelpPaint);
            }
            canvas.drawText(mWeekLabels[i], mXSeg * i, mXYGap + mXLabelSize, mXLabelPaint);
        }
        
        if (value != null) {
            // Clip the connecting lines to the plot so a value above the top of the scale is cut
            // at the edge instead of running over the labels.
            canvas.save(Canvas.CLIP_SAVE_FLAG);

            canvas.clipRect(0, -areaH, areaW, 0);
            Paint p = new Paint(mPaint);
            p.setARGB(0xFF, 0x18, 0xA1, 0x95);
            // Scaled pixel height; e.g. base 1, areaH 550 and value 7.5 give 550 * 7.5 / 11 = 375
            // px above the axis.
            int lastH = -(int)((areaH * value[0])/(maxValueBase*Y_SEG));
            // Pass i joins point i - 1 to point i, so at most seven points and six lines are
            // drawn, and lastH carries the previous point's height.
            for (int i = 1; mXSeg * i <= mXSeg + areaW && i < value.length; i++){
                int x = mXSeg * i;
                int h = (int)((areaH * value[i])/(maxValueBase*Y_SEG));
                // x is only negative when onMeasure made mXSeg negative on a very narrow view.
                if (x >= 0)
                    canvas.drawLine(mXSeg*(i - 1), lastH, mXSeg*i, -h, p);
                lastH = -h;
            }
            
            // Markers are drawn after the clip is undone, so a ring at the top or side edge is not
            // cut in half.
            canvas.restore();
            p.setStyle(Paint.Style.FILL);
            
            Paint ph = new Paint(p);
            ph.setARGB(0xFF, 0xff, 0xff, 0xff);
            ph.setStyle(Paint.Style.FILL);
            for (int i = 0; mXSeg * i <= areaW && i < value.length; i++){
                int x = mXSeg * i;
                if (x < 0) continue;
                int h = (int)((areaH * value[i])/(maxValueBase*Y_SEG));
                // A filled circle of twice the dot radius under a white one of the dot radius
                // leaves a coloured ring at each point.
                canvas.drawCircle(mXSeg*i, -h, DP(X_DOT) * 2, p);
                canvas.drawCircle(mXSeg*i, -h, DP(X_DOT), ph);
            }
            
        }
        
        // The target line is hidden while a tip box is shown.
        boolean showTarget = true;
        if (mShowTip && date != null && value != null && mXSeg > 0) {
            // Convert the touch x to plot coordinates and add half a segment so the integer
            // division picks the nearest point; with mXSeg 146, plot x 200 gives (200 + 73) / 146
            // = 1 and plot x 230 gives 2. Division truncates toward zero, so touches just left of
            // the plot still pick point 0.
            int tx = mXTip - mXLGap - mYLabelSize.width() + mXSeg/2;
            int x = tx / mXSeg;
            // Points beyond either array are ignored, which leaves the target line visible.
            if (x >= 0 && x < date.length && x < value.length) {
                showTarget = false;
                Date t = new Date(date[x]);
                // date holds epoch milliseconds, shown in the device's default time zone.
                SimpleDateFormat tsdf = new SimpleDateFormat("yyyy-MM-dd");
                String ts = tsdf.format(t);
                
                Rect bondsTs = new Rect();
                mTipPaint.getTextBounds(ts, 0, ts.length(), bondsTs);
                
                String fv;
                switch (type) {
                    case SleepFuncType.TYPE_TOTAL:
                    case SleepFuncType.TYPE_PRE_SLEEP: {
                        // whole seconds first, so that 7.3 (7:18:00) is not cut to 7:17
                        long s = Math.round(value[x] * 3600);
                        // e.g. 7.5 hours gives 27000 s, so h is 7 and m is 30, shown as 7:30.
                        int h = (int)(s / 3600);
                        int m = (int)(s % 3600 / 60);
                        fv = String.format("%d:%02d", h, m);
                        break;
                    }
                    default:
                        // Other types read the value as a percentage and drop the fraction, so
                        // 91.8 shows as 91%.
                        fv = String.format("%d%%", (int)value[x]);
                        break;
                }     
                
                Rect bondsF = new Rect();
                mTipPaint.getTextBounds(fv, 0, fv.length(), bondsF);
                
                // tx now becomes the chosen point's x, so the box is centred on the point, not on
                // the finger.
                tx = x * mXSeg;
                
                // The box is the wider of the two texts plus padding on each side; its height
                // stacks padding, the date, the TIP_M gap, the value and padding.
                int boxL = tx - Math.max(bondsTs.width(), bondsF.width()) / 2 - DP(TIP_P);
                int boxT = -areaH + DP(TIP_L);
                int boxR = boxL + DP(TIP_P) + Math.max(bondsTs.width(), bondsF.width()) + DP(TIP_P);
                int boxB = boxT + DP(TIP_P)  + bondsTs.height() +  DP(TIP_M) +  bondsF.height() + DP(TIP_P);

                // Horizontal shift that keeps a TIP_L margin between the box and the plot's left
                // or right edge; when the box is wider than the plot, the right-edge shift wins
                // because it is applied last.
                int dL = 0;
                
                if (boxL - DP(TIP_L) < 0) {
                    dL = 0 - (boxL - DP(TIP_L));
                }
                
                if (boxR + DP(TIP_L) > areaW) {
                    dL = areaW - (boxR + DP(TIP_L));
                }
                
                RectF r = new RectF(boxL + dL, boxT, boxR + dL, boxB);
                
                canvas.drawRoundRect(r, DP(TIP_R), DP(TIP_R), mBoxPaint);
                // Both lines are centred on the shifted box; the date baseline sits one padding
                // plus its height below the top, and the value baseline one padding above the
                // bottom.
                canvas.drawText(ts, tx + dL,   boxT + DP(TIP_P) + bondsTs.height(), mTipPaint);
                canvas.drawText(fv, tx + dL, boxB - DP(TIP_P), mTipPaint);
                
                int h = (int)((areaH * value[x])/(maxValueBase*Y_SEG));
                // y grows downward, so the point lies below the box only when -h is greater than
                // boxB; otherwise no connector is drawn.
                if (-h > boxB) {
                    Path p = new Path();
                    // When the box was shifted, the connector first slants from the box centre to
                    // the point's x over a fifth of the gap, then runs straight down.
                    if (dL != 0) { 
                        int seg = (-h - boxB) / 5;
                        p.moveTo(tx + dL, boxB);
                        p.lineTo(tx, boxB + seg);
                        p.lineTo(tx, -h);
                    } else {
                        p.moveTo(tx, boxB);
                        p.lineTo(tx, -h);
                    }
                    canvas.drawPath(p, mBoxPaint);
                }
  
            }
        }

        Path p = new Path();
        // The target height uses the same scale as the points; a zero or negative result draws
        // neither the line nor its label.
        int o = (int)((areaH * target)/(maxValueBase*Y_SEG));
        if (o > 0) {
            p.moveTo(0, -o);
            p.lineTo(areaW, -o);
            // Only the line gives way to the tip; the label is still drawn.
            if (showTarget)
                canvas.drawPath(p, mBoxPaint);
            
            String st;
            
            switch (type) {
                case SleepFuncType.TYPE_TOTAL:
                case SleepFuncType.TYPE_PRE_SLEEP:
                    // Targets print as whole numbers, so 8.0 shows as 8 and 92.0 as 92%.
                    st = String.format("%.0f", target);
                    break;
                default:
                    st = String.format("%.0f%%", target); 
                    break;
            }

            // Right-aligned one left gap left of the plot, inside the Y label column, and lowered
            // by half the label height so it sits centred on the line.
            canvas.drawText(st, 0 - mXLGap, -o + mYLabelSize.height()/2, mYLabelPaint);
        }
               
    }
    

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Minus one keeps the last row and column inside the view's pixels.
        int w = getWidth() - 1;
        int h = getHeight() - 1;
             
        // Balances the translate that onDrawHelper leaves on the canvas.
        canvas.save();
        // Each type picks its own series, target and scale; the pre-sleep type plots the wake
        // array against a target of 8, and every type other than efficiency and pre-sleep plots
        // total. Without data only the bands, labels and target appear.
        if (mFuncType == SleepFuncType.TYPE_EFFICIENCY) {
            onDrawHelper(canvas, w, h,
                    92.0,
                   (mData != null) ? mData.date : null,
                   (mData != null) ? mData.efficiency : null, "%.0f%%", mMaxEfficiencyBaseValue, mFuncType);
        } else if (mFuncType == SleepFuncType.TYPE_PRE_SLEEP) {
            onDrawHelper(canvas, w, h,
                    8.0,
                   (mData != null) ? mData.date : null,
                   (mData != null) ? mData.wake : null, "%.2f", mMaxWakeBaseValue, mFuncType);
        } else {
            onDrawHelper(canvas, w, h,
                    8.0, 
                   (mData != null) ? mData.date : null,
                   (mData != null) ? mData.total : null, "%.2f", mMaxTotalBaseValue, mFuncType);
        }
       canvas.restore();
    }
    
    /**
     * Computes the scale unit for each of the three series and widens the Y label column to fit
     * each top-of-scale label. Each array must hold at least one value, since the scan starts from
     * index 0.
     */
    private void initializeUiElements(final double[] totalValue, final double[] effValue, final double[] wakeValue) {
        double maxValue = totalValue[0];
        for (int i = 0; i < totalValue.length; i++) {
            if (maxValue < totalValue[i]) {
                maxValue = totalValue[i];
            }
        }
        
        // An all-zero week falls back to the setup default, and the floor passes at least 8.0 to
        // findBestBaseValue.
        if (maxValue == 0) maxValue = mDefaultTotal;
        
        mMaxTotalBaseValue = SportsDayChartView.findBestBaseValue(Math.max(maxValue, 8.0));
        
        Rect bound = new Rect();
        String label = String.format("%.2f", mMaxTotalBaseValue*Y_SEG);
        mYLabelPaint.getTextBounds(label, 0, label.length(), bound);
        
        // Compared against the fixed default rather than the current width, so a total label
        // narrower than the default leaves mYLabelSize at whatever an earlier call set.
        if (bound.width() > mYDefaultLabelSize.width()) {
            mYLabelSize = bound;
        }
        
        double maxEffValue = effValue[0];
        for (int i = 0; i < effValue.length; i++) {
            if (maxEffValue < effValue[i]) {
                maxEffValue = effValue[i];
            }
        }
        
        if (maxEffValue == 0) maxEffValue = mDefaultEfficiency;
        
        // Efficiency is floored at 98 here, and wake is floored at 1 below, before a base is
        // chosen, the same way as total.
        mMaxEfficiencyBaseValue = SportsDayChartView.findBestBaseValue(Math.max(maxEffValue, 98.0));
        
        bound = new Rect();
        label = String.format("%.0f%%", mMaxEfficiencyBaseValue * Y_SEG);
        mYLabelPaint.getTextBounds(label, 0, label.length(), bound);
        
        // From here on a label must beat the width chosen so far, so the efficiency and wake
        // labels can only widen the column further.
        if (bound.width() > mYLabelSize.width()) {
            mYLabelSize = bound;
        }        
        
        double maxWakeValue = wakeValue[0];
        for (int i = 0; i < wakeValue.length; i++) {
            if (maxWakeValue < wakeValue[i]) {
                maxWakeValue = wakeValue[i];
            }
        }
        
        if (maxWakeValue == 0) maxWakeValue = mDefaultWake;
        
        mMaxWakeBaseValue = SportsDayChartView.findBestBaseValue(Math.max(maxWakeValue, 1.0));
        
        bound = new Rect();
        label = String.format("%.2f", mMaxWakeBaseValue * Y_SEG);
        mYLabelPaint.getTextBounds(label, 0, label.length(), bound);
        
        if (bound.width() > mYLabelSize.width()) {
            mYLabelSize = bound;
        }        
    }
    
    /**
     * Runs on the UI thread through updateView; data.date must hold at least seven entries, one
     * per label.
     */
    private void updateViewOnUi(HealthSleepData data, int dayIndex, int dateType, int funcType) {
        mData = data;
        mDayIndex = dayIndex;
        mDateType = dateType;
        mFuncType = funcType;
        
        Calendar c = GregorianCalendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        
        for (int i = 0; i < mWeekLabels.length; i++) {
            // Labels follow the data's own dates, one MM-dd label per point.
            c.setTimeInMillis(data.date[i]);
            mWeekLabels[i] = sdf.format(c.getTime());
        }
        
        initializeUiElements(data.total, data.efficiency, data.wake);
        
        // A new label width changes the plot geometry, so layout must run onMeasure again before
        // the redraw.
        requestLayout();
        invalidate();
    }
    
    /**
     * Stores the fallback values and, only while no data has arrived, shows placeholder labels and
     * scales; once data is present it only records defaults for the next update.
     */
    public void setup(Calendar timeNow, int dayIndex, double defaultTotal, double defaultEfficiency, double defaultWake) {
        
        mTimeNow = timeNow;
        mDayIndex = dayIndex;
        mDefaultTotal = defaultTotal;
        mDefaultEfficiency = defaultEfficiency;
        mDefaultWake = defaultWake;
        
        
        if (mData == null) {
            Calendar c = GregorianCalendar.getInstance();
            c.setTimeInMillis(mTimeNow.getTimeInMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
            
            // Filled from the last slot backward, so slot 6 is timeNow's day and slot 0 is six
            // days earlier.
            for (int i = mWeekLabels.length - 1; i >= 0; i--) {
                mWeekLabels[i] = sdf.format(c.getTime());
                c.add(Calendar.DAY_OF_YEAR, -1);
            }
            
            // One-value arrays let initializeUiElements size the scales and the label column from
            // the defaults alone.
            double  [] tv = new double[] { defaultTotal };
            double [] ev = new double[] { defaultEfficiency };
            double [] wv = new double[] { defaultWake };
            
            initializeUiElements(tv, ev, wv);
            
            requestLayout();
            invalidate();
        }
    }

    
    /**
     * Null data is ignored; other calls are posted to the view's message queue, so callers on any
     * thread have the update applied later on the UI thread, even when they are already on it.
     */
    public void updateView (final HealthSleepData data, final int dayIndex, final int dateType, final int funcType) {
        
        if (data != null) {
            post(new Runnable() {

                @Override
                public void run() {
                    updateViewOnUi(data, dayIndex, dateType, funcType);
                }
                
            });
            
        }
    }
}
