/*
 * Draws a month of daily sleep values as a line chart over 30 alternating column stripes, with a
 * date label at every fifth grid point, a dashed target line and a touch tip showing one day's
 * date and value. updateView posts new data to the UI thread, where updateViewOnUi rewrites the
 * date labels and initializeUiElements picks each series' vertical step and the width of the y
 * label column. onMeasure then splits the remaining width into 30 equal columns, and onDraw picks
 * the series for the current function type and hands it to onDrawHelper. The touch handler only
 * records the finger x and redraws; onDrawHelper maps it to a day. setup supplies fallback values
 * and fills the labels backwards from a given day while no data has arrived.
 */
package com.obdarel.wearable.boomband.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obdarel.wearable.boomband.ui.bean.HealthSleepData;
import com.obdarel.wearable.boomband.ui.bean.SleepFuncType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SleepMonthChartView extends View {

	@SuppressWarnings("unused")
	private static final String TAG = "SportsDayChartView";

	/**
	 * Its width in the y label paint is the narrowest y label column the chart reserves;
	 * initializeUiElements only replaces it with a wider measured label.
	 */
	private static final String DEFAULT_Y_LABEL = "100000";
	private static final int D_LABEL_SIZE = 14;
	/**
	 * Each chart's own, rewritten by setup and updateViewOnUi. There is one label per 5
	 * segments, so 7 labels cover grid points 0 to 30.
	 */
	private final String[] mMonthLabels = { "01-01", "01-02", "01-03",
			"01-04", "01-05", "01-06", "01-07" };

	/**
	 * Every constructor sets these from its resources, and all instances share them; DP and SP
	 * multiply by them and truncate, so at density 2.75 DP(1) is 2.
	 */
	private static float DENSITY;
	private static float SCALED_DENSITY;
	private static final int X_LABEL_SIZE = 14;
	private static final int Y_LABEL_SIZE = 14;
	private static final int X_L_GAP = 4;
	private static final int X_R_GAP = 4;
	private static final int X_Y_GAP = 4;
	/**
	 * 30 columns give 31 grid points, 0 to 30, one per daily sample.
	 */
	private static final int X_SEG = 30;
	/**
	 * The plot height spans 11 steps of the series base value, so the top of the plot stands for
	 * base value times 11.
	 */
	private static final int Y_SEG = 11;
	/**
	 * Radius in dp of the white inner dot; the coloured dot under it has twice this radius.
	 */
	private static final int X_DOT = 2;

	/**
	 * Tip box sizes in dp: TIP_M is the gap below the plot top and between the two text lines,
	 * TIP_P the inner padding, and TIP_L and TIP_R keep the box off the plot edges and double as
	 * its corner radii.
	 */
	private static final int TIP_M = 2;
	private static final int TIP_P = 4;
	private static final int TIP_L = 2;
	private static final int TIP_R = 2;

	private Paint mPaint;

	private Paint mXLabelPaint;
	private Paint mYLabelPaint;

	private Paint mXHelpPaint;
	private Paint mYHelpPaint;

	private Paint mYDatePaint;

	private Paint mBoxPaint;
	private Paint mTipPaint;

	private DashPathEffect mHelpEffect;

	/**
	 * Full x label line height; it and mXYGap are taken off the view height to leave the plot
	 * height.
	 */
	private int mXLabelSize;

	/**
	 * The constructor sizes mXLGap and mXRGap to half the widest date label; onMeasure then
	 * overwrites mXLGap with whatever width the 30 whole columns leave over.
	 */
	private int mXLGap;
	private int mXRGap;
	private int mXYGap;

	private Rect mYLabelSize;

	private HealthSleepData mData;
	private int mDayIndex;
	private int mDateType;
	private int mFuncType;

	/**
	 * Value of one grid step for each series, recomputed by initializeUiElements whenever data or
	 * defaults change.
	 */
	private double mMaxTotalBaseValue;
	private double mMaxEfficiencyBaseValue;
	private double mMaxWakeBaseValue;

	private Rect mYDefaultLabelSize;

	/**
	 * Fallback values from setup, used when a series' maximum is zero and as the single sample
	 * before data arrives.
	 */
	private double mDefaultTotal;
	private double mDefaultEfficiency;
	private double mDefaultWake;

	private Calendar mTimeNow;

	/**
	 * Plot origin in view pixels, recomputed on every draw from the y label width and the left
	 * gap.
	 */
	private int mXo;
	private int mYo;
	/**
	 * Stays zero until onMeasure sees a positive width; the tip code skips drawing while it is
	 * zero to avoid dividing by it.
	 */
	private int mXSeg;
	private int mXTip;

	private boolean mShowTip;
	private int mActivePointerId;

	private static int DP(float dp) {
		return (int) (DENSITY * dp);
	}

	private static int SP(float sp) {
		return (int) (SCALED_DENSITY * sp);
	}

	public SleepMonthChartView(Context context, AttributeSet attr) {
		super(context, attr);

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
		mXLabelPaint.setTextAlign(Paint.Align.CENTER);
		mXLabelPaint.setTypeface(tf);

		mYLabelPaint = new Paint();
		mYLabelPaint.setColor(Color.BLACK);
		mYLabelPaint.setAntiAlias(true);
		mYLabelPaint.setTextSize(SP(Y_LABEL_SIZE));
		mYLabelPaint.setTextAlign(Paint.Align.RIGHT);
		mYLabelPaint.setTypeface(tf);

		mXHelpPaint = new Paint();
		mXHelpPaint.setStyle(Style.FILL);
		mXHelpPaint.setARGB(255, 236, 236, 238);
		mXHelpPaint.setAntiAlias(true);

		mYHelpPaint = new Paint();
		mYHelpPaint.setStyle(Style.FILL);
		mYHelpPaint.setARGB(255, 229, 229, 231);
		mYHelpPaint.setAntiAlias(true);

		mYDatePaint = new Paint();
		mYDatePaint.setStyle(Style.STROKE);
		mYDatePaint.setColor(Color.BLACK);
		mYDatePaint.setAntiAlias(true);
		mYDatePaint.setTextSize(SP(D_LABEL_SIZE));
		mYDatePaint.setTextAlign(Paint.Align.LEFT);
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
		mTipPaint.setTextSize(SP(D_LABEL_SIZE));
		mTipPaint.setTextAlign(Paint.Align.CENTER);
		mTipPaint.setTypeface(tf);

		mHelpEffect = new DashPathEffect(new float[] { 5, 3 }, 0);
		mBoxPaint.setPathEffect(mHelpEffect);

		mXLGap = DP(X_L_GAP);
		mXRGap = DP(X_R_GAP);

		mXYGap = DP(X_Y_GAP);

		for (int i = 0; i < mMonthLabels.length; ++i) {
			Rect bound = new Rect();
			mXLabelPaint.getTextBounds(mMonthLabels[i], 0,
					mMonthLabels[i].length(), bound);

			// Half the label width is reserved on each side because x labels are centred on the
			// first and last grid points.
			mXLGap = Math.max(mXLGap, (int) Math.ceil(bound.width() / 2));

			mXRGap = (int) Math.ceil(Math.max(mXRGap, bound.width() / 2));

		}

		FontMetricsInt fmi = mXLabelPaint.getFontMetricsInt();
		// Ascent is negative, so descent minus ascent is the full text height.
		mXLabelSize = fmi.descent - fmi.ascent;

		mYDefaultLabelSize = new Rect();

		mYLabelPaint.getTextBounds(DEFAULT_Y_LABEL, 0,
				DEFAULT_Y_LABEL.length(), mYDefaultLabelSize);

		// A separate copy, so initializeUiElements can still compare the total label against the
		// default size after mYLabelSize grows.
		mYLabelSize = new Rect(mYDefaultLabelSize);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);

		if (w > 0) {
			// Example: w 1080, right gap 40, DP(4) 12 and y label width 100 give gapW 928, so
			// mXSeg is 30 and mXLGap becomes 1080 - 40 - 900 - 100 = 40, moving the rounding
			// leftover to the left gap.
			int gapW = w - mXRGap - DP(X_DOT * 2) - mYLabelSize.width();

			mXSeg = gapW / X_SEG;

			mXLGap = w - mXRGap - mXSeg * X_SEG - mYLabelSize.width();
		}

		// Calling setMeasuredDimension is mandatory, otherwise an exception
		// will be thrown.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		// ACTION_DOWN falls through into ACTION_MOVE so the touch-down point also sets mXTip.
		case MotionEvent.ACTION_DOWN: {
			// Save the ID of this pointer (for dragging)
			mActivePointerId = event.getPointerId(0);
		}
		// Falls through so the tip is shown at the touch-down point too
		case MotionEvent.ACTION_MOVE: {
			// Find the index of the active pointer and fetch its position
			final int pointerIndex = event.findPointerIndex(mActivePointerId);

			// Drops moves whose saved pointer is no longer in the event.
			if (pointerIndex >= 0) {
				mXTip = (int) event.getX(pointerIndex);
				mShowTip = true;

				invalidate();
			}
		}

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			mShowTip = false;

			invalidate();
		}

			break;
		}

		// Returns true for every event so the view keeps receiving the rest of the gesture after
		// ACTION_DOWN.
		return true;
	}

	private void onDrawHelper(Canvas canvas, int maxX, int maxY,
			double defaultTarget, long[] date, double[] value,
			String valueFormat, double baseValue, int type) {

		int yRange = maxY - mXLabelSize - mXYGap;

		mXo = mYLabelSize.width() + mXLGap;
		mYo = maxY - mXLabelSize - mXYGap;

		// After this translate x 0 is the first grid point and y 0 is the x axis; values grow
		// toward negative y.
		canvas.translate(mXo, mYo);

		int width = mXSeg * X_SEG;

		for (int i = 0; mXSeg * i <= width && i <= X_SEG; ++i) {
			int start = mXSeg * i;

			// Only 30 stripes are drawn; at grid point 30, start equals width, so it gets just a
			// label.
			if (i % 2 == 0 && start < width) {
				canvas.drawRect(start, -yRange, start + mXSeg, 0, mXHelpPaint);
			} else if (start < width) {
				canvas.drawRect(start, -yRange, start + mXSeg, 0, mYHelpPaint);
			}

			if (i % 5 == 0) {
				// Grid points 0, 5, ..., 30 map to labels 0 to 6.
				canvas.drawText(mMonthLabels[i / 5], mXSeg * i, mXYGap
						+ mXLabelSize, mXLabelPaint);
			}
		}

		if (value != null) {

			canvas.save(Canvas.CLIP_SAVE_FLAG);
			// The line is clipped to the plot so values above the top step are cut off; the dots
			// below are drawn after restore and are not clipped.
			canvas.clipRect(0, -yRange, width, 0);

			Paint p = new Paint(mPaint);

			p.setARGB(255, 24, 161, 149);

			// One grid step is baseValue units, and the full plot height is baseValue * Y_SEG (11
			// steps). With baseValue 1 and value 8, the point sits 8/11 of yRange above the axis.
			// Negative y is upward after the translate.
			int yStart = (-(int) (yRange * value[0] / (baseValue * Y_SEG)));

			// Each pass joins the previous point to point i, so the line needs at least two
			// values.
			for (int i = 1; mXSeg * i <= mXSeg + width && i < value.length; ++i) {
				int start = mXSeg * i;

				int ySeg = (int) (yRange * value[i] / (baseValue * Y_SEG));

				if (start >= 0) {
					canvas.drawLine(mXSeg * (i - 1), yStart, mXSeg * i, -ySeg,
							p);
				}

				yStart = -ySeg;
			}

			canvas.restore();

			p.setStyle(Paint.Style.FILL);

			Paint ph = new Paint(p);

			ph.setARGB(255, 255, 255, 255);
			ph.setStyle(Paint.Style.FILL);

			for (int i = 0; mXSeg * i <= width && i < value.length; ++i) {
				int start = mXSeg * i;

				int ySeg = (int) (yRange * value[i] / (baseValue * Y_SEG));

				if (start >= 0) {
					canvas.drawCircle(mXSeg * i, -ySeg, DP(X_DOT) * 2, p);
					canvas.drawCircle(mXSeg * i, -ySeg, DP(X_DOT), ph);
				}
			}

		}

		boolean showTarget = true;

		if (mShowTip && date != null && value != null && mXSeg > 0) {
			// Converts the touch x into plot coordinates and rounds to the nearest grid point:
			// with origin 140 and mXSeg 30, a touch at 184 gives (44 + 15) / 30 = 1, and a touch
			// at 200 gives 2.
			int index = mXTip - mXLGap - mYLabelSize.width() + mXSeg / 2;

			index = index / mXSeg;

			// The day must have both a date and a value; otherwise no tip is drawn and the target
			// line stays visible.
			if (index >= 0 && index < date.length) {
				if (index < value.length) {
					showTarget = false;

					Date dateTime = new Date(date[index]);
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

					String key = df.format(dateTime);

					Rect bondKey = new Rect();
					mTipPaint.getTextBounds(key, 0, key.length(), bondKey);

					int hour;
					int minute;

					String content = "";

					switch (type) {
					// total sleep and wake values are shown as hours:minutes
					case SleepFuncType.TYPE_TOTAL:
					case SleepFuncType.TYPE_PRE_SLEEP:

						// The fractional part is turned into minutes. For example, 7.5 shows as
						// "7:30".
						// Back to whole seconds first, so that 7.3 (7:18:00) is not cut to 7:17.
						long seconds = Math.round(value[index] * 3600);
						hour = (int) (seconds / 3600);
						minute = (int) (seconds % 3600 / 60);

						content = String.format("%d:%02d", hour, minute);

						break;

					default:
						// Percent values are truncated, so 91.8 shows as 91%.
						content = String.format("%d%%", (int) value[index]);

						break;
					}

					Rect bondContent = new Rect();
					mTipPaint.getTextBounds(content, 0, content.length(),
							bondContent);

					int x = index * mXSeg;

					// The box is centred on the grid point and is as wide as the wider of its two
					// text lines plus padding on both sides.
					int left = x
							- Math.max(bondKey.width(), bondContent.width())
							/ 2 - DP(TIP_P);

					int top = -yRange + DP(TIP_M);

					int right = left
							+ Math.max(bondKey.width(), bondContent.width())
							+ DP(TIP_P) + DP(TIP_P);

					int bottom = top + DP(TIP_P) + bondKey.height() + DP(TIP_M)
							+ bondContent.height() + DP(TIP_P);

					// Horizontal shift keeping the box inside the plot. At scale 1 with 80 pixel
					// text at x 0, left is -44, so point becomes 46 and the box spans 2 to 90; the
					// right edge check runs last and wins.
					int point = 0;

					if (left - DP(TIP_L) < 0) {
						point = 0 - (left - DP(TIP_L));
					}

					if (right + DP(TIP_R) > width) {
						point = width - (right + DP(TIP_R));
					}

					canvas.drawRoundRect(new RectF(left + point, top, right
							+ point, bottom), DP(TIP_L), DP(TIP_R), mBoxPaint);
					// Both lines are centred on the shifted x; the date baseline sits one padding
					// plus its own height below the box top.
					canvas.drawText(key, x + point, top + DP(TIP_P)
							+ bondKey.height(), mTipPaint);

					canvas.drawText(content, x + point, bottom - DP(TIP_P),
							mTipPaint);

					int ySeg = (int) (yRange * value[index] / (baseValue * Y_SEG));

					// A leader line is drawn only when the point lies below the box; a shifted box
					// gets a bent line that reaches the point's column a fifth of the way down.
					if (-ySeg > bottom) {
						Path p = new Path();

						if (point != 0) {
							int into = (-ySeg - bottom) / 5;

							p.moveTo(x + point, bottom);
							p.lineTo(x, bottom + into);
							p.lineTo(x, -ySeg);
						} else {
							p.moveTo(x, bottom);
							p.lineTo(x, -ySeg);
						}

						canvas.drawPath(p, mBoxPaint);
					}
				}
			}
		}

		// The target uses the same scale as the data, so 8 hours with base value 1 sits 8/11 of
		// the plot height up.
		int ySeg = (int) (yRange * defaultTarget / (baseValue * Y_SEG));

		if (ySeg > 0) {
			Path p = new Path();

			p.moveTo(0, -ySeg);
			p.lineTo(width, -ySeg);

			// The target line is hidden while a tip is shown, but its label is still drawn.
			if (showTarget) {
				canvas.drawPath(p, mBoxPaint);
			}

			String label = "";

			switch (type) {
			case SleepFuncType.TYPE_TOTAL:
			case SleepFuncType.TYPE_PRE_SLEEP:

				label = String.format("%.0f", defaultTarget);

				break;

			default:
				label = String.format("%.0f%%", defaultTarget);

				break;
			}

			// Right-aligned at the left gap's edge, so the label ends where the y label column
			// ends and is vertically centred on the line.
			canvas.drawText(label, 0 - mXLGap, -ySeg + mYLabelSize.height() / 2,
					mYLabelPaint);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// One pixel less, so drawing up to these values stays inside the view.
		final int width = getWidth() - 1;
		final int height = getHeight() - 1;

		canvas.save();

		// function type 1 is sleep efficiency, 2 is wake, anything else is total sleep
		if (mFuncType == SleepFuncType.TYPE_EFFICIENCY) {
			// The target is 92 percent for efficiency and 8 for the wake and total series.
			onDrawHelper(canvas, width, height, 92.0,
					mData != null ? mData.date : null, mData != null ? mData.efficiency : null, "%.0f%%", mMaxEfficiencyBaseValue, mFuncType);
		} else if (mFuncType == SleepFuncType.TYPE_PRE_SLEEP) {
			onDrawHelper(canvas, width, height,
					8.0, mData != null ? mData.date : null,
					mData != null ? mData.wake : null, "%.2f", mMaxWakeBaseValue, mFuncType);
		} else {
			onDrawHelper(canvas, width, height,
					8.0, mData != null ? mData.date : null,
					mData != null ? mData.total : null, "%.2f", mMaxTotalBaseValue, mFuncType);
		}

		canvas.restore();

	}

	private void initializeUiElements(
			double[] total, double[] efficiency, double[] wake) {
		// Reading index 0 needs each array to have at least one entry.
		double maxTotalValue = total[0];

		for (int i = 0; i < total.length; ++i) {
			if (maxTotalValue < total[i]) {
				maxTotalValue = total[i];
			}
		}

		// An all-zero series falls back to the setup default.
		if (maxTotalValue == 0) {
			maxTotalValue = mDefaultTotal;
		}

		// The floors 8, 98 and 1 keep a mostly empty month from shrinking the scale below the
		// target range; the result of findBestBaseValue becomes the step.
		mMaxTotalBaseValue = SportsDayChartView.findBestBaseValue(Math.max(maxTotalValue, 8.0));

		Rect bound = new Rect();

		// The top label (step times 11) is measured so the y label column can fit it.
		String label = String.format("%.2f", mMaxTotalBaseValue * Y_SEG);

		mYLabelPaint.getTextBounds(label, 0, label.length(), bound);

		if (bound.width() > mYDefaultLabelSize.width()) {
			mYLabelSize = bound;
		}

		double maxEfficiencyValue = efficiency[0];

		for (int i = 0; i < efficiency.length; ++i) {
			if (maxEfficiencyValue < efficiency[i]) {
				maxEfficiencyValue = efficiency[i];
			}
		}

		if (maxEfficiencyValue == 0) {
			maxEfficiencyValue = mDefaultEfficiency;
		}

		mMaxEfficiencyBaseValue = SportsDayChartView.findBestBaseValue(Math
				.max(maxEfficiencyValue, 98.0));

		Rect bound1 = new Rect();

		label = String.format("%.0f%%", mMaxEfficiencyBaseValue * Y_SEG);

		mYLabelPaint.getTextBounds(label, 0, label.length(), bound1);

		// Efficiency and wake labels only replace mYLabelSize when wider than the current one, so
		// the widest of the three sizes the column.
		if (bound1.width() > mYLabelSize.width()) {
			mYLabelSize = bound1;
		}

		double maxWakeValue = wake[0];

		for (int i = 0; i < wake.length; ++i) {
			if (maxWakeValue < wake[i]) {
				maxWakeValue = wake[i];
			}
		}

		if (maxWakeValue == 0) {
			maxWakeValue = mDefaultWake;
		}

		mMaxWakeBaseValue = SportsDayChartView.findBestBaseValue(Math.max(maxWakeValue, 1.0));

		Rect bound2 = new Rect();

		label = String.format("%.2f", mMaxWakeBaseValue * Y_SEG);

		mYLabelPaint.getTextBounds(label, 0, label.length(), bound2);

		if (bound2.width() > mYLabelSize.width()) {
			mYLabelSize = bound2;
		}
	}

	private void updateViewOnUi(HealthSleepData data,
			int dayIndex, int dateType, int funcType) {
		mData = data;
		mDayIndex = dayIndex;
		mDateType = dateType;
		mFuncType = funcType;

		Calendar time = GregorianCalendar.getInstance();

		SimpleDateFormat s = new SimpleDateFormat("MM-dd");

		for (int i = 0; i < mMonthLabels.length; ++i) {

			// The labels are overwritten from every fifth sample, so data.date needs at
			// least 31 entries (indexes 0 to 30).
			time.setTimeInMillis(data.date[i * 5]);

			mMonthLabels[i] = s.format(time.getTime());
		}

		// New data can change the y label width, so requestLayout follows to make onMeasure
		// recompute the column width and left gap.
		initializeUiElements(data.total, data.efficiency, data.wake);

		requestLayout();

		invalidate();
	}

	public void setup(Calendar timeNow, int dayIndex, double total,
			double efficiency, double wake) {
		mTimeNow = timeNow;
		mDayIndex = dayIndex;

		mDefaultTotal = total;
		mDefaultEfficiency = efficiency;
		mDefaultWake = wake;

		// Once data has arrived its labels and scale take priority, so setup only stores the
		// defaults.
		if (mData == null) {
			Calendar time = GregorianCalendar.getInstance();
			// Works on a copy so stepping back by days leaves mTimeNow unchanged.
			time.setTimeInMillis(mTimeNow.getTimeInMillis());

			SimpleDateFormat s = new SimpleDateFormat("MM-dd");

			// Filled from the last label backwards in 5-day steps, so the rightmost label is the
			// timeNow day.
			for (int i = mMonthLabels.length - 1; i >= 0; --i) {
				mMonthLabels[i] = s.format(time.getTime());

				time.add(Calendar.DAY_OF_YEAR, -5);
			}

			initializeUiElements(new double[] { mDefaultTotal }, new double[] { mDefaultEfficiency },
					new double[] { mDefaultWake });

			requestLayout();

			invalidate();
		}

	}

	public void updateView(final HealthSleepData data,
			final int dayIndex, final int dateType, final int funcType) {
		// Null data is ignored and the previous chart stays; otherwise the update runs later on
		// the UI thread, so mData stays as it was until then.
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
