/*
 * Draws seven days of sleep data on a timeline behind a ViewPager child. The pager's pages are
 * empty views, so the pager only supplies swipe scrolling: its pixel offset shifts the chart so
 * that one day of 24 hour segments fills the pager's width. setup fixes the chart start at
 * midnight six days before the given time, and updateView posts new data to the UI thread, which
 * stores it, selects that day's page and redraws. onMeasure divides the width into hour segments,
 * and onDraw hands the data arrays to onDrawHelper. That helper paints striped hour bands, date
 * labels, deep and light sleep bars, night and day icons at session ends, and dashed day dividers.
 */
package com.obdarel.wearable.boomband.ui.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.sleep.SleepSlot;
import com.obdarel.wearable.boomband.sleep.SleepState;
import com.obdarel.wearable.boomband.ui.bean.HealthSleepDayData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SleepDayChartView extends ViewGroup {
	private static final String TAG = "SleepDayChartView";

	/**
	 * Written in each constructor from the display metrics and shared by all instances; DP and SP
	 * read it, so they only give real sizes after a constructor has run.
	 */
	private static float DENSITY;
	
	private static float SCALED_DENSITY;

	private static final int X_LABEL_SIZE = 14;

	private static final int Y_LABEL_SIZE = 14;

	private static final int D_LABEL_SIZE = 14;	
	
	private static final int X_Y_GAP = 4;

	/**
	 * Hour segments per visible day; the pager is exactly this many segments wide.
	 */
	private static final int X_SEG = 24;

	/**
	 * Vertical bands in the plot area: deep sleep fills the bottom 10 bands, and light sleep fills
	 * bands 5 to 10.
	 */
	private static final int Y_SEG = 11;

	private static final int X_L_GAP = 4;

	private static final int X_R_GAP = 4;

	private PageSwitchListener mPageSwitchListener;

	private Calendar mTimeNow;

	private Calendar mChartStart;

	private ViewPager mScrollController;

	private FragmentPagerAdapter mScrollControllerAdapter;

	private HealthSleepDayData mData;

	private int mDayIndex;

	private int mDateType;

	private int mFuncType;

	private double mDefaultSteps;

	private double mDefaultCalories;

	private double mDefaultDistance;

	private int mXLabelSize;

	/**
	 * Left inset of the pager: at least half the widest hour label, then reset in onMeasure to
	 * absorb the remainder left by dividing the width into segments.
	 */
	private int mXLGap;

	private int mXRGap;

	/**
	 * Pixel width of one hour, set in onMeasure.
	 */
	private int mXSeg;

	private int mXYGap;

	private int mDrawableSize;

	private int mXo;

	private int mYo;

	/**
	 * Pager scroll in pixels; since the pager is one day wide, a page of scroll equals one day of
	 * chart.
	 */
	private int mXScroll;

	private int mXTip;

	private boolean mShowTip;

	private Paint mPaint;

	private Paint mXLabelPaint;

	private Paint mYLabelPaint;

	private Paint mYDividePaint;

	private Paint mXHelpPaint;

	private Paint mYHelpPaint;

	private Paint mYDatePaint;

	private Paint mBoxPaint;

	private Paint mTipPaint;

	private Paint mStatePaint;

	private Drawable mDayDrawable;

	private Drawable mNightDrawable;

	private DashPathEffect mHelpEffect;

	private int mActivePointerId;

	/**
	 * True from a down event in the bottom label band until up or cancel, which takes the gesture
	 * away from the pager.
	 */
	private boolean mTouchEventHandled;

	/**
	 * Labels every 6 hours, picked as (segment / 6) % 4.
	 */
	private static final String[] DAY_STRING = { "0:00", "6:00", "12:00",
			"18:00", };

	public interface PageSwitchListener {
		public void onPageSwitch(int dayShift);
	}
	
	/**
	 * Each page is a blank ChartCellView, so the pager adds swipe handling without drawing
	 * anything.
	 */
	public static class ChartFragment extends Fragment {
		public static final String ARG_PAGE = "page";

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
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return new ChartCellView(getActivity());
		}
	}	
	
	public static class ChartCellView extends View {
		private static final String TAG = "FakeCell";

		@Override
		protected void onDraw(Canvas canvas) {

		}

		public ChartCellView(Context context) {
			super(context);
		}
	}		

	/**
	 * Truncates toward zero, so DP(1.5f) at density 1 gives 1.
	 */
	private static int DP(float dp) {
		return (int) (DENSITY * dp);
	}

	private static int SP(float sp) {
		return (int) (SCALED_DENSITY * sp);
	}
	
	/**
	 * DENSITY and SCALED_DENSITY must be set before any DP or SP call below; mChartStart holds the
	 * current time until setup replaces it.
	 */
	public SleepDayChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setWillNotDraw(false);
		mChartStart = GregorianCalendar.getInstance();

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

		mYDividePaint = new Paint();
		mYDividePaint.setStyle(Style.STROKE);
		mYDividePaint.setStrokeWidth(DP(1));
		mYDividePaint.setColor(Color.BLACK);
		mYDividePaint.setAntiAlias(true);
		mYDividePaint.setTextSize(SP(Y_LABEL_SIZE));
		mYDividePaint.setTextAlign(Align.RIGHT);
		mYDividePaint.setTypeface(tf);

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

		mStatePaint = new Paint();
		mStatePaint.setStyle(Style.FILL);
		mStatePaint.setColor(Color.rgb(0xEA, 0x67, 0x00));

		// Dashes of 5 pixels on and 3 off, shared by the day dividers and the box paint.
		mHelpEffect = new DashPathEffect(new float[] { 5, 3 }, 0);
		mYDividePaint.setPathEffect(mHelpEffect);
		mBoxPaint.setPathEffect(mHelpEffect);

		mXLGap = DP(X_L_GAP);
		mXRGap = DP(X_R_GAP);
		mXYGap = DP(X_Y_GAP);

		// Widens both gaps to half the widest hour label so that labels centred on the first and
		// last segment edges fit inside the view.
		for (int i = 0; i < DAY_STRING.length; i++) {
			Rect bound = new Rect();
			String label = DAY_STRING[i];
			mXLabelPaint.getTextBounds(label, 0, label.length(), bound);
			mXLGap = (int) Math.ceil(Math.max(mXLGap, (bound.width() / 2)));
			mXRGap = (int) Math.ceil(Math.max(mXRGap, (bound.width() / 2)));
		}
		FontMetricsInt fmi = mXLabelPaint.getFontMetricsInt();
		mXLabelSize = fmi.descent - fmi.ascent;

		mDayDrawable = getResources().getDrawable(R.drawable.ic_day_clock);
		mDrawableSize = mDayDrawable.getIntrinsicWidth();
		// The night icon reuses the day icon's intrinsic width for its bounds, so both icons
		// occupy the same square.
		mDayDrawable.setBounds(0, 0, mDrawableSize - 1, mDrawableSize - 1);

		mNightDrawable = getResources().getDrawable(R.drawable.ic_night_clock);
		mNightDrawable.setBounds(0, 0, mDrawableSize - 1, mDrawableSize - 1);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		if (mScrollControllerAdapter == null)
			mScrollControllerAdapter = new FragmentPagerAdapter(
					((Activity)getContext()).getFragmentManager()) {
				@Override
				public Fragment getItem(int position) {
					return ChartFragment.create(position);
				}

				@Override
				public int getCount() {
					// Seven pages: six past days plus today on the last page.
					return 7;
				}
			};

		mScrollController = (ViewPager) findViewById(R.id.scroll_controller);
		mScrollController.setAdapter(mScrollControllerAdapter);
		mScrollController
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
						// Example: pager width 1032, position 2 and offset 100 give mXScroll 2164,
						// the chart x at the pager's left edge.
						mXScroll = mScrollController.getWidth() * position
								+ positionOffsetPixels;
						invalidate();
					}

					@Override
					public void onPageSelected(int position) {
						if (mPageSwitchListener != null) {
							// Page 6 is today, so dayShift runs from -6 on the first page to 0 on
							// the last.
							int dayShift = position - 6;
							mPageSwitchListener.onPageSwitch(dayShift);
						}
					}
				});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: width 1080 and mXRGap 20 give mXSeg (1080 - 40) / 24 = 43 and mXLGap 1080 - 20
		// - 1032 = 28. When the width is 0 the pager is not measured.
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

		if (measuredWidth > 0) {
			measuredWidth -= mXRGap * 2;
			mXSeg = measuredWidth / X_SEG;
			mXLGap = MeasureSpec.getSize(widthMeasureSpec) - mXRGap - mXSeg * X_SEG;

			int controllerWidthSpec = MeasureSpec.makeMeasureSpec(mXSeg
					* X_SEG, MeasureSpec.EXACTLY);

			mScrollController.measure(controllerWidthSpec, heightMeasureSpec);
		}

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The child's box is in this view's own coordinates.
		int left = mXLGap;
		int top = 0;
		// After onMeasure, this width equals mXSeg * 24, matching the pager's measured width.
		int right = r - l - mXRGap;
		int bottom = b - t;

		mScrollController.layout(left, top, right, bottom);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			final float y = ev.getY();
			// The band covers twice the label height plus gap above the bottom edge; touches there
			// are kept by this view instead of going to the pager.
			if (y >= getHeight() - ((mXLabelSize + DP(X_Y_GAP)) * 2)) {
				mTouchEventHandled = true;
			} else {
				mTouchEventHandled = false;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			mTouchEventHandled = false;
			break;
		}
		default:
			break;
		}

		// Once this returns true, later events of the gesture go to onTouchEvent.
		return mTouchEventHandled || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// Falls through, so the down event also records the tip position.
		case MotionEvent.ACTION_DOWN: {
			mActivePointerId = event.getPointerId(0);
		}
		case MotionEvent.ACTION_MOVE: {
			final int pointerIndex = event.findPointerIndex(mActivePointerId);
			if (pointerIndex >= 0) {
				mXTip = (int) event.getX(pointerIndex);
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

		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	/**
	 * start, end and values are parallel per sleep session in epoch milliseconds; date is read one
	 * index ahead, so day d of the chart is labelled with date[d + 1].
	 */
	private void onDrawHelper(Canvas canvas, int scrollX, int maxX, int maxY,
			long[] date, long[] start, long[] end, List<SleepSlot>[] values) {
		// The plot height leaves room below the axis for the hour label line, the gap and the icon
		// row.
		int yAxisLen = maxY - mDrawableSize - mXLabelSize - mXYGap;

		// Translating by mXLGap - scrollX puts chart x = scrollX at the pager's left edge; xa to
		// xb is the visible chart range, and y is negative above the axis.
		mXo = mXLGap - scrollX;
		mYo = maxY - mDrawableSize - mXLabelSize - mXYGap;

		canvas.translate(mXo, mYo);

		int xa = scrollX;
		int xb = xa + (X_SEG * mXSeg);
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRect(xa, -yAxisLen, xb, 0);

		// draw background
		for (int i = (xa - mXSeg / 2) / mXSeg; (i * mXSeg) <= xb; i++) {
			int cx = i * mXSeg;
			if ((i % 2) == 0) {
				canvas.drawRect(cx, -yAxisLen, cx + mXSeg, 0, mXHelpPaint);
			} else {
				canvas.drawRect(cx, -yAxisLen, cx + mXSeg, 0, mYHelpPaint);
			}
			if ((i % 6) == 0) {
				canvas.drawText(DAY_STRING[(i / 6) % DAY_STRING.length], i
						* mXSeg, mXYGap + mXLabelSize, mXLabelPaint);
			}
		}
		canvas.restore();

		if (start != null) {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(xa, -yAxisLen, xb, 0);

			// Only multiples of 24 segments, which are day starts, get a date label, and at most
			// start.length - 1 days are labelled.
			for (int i = 0; (i * mXSeg <= xb + mXSeg)
					&& ((i / X_SEG) < start.length-1); i++) {
				int cx = (i * mXSeg);
				if ((i % X_SEG) == 0) {
					Date time = new Date(date[(i / X_SEG)+1]);
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					String label = df.format(time);
					Rect bond = new Rect();
					mYDatePaint.getTextBounds(label, 0, label.length(), bond);
					canvas.drawText(label, cx + DP(4), -yAxisLen + DP(4)
							+ bond.height(), mYDatePaint);
				}
			}
			canvas.restore();
		}

		float ySeg = (float) yAxisLen / Y_SEG;

		if (start != null && end != null && values != null) {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(xa, -yAxisLen, xb, 0);

			// mChartStart is midnight six days before timeNow (see setup), the time at pixel x = 0.
			long to = mChartStart.getTimeInMillis();
			// milliseconds per pixel: one hour spans one segment
			double tpp = 3600 * 1000.0 / mXSeg;

			for (int i = 0; i < values.length; i++) {
				// Example: mXSeg 43 gives tpp of about 83721 ms per pixel, so a session starting
				// 30 hours after the chart start maps to pixel 1290. Sessions wholly outside the
				// visible range are skipped.
				int txa = (int) ((start[i] - to) / tpp);
				int txb = (int) ((end[i] - to) / tpp);
				if (txa > xb || txb < xa)
					continue;
				if (values[i] == null)
					continue;

				for (int j = 0; j < values[i].size(); j++) {
					SleepSlot slot = values[i].get(j);
					// Slot times are in seconds and are scaled to milliseconds before being mapped
					// to pixels.
					int txc = (int) (((slot.getStartTime() * 1000L) - to) / tpp);
					int txd = (int) (((slot.getStartTime() + slot.getDuration()) * 1000L - to) / tpp);
					if (slot.getState() == SleepState.DEEP_SLEEP) {
						mStatePaint.setARGB(255, 0, 213, 246);
						canvas.drawRect(txc, -10f * ySeg, txd, 0, mStatePaint);
					} else if (slot.getState() == SleepState.LIGHT_SLEEP) {
						mStatePaint.setARGB(255, 5, 213, 148);
						canvas.drawRect(txc, -10f * ySeg, txd, -5f * ySeg,
								mStatePaint);
					}
				}
			}
			canvas.restore();

			// Drawn after the clip is restored, because the icons sit below the axis; a start of 0
			// marks an empty session. A night icon is centred on the session's start and a day
			// icon on its end, each shown only when that pixel is visible.
			for (int i = 0; i < start.length; i++) {
				if (start[i] == 0) {
					continue;
				}

				int txa = (int) ((start[i] - to) / tpp);
				int txb = (int) ((end[i] - to) / tpp);

				if (txa >= xa && txa <= xb) {
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					canvas.translate(txa - mDrawableSize / 2, mXLabelSize
							+ mXYGap);
					mNightDrawable.draw(canvas);
					canvas.restore();
				}

				if (txb >= xa && txb <= xb) {
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					canvas.translate(txb - mDrawableSize / 2, mXLabelSize
							+ mXYGap);
					mDayDrawable.draw(canvas);
					canvas.restore();
				}
			}
		}

		// draw day dividers and hour labels
		Path path0 = new Path();
		// Skips segments left of xa; dashed dividers are drawn at day starts, and hour labels go
		// below the axis without a clip.
		for (int i = (xa - mXSeg / 2) / mXSeg; (i * mXSeg) <= xb; i++) {
			int cx = (i * mXSeg);
			if (cx < xa) {
				continue;
			}
			if (i % X_SEG == 0) {
				path0.moveTo(cx, 0);
				path0.lineTo(cx, -yAxisLen);
			}
			if (i % 6 == 0) {
				canvas.drawText(DAY_STRING[(i / 6) % DAY_STRING.length], i
						* mXSeg, mXYGap + mXLabelSize, mXLabelPaint);
			}
		}
		canvas.drawPath(path0, mYDividePaint);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int maxX = getWidth() - 1;
		int maxY = getHeight() - 1;
		// Clamped so that a negative scroll never moves the chart right of its first day.
		int scrollX = Math.max(0, mXScroll);

		canvas.save();

		if (mData == null) {
			onDrawHelper(canvas, scrollX, maxX, maxY, null, null, null, null);
		} else {
			onDrawHelper(canvas, scrollX, maxX, maxY, mData.date, mData.start, mData.end, mData.slots);
		}
		canvas.restore();
	}

	/**
	 * dayIndex runs from -6 for the oldest day to 0 for today, and selects page dayIndex + 6.
	 */
	private void updateViewOnUi(final HealthSleepDayData data, int dayIndex,
			int dateType, int funcType) {
		mData = data;
		mDayIndex = dayIndex;
		mDateType = dateType;
		mFuncType = funcType;
		mScrollController.setCurrentItem(mDayIndex + 6);
		requestLayout();
		invalidate();
	}

	/**
	 * Call after inflation, since this uses the pager. Example: a timeNow on the 10th at 15:00
	 * gives a chart start of the 4th at 00:00.
	 */
	public void setup(Calendar timeNow, int dayIndex, double defaultSteps,
			double defaultCalories, double defaultDistance) {
		mTimeNow = timeNow;
		mDayIndex = dayIndex;
		mDefaultSteps = defaultSteps;
		mDefaultCalories = defaultCalories;
		mDefaultDistance = defaultDistance;

		mChartStart = new GregorianCalendar(mTimeNow.get(Calendar.YEAR),
				mTimeNow.get(Calendar.MONTH), mTimeNow.get(Calendar.DATE));
		// Adding to DAY_OF_YEAR rolls correctly across month and year boundaries.
		mChartStart.add(Calendar.DAY_OF_YEAR, -6);

		// When data is already set, updateViewOnUi has positioned the pager, so only the first
		// setup moves it.
		if (mData == null) {
			mScrollController.setCurrentItem(mDayIndex + 6);
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Null data is ignored; posting lets this be called from any thread, with the state change
	 * running on the UI thread.
	 */
	public void updateView(final HealthSleepDayData data, final int dayIndex,
			final int dateType, final int funcType) {
		if (data != null) {
			post(new Runnable() {
				@Override
				public void run() {
					updateViewOnUi(data, dayIndex, dateType, funcType);
				}
			});
		}
	}

	public void setPageSwitchListener(PageSwitchListener pageSwitchListener) {
		mPageSwitchListener = pageSwitchListener;
	}
}
