/*
 * Draws a 30-day line chart of steps, calories or distance, with striped day columns, a date label
 * every fifth day, a dashed target line and a touch tooltip. setup stores the targets and, before
 * any data arrives, builds date labels ending today and a scale from the targets alone. updateView
 * posts new data to the UI thread, where the labels, the y scale and the widest y label are
 * recomputed before a new layout and redraw. onMeasure turns the free width into 30 equal day
 * segments, and onDraw picks the series from mFuncType and hands it to onDrawHelper. onTouchEvent
 * stores the touch x that decides which day the tooltip shows.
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

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ui.bean.HealthSportsData;
import com.obdarel.wearable.boomband.ui.bean.SportsFuncType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SportsMonthChartView extends View {
	private final static String TAG = "SportsDayChartView";
	/**
	 * Static, so every instance shares it; the constructor writes it, and DP and SP return 0
	 * before any instance exists.
	 */
	private static float DENSITY = 0;
	private static float SCALED_DENSITY = 0;

	/**
	 * The int cast truncates, e.g. density 2.75 makes DP(4) = 11.
	 */
	private static int DP(float p) {
		return (int) (DENSITY * p);
	}

	private static int SP(float p) {
		return (int) (SCALED_DENSITY * p);
	}

	private Paint mPaint;
	private Paint mXLabelPaint;
	private Paint mYLabelPaint;
	private Paint mXHelpPaint;
	private Paint mYHelpPaint;
	private Paint mYDatePaint;
	private Paint mBoxPaint;
	private Paint mTipPaint;
	private DashPathEffect mHelpEffect;
	private int mXo;
	private int mYo;
	private int mXLGap;
	private int mXRGap;
	private int mXYGap;
	private double mDefaultSteps;
	/**
	 * Value of one of the Y_SEG vertical units, so the plot top stands for 11 times this value;
	 * the calorie and distance fields work the same way.
	 */
	private double mMaxStepBaseValue;
	private double mDefaultCalories;
	private double mMaxCalorieBaseValue;
	private double mDefaultDistance;
	private double mMaxDistanceBaseValue;
	private int mXLabelSize;
	/**
	 * Bounds of the widest y label so far; its width sets the left margin and so the plot origin.
	 */
	private Rect mYLabelSize;
	private Rect mYDefaultLabelSize;
	private Calendar mTimeNow;
	private int mFuncType;
	/**
	 * Raw touch x in view coordinates, turned into a day index in onDrawHelper.
	 */
	private int mXTip;
	private boolean mShowTip;
	private HealthSportsData mData;
	private int mDayIndex;
	private int mDateType;
	private int mActivePointerId;

	/**
	 * Each chart's own, overwritten by setup and updateViewOnUi. Each entry labels
	 * every fifth tick, so ticks 0, 5, ..., 30 use entries 0 to 6.
	 */
	private final String[] mMonthLabels = { "01-01", "01-02", "01-03",
			"01-04", "01-05", "01-06", "01-07" };

	/**
	 * With findBestBaseValue the top is 1.21 times the largest value, e.g. max 10000 gives base
	 * 1100 and top 12100, so the peak fills about 83% of the height.
	 */
	private static final int Y_SEG = 11;
	private static final int X_SEG = 30; // 30 days to 1 month
	private static final int Y_LABEL_SIZE = 14; // dp
	private static final String DEFAULT_Y_LABEL = "100000";
	private static final int X_LABEL_SIZE = 14; // dp
	private static final int D_LABEL_SIZE = 14; // dp
	private static final int X_L_GAP = 4; // dp
	private static final int X_R_GAP = 4; // dp
	private static final int X_Y_GAP = 4; // dp
	private static final int X_DOT = 2; // dp
	private static final int TIP_P = 4; // dp
	private static final int TIP_M = 2; // dp
	private static final int TIP_R = 2; // dp
	private static final int TIP_L = 2; // dp
	/**
	 * Pixel width of one day, set in onMeasure and 0 until then; onDrawHelper checks it before
	 * dividing.
	 */
	private int mXSeg;

	public SportsMonthChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		DENSITY = getResources().getDisplayMetrics().density;
		SCALED_DENSITY = getResources().getDisplayMetrics().scaledDensity;

		this.mPaint = new Paint();
		this.mPaint.setStyle(Paint.Style.FILL);
		this.mPaint.setStrokeWidth(DP(1));
		this.mPaint.setColor(Color.BLACK);
		this.mPaint.setAntiAlias(true);
		this.mPaint.setTextSize(SP(Y_LABEL_SIZE));
		Typeface tf = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

		this.mXLabelPaint = new Paint();
		this.mXLabelPaint.setColor(Color.BLACK);
		this.mXLabelPaint.setAntiAlias(true);
		this.mXLabelPaint.setTextSize(SP(X_LABEL_SIZE));
		this.mXLabelPaint.setTextAlign(Paint.Align.CENTER);
		this.mXLabelPaint.setTypeface(tf);

		this.mYLabelPaint = new Paint();
		this.mYLabelPaint.setColor(Color.BLACK);
		this.mYLabelPaint.setAntiAlias(true);
		this.mYLabelPaint.setTextSize(SP(Y_LABEL_SIZE));
		this.mYLabelPaint.setTextAlign(Paint.Align.RIGHT);
		this.mYLabelPaint.setTypeface(tf);

		this.mXHelpPaint = new Paint();
		this.mXHelpPaint.setStyle(Paint.Style.FILL);
		this.mXHelpPaint.setARGB(255, 236, 236, 238);
		this.mXHelpPaint.setAntiAlias(true);

		this.mYHelpPaint = new Paint();
		this.mYHelpPaint.setStyle(Paint.Style.FILL);
		this.mYHelpPaint.setARGB(255, 229, 229, 231);
		this.mYHelpPaint.setAntiAlias(true);

		this.mYDatePaint = new Paint();
		this.mYDatePaint.setStyle(Paint.Style.STROKE);
		this.mYDatePaint.setColor(Color.BLACK);
		this.mYDatePaint.setAntiAlias(true);
		this.mYDatePaint.setTextSize(SP(D_LABEL_SIZE));
		this.mYDatePaint.setTextAlign(Paint.Align.LEFT);
		this.mYDatePaint.setTypeface(tf);

		this.mTipPaint = new Paint();
		this.mTipPaint.setStyle(Paint.Style.STROKE);
		this.mTipPaint.setColor(Color.rgb(234, 103, 0));
		this.mTipPaint.setAntiAlias(true);
		this.mTipPaint.setTextSize(SP(D_LABEL_SIZE));
		this.mTipPaint.setTextAlign(Paint.Align.CENTER);
		this.mTipPaint.setTypeface(tf);

		this.mBoxPaint = new Paint();
		this.mBoxPaint.setStyle(Paint.Style.STROKE);
		this.mBoxPaint.setStrokeWidth(DP(1));
		this.mBoxPaint.setColor(Color.rgb(234, 103, 0));
		this.mBoxPaint.setAntiAlias(true);

		// Dash lengths are raw pixels, 5 on and 3 off, not scaled by density.
		this.mHelpEffect = new DashPathEffect(new float[] { 5, 3 }, 0);
		this.mBoxPaint.setPathEffect(mHelpEffect);

		this.mXLGap = DP(X_L_GAP);
		this.mXRGap = DP(X_R_GAP);
		this.mXYGap = DP(X_Y_GAP);

		// Each side gap grows to at least half the widest default label, so labels centred on the
		// first and last ticks are not cut off.
		for (int i = 0; i < mMonthLabels.length; i++) {
			Rect bound = new Rect();
			String str = mMonthLabels[i];
			mXLabelPaint.getTextBounds(str, 0, str.length(), bound);
			mXLGap = (int) Math.ceil(Math.max(mXLGap, bound.width() / 2));
			mXRGap = (int) Math.ceil(Math.max(mXRGap, bound.width() / 2));
		}

		// Ascent is negative, so descent minus ascent gives the positive height of one label line.
		Paint.FontMetricsInt fm = this.mXLabelPaint.getFontMetricsInt();
		mXLabelSize = fm.descent - fm.ascent;

		mYDefaultLabelSize = new Rect();
		mYLabelPaint.getTextBounds(DEFAULT_Y_LABEL, 0,
				DEFAULT_Y_LABEL.length(), mYDefaultLabelSize);

		// A copy, so later widening never changes the default bounds that initializeUiElements
		// compares against.
		mYLabelSize = new Rect(mYDefaultLabelSize);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecSize = MeasureSpec
				.getSize(widthMeasureSpec);
		if (widthSpecSize > 0) {
			// The remainder of the division and DP(X_R_GAP) go to the left gap, e.g. width 1080,
			// mXRGap 40, DP 11 and label 120 give maxLeft 909, mXSeg 30 and mXLGap 1080-40-900-120
			// = 20.
			int maxLeft = widthSpecSize - mXRGap - DP(X_R_GAP)
					- mYLabelSize.width();
			mXSeg = maxLeft / X_SEG;
			mXLGap = widthSpecSize - mXRGap - mXSeg * X_SEG
					- mYLabelSize.width();
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		// No break: a down event records the pointer and falls through, so the tooltip shows at
		// once.
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = event.getPointerId(0);
		case MotionEvent.ACTION_MOVE: {
			// findPointerIndex gives -1 when the tracked pointer is gone, and then the tooltip
			// stays where it was.
			int pointerIndex = event.findPointerIndex(mActivePointerId);
			if (pointerIndex >= 0) {
				mXTip = (int) event.getX(pointerIndex);
				mShowTip = true;
				invalidate();
			}
		}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mShowTip = false;
			invalidate();
			break;
		}
		// Consuming every event keeps the move and up events coming to this view.
		return true;
	}

	private void onDrawHelper(Canvas canvas, int maxX, int maxY,
			double defaultY, long[] date, double[] data, String format,
			double baseValue, int unitId) {

		// Plot height above the x labels; plot y runs upward as negative values after the
		// translate.
		int yLen = maxY - mXLabelSize - mXYGap;

		mXo = mYLabelSize.width() + mXLGap;
		mYo = maxY - mXLabelSize - mXYGap;

		// Moves the origin to the bottom-left corner of the plot; onDraw's save and restore undo
		// this.
		canvas.translate(mXo, mYo);

		int i = 0;
		int endPos = mXSeg * X_SEG;
		// Runs X_SEG + 1 times, for i from 0 to 30. It draws 30 alternating stripes and a label at
		// every fifth tick, also when a too narrow view leaves the segments no width.
		while (mXSeg * i <= endPos && i <= X_SEG) {

			int xPos = i * mXSeg;
			// At i = 30 xPos equals endPos, so the last tick gets a label but no stripe.
			if (i % 2 == 0 && xPos < endPos) {
				canvas.drawRect(xPos, -yLen, xPos + mXSeg, 0, mXHelpPaint);
			} else if (xPos < endPos) {
				canvas.drawRect(xPos, -yLen, xPos + mXSeg, 0, mYHelpPaint);
			}

			if (i % 5 == 0) {
				canvas.drawText(mMonthLabels[i / 5], mXSeg * i, mXYGap
						+ mXLabelSize, mXLabelPaint);
			}
			i++;
		}

		if (data != null) {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			// Clips the line to the plot, so values above the top, below zero or past day 30 are
			// cut off; the loop can reach i = 31, one segment past endPos.
			canvas.clipRect(0, -yLen, endPos, 0);
			Paint p = new Paint(mPaint);
			p.setARGB(255, 24, 161, 149);
			// Height in pixels, e.g. yLen 600, value 5500 and base 1100 give 600*5500/12100 = 272.
			int lastTall = -(int) (yLen * data[0] / (Y_SEG * baseValue));
			i = 1;
			while (mXSeg * i <= endPos + mXSeg && i < data.length) {
				int xPos = i * mXSeg;
				int tall = (int) (yLen * data[i] / (Y_SEG * baseValue));
				if (xPos >= 0) {
					canvas.drawLine(mXSeg * (i - 1), lastTall, mXSeg * i,
							-tall, p);
				}
				lastTall = -tall;
				i++;
			}
			canvas.restore();

			p.setStyle(Paint.Style.FILL);
			// A white dot of radius DP(X_DOT) over a coloured one twice as wide draws each point
			// as a ring; the dots are drawn after restore, so they are not clipped.
			Paint ph = new Paint(p);
			ph.setARGB(255, 255, 255, 255);
			ph.setStyle(Paint.Style.FILL);
			i = 0;
			while (mXSeg * i <= endPos && i < data.length) {
				if (i * mXSeg >= 0) {
					int tall = (int) (yLen * data[i] / (Y_SEG * baseValue));
					canvas.drawCircle(mXSeg * i, -tall, DP(X_DOT) * 2, p);
					canvas.drawCircle(mXSeg * i, -tall, DP(X_DOT), ph);
				}
				i++;
			}

		}

		boolean showTarget = true;

		if (mShowTip && date != null && data != null && mXSeg > 0) {
			// Adding half a segment rounds to the nearest day, e.g. mXSeg 30 and origin 140: a
			// touch at 200 gives 75/30 = 2; integer division truncates toward zero, so touches up
			// to one segment left of the origin still give day 0.
			int xPos = mXTip - mXLGap - mYLabelSize.width() + mXSeg / 2;
			int index = xPos / mXSeg;
			if (index >= 0 && index < date.length && index < data.length) {

				showTarget = false;

				Date time = new Date(date[index]);
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String tip1 = df.format(time);
				Rect bound1 = new Rect();
				mTipPaint.getTextBounds(tip1, 0, tip1.length(), bound1);
				String unit = getResources().getString(unitId);
				String tip2 = String.format(format + " " + unit, data[index]);
				Rect bound2 = new Rect();
				mTipPaint.getTextBounds(tip2, 0, tip2.length(), bound2);

				int pointX = index * mXSeg;
				int tipy = -yLen;
				// The box is centred on the point, as wide as the longer text plus padding on both
				// sides, and starts TIP_L below the plot top.
				int tipX = pointX - Math.max(bound1.width(), bound2.width()) / 2
						- DP(TIP_P);
				int tipY = tipy + DP(TIP_L);
				int tipR = tipX + DP(TIP_P) + Math.max(bound1.width(), bound2.width()) + DP(TIP_P);
				int tipB = tipY + DP(TIP_P) + bound1.height() + DP(TIP_M) + bound2.height() + DP(TIP_P);

				int shiftX = 0;
				// Keeps the box TIP_M inside the plot; the right check runs last, so it wins when
				// the box is wider than the plot.
				if (tipX - DP(TIP_M) < 0) {
					shiftX = 0 - (tipX - DP(TIP_M)); // push right
				}
				if (tipR + DP(TIP_M) > endPos) {
					shiftX = endPos - (tipR + DP(TIP_M));
				}

				canvas.drawRoundRect(new RectF(tipX + shiftX, tipY, tipR
						+ shiftX, tipB), DP(TIP_R), DP(TIP_R), mBoxPaint);
				// Date baseline sits one padding plus the date height below the box top; the value
				// baseline sits one padding above the box bottom.
				canvas.drawText(tip1, pointX + shiftX, tipY + DP(TIP_P)
						+ bound1.height(), mTipPaint);
				canvas.drawText(tip2, pointX + shiftX, tipB - DP(TIP_P), mTipPaint);

				int tall = (int) (yLen * data[index] / (Y_SEG * baseValue));
				// Larger y is lower, so a leader line is drawn only when the point lies below the
				// box.
				if (-tall > tipB) {
					Path p = new Path();
					if (shiftX != 0) {
						// With a shifted box, the line bends back to the point within the first
						// fifth of the gap, e.g. tipB -500 and point at -200 bend at -440.
						int errorY = (-tall - tipB) / 5;
						p.moveTo(pointX + shiftX, tipB);
						p.lineTo(pointX, tipB + errorY);
						p.lineTo(pointX, -tall);
					} else {
						p.moveTo(pointX, tipB);
						p.lineTo(pointX, -tall);
					}
					canvas.drawPath(p, mBoxPaint);
				}
			}
		}

		// If the target and the base are both 0, 0/0 is NaN, which casts to 0, so no line or label
		// is drawn.
		int tall = (int) (yLen * defaultY / (Y_SEG * baseValue));
		if (tall > 0) {
			Path p = new Path();
			p.moveTo(0, -tall);
			p.lineTo(endPos, -tall);
			// While the tooltip shows, the dashed target line is hidden but its label stays.
			if (showTarget) {
				canvas.drawPath(p, mBoxPaint);
			}
			String str = String.format(format, defaultY);
			// Right-aligned so the text ends mXLGap left of the origin, raised by half the label
			// height to centre it on the line.
			canvas.drawText(str, 0 - mXLGap, -tall + mYLabelSize.height() / 2,
					mYLabelPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int maxX = getWidth() - 1;
		int maxY = getHeight() - 1;

		// Saves the matrix so the translate in onDrawHelper does not carry over to the next draw.
		canvas.save();
		if (mFuncType == SportsFuncType.TYPE_CALORIES) {
			onDrawHelper(canvas, maxX, maxY, mDefaultCalories,
					mData != null ? mData.date : null,
					mData != null ? mData.calories : null, "%.1f",
					mMaxCalorieBaseValue, R.string.calories);
		} else if (mFuncType == SportsFuncType.TYPE_DISTANCE) {
			onDrawHelper(canvas, maxX, maxY, mDefaultDistance,
					mData != null ? mData.date : null,
					mData != null ? mData.distance : null, "%.1f",
					mMaxDistanceBaseValue, R.string.length_units);
		} else {
			onDrawHelper(canvas, maxX, maxY, mDefaultSteps,
					mData != null ? mData.date : null,
					mData != null ? mData.steps : null, "%.0f",
					mMaxStepBaseValue, R.string.steps);
		}
		canvas.restore();
	}

	/**
	 * Adds 10% headroom and splits it into ten, e.g. 10000 gives 1100.
	 */
	public static double findBestBaseValue(double current) {
		double total = current * 1.1;
		return total / 10.0;
	}

	private void initializeUiElements(double[] steps, double[] calories,
			double[] distances) {

		// Starts from element 0, so each array needs at least one entry; an all-zero series falls
		// back to the target.
		double maxSteps = steps[0];
		for (int i = 0; i < steps.length; i++) {
			if (maxSteps < steps[i]) {
				maxSteps = steps[i];
			}
		}
		if (maxSteps == 0) {
			maxSteps = mDefaultSteps;
		}
		// Scaling by the larger of data peak and target keeps the target line inside the plot.
		mMaxStepBaseValue = findBestBaseValue(Math.max(maxSteps, mDefaultSteps));
		Rect stepSize = new Rect();
		String stepMax = String.format("%.0f", mMaxStepBaseValue * Y_SEG);
		mYLabelPaint.getTextBounds(stepMax, 0, stepMax.length(), stepSize);
		// Steps are compared with the default width, while calories and distance are compared with
		// the current width, so mYLabelSize ends as the widest of these.
		if (stepSize.width() > mYDefaultLabelSize.width()) {
			mYLabelSize = stepSize;
		}

		double maxCalories = calories[0];
		for (int i = 0; i < calories.length; i++) {
			if (maxCalories < calories[i]) {
				maxCalories = calories[i];
			}
		}
		if (maxCalories == 0) {
			maxCalories = mDefaultCalories;
		}
		mMaxCalorieBaseValue = findBestBaseValue(Math.max(maxCalories,
				mDefaultCalories));
		Rect calorieSize = new Rect();
		String calorieMax = String
				.format("%.1f", mMaxCalorieBaseValue * Y_SEG);
		mYLabelPaint.getTextBounds(calorieMax, 0, calorieMax.length(),
				calorieSize);
		if (calorieSize.width() > mYLabelSize.width()) {
			mYLabelSize = calorieSize;
		}

		double maxDistance = distances[0];
		for (int i = 0; i < distances.length; i++) {
			if (maxDistance < distances[i]) {
				maxDistance = distances[i];
			}
		}
		if (maxDistance == 0) {
			maxDistance = mDefaultDistance;
		}
		mMaxDistanceBaseValue = findBestBaseValue(Math.max(maxDistance,
				mDefaultDistance));
		Rect distanceSize = new Rect();
		String distanceMax = String.format("%.1f", mMaxDistanceBaseValue
				* Y_SEG);
		mYLabelPaint.getTextBounds(distanceMax, 0, distanceMax.length(),
				distanceSize);
		if (distanceSize.width() > mYLabelSize.width()) {
			mYLabelSize = distanceSize;
		}

	}

	private void updateViewOnUi(HealthSportsData data, int day, int dateType,
			int func) {

		this.mData = data;
		this.mDayIndex = day;
		this.mDateType = dateType;
		this.mFuncType = func;

		Calendar time = GregorianCalendar.getInstance();
		SimpleDateFormat sd = new SimpleDateFormat("MM-dd");
		for (int i = 0; i < mMonthLabels.length; i++) {
			// Entry i labels day i*5, so data.date needs at least 31 entries.
			time.setTimeInMillis(data.date[i*5]);
			mMonthLabels[i] = sd.format(time.getTime());
		}

		initializeUiElements(data.steps, data.calories, data.distance);
		// A new layout is needed because a wider y label shrinks mXSeg in onMeasure.
		requestLayout();
		invalidate();
	}

	public void setup(Calendar today, int dayIndex, double minStep,
			double minCalorie, double minDistance) {

		this.mTimeNow = today;
		this.mDayIndex = dayIndex;
		this.mDefaultSteps = minStep;
		this.mDefaultCalories = minCalorie;
		this.mDefaultDistance = minDistance;

		// Once data is present, only the targets and day index change here; the scale is not
		// recomputed until the next updateView.
		if (this.mData == null) {

			Calendar time = GregorianCalendar.getInstance();
			time.setTimeInMillis(mTimeNow.getTimeInMillis());
			SimpleDateFormat sd = new SimpleDateFormat("MM-dd");
			// Labels step back five days from today, so entry 6 is today and entry 0 is 30 days
			// earlier.
			for (int i = mMonthLabels.length - 1; i >= 0; i--) {
				mMonthLabels[i] = sd.format(time.getTime());
				time.add(Calendar.DAY_OF_YEAR, -5);
			}

			initializeUiElements(new double[] { mDefaultSteps },
					new double[] { mDefaultCalories },
					new double[] { mDefaultDistance });

			requestLayout();
			invalidate();
		}

	}

	public void updateView(final HealthSportsData data, final int day,
			final int dateType, final int func) {
		// Null data is ignored; posting runs the update on the UI thread, so callers may be on any
		// thread.
		if (data != null) {
			post(new Runnable() {
				public void run() {
					updateViewOnUi(data, day, dateType, func);
				}
			});
		}
	}
}
