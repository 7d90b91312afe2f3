/*
 * Draws up to three series with their y labels, x labels and grid, and turns touches into pan,
 * fling and pinch-zoom of one shared x viewport. Every onDraw starts with layoutPlot, which calls
 * updateData to re-read the data extent and then sizes the plot around the labels, so series may
 * change at any time; their observers only post a redraw. Gestures write mViewLeft and mViewSpan
 * directly, while the OverScroller runs flings and rebounds in pixels that scrollPx and scrollX
 * convert. After each release, computeScroll brings the viewport back into lo()..hi(). mFit and
 * mFollow remember whether all of the data, or the newest data, was in view.
 */
package com.torneren;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.torneren.hrm.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Line chart of up to three series that share the x axis, each on its own y range: axis 0 is
 * labelled on the left, axes 1 and 2 on the right. The x viewport pans and pinch-zooms, flings,
 * and springs back in reboundTimeMS when moved past the data. It is never narrower than
 * minInterval nor, unless the data is shorter than that, wider than the data.
 * <p>
 * Data shorter than the viewport starts at its left edge with leftSticked, otherwise it ends at
 * its right edge. While the viewport shows the newest data it follows new values, and while it
 * shows all of the data it keeps showing all of it.
 * <p>
 * chartType 0 joins the points with lines, 1 with steps (each value held until the next x).
 */
public class InteractiveLineGraphView extends View {
	/**
	 * Number of series slots. Index 0 is the left axis; 1 and 2 are on the right, with axis 2
	 * placed outside axis 1.
	 */
	private static final int COUNT = 3;
	/**
	 * The mChartType value that draws steps; any other value draws straight segments.
	 */
	private static final int CHART_STEPS = 1;

	private final AbstractSeries[] mSeries = new AbstractSeries[COUNT];
	private final float[] mMinY = new float[COUNT];
	private final float[] mMaxY = new float[COUNT];
	private final String[] mYTitle = new String[COUNT];
	private final Paint[] mDataPaint = new Paint[COUNT];
	/**
	 * Sized by the three kinds of grid line, not by COUNT; the constructor lists the kinds.
	 */
	private final Paint[] mGridPaint = new Paint[3];
	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mZonePaint = new Paint();
	private String mXTitle;
	/**
	 * Gap in pixels between the labels, the axes and the titles.
	 */
	private float mLabelSeparation;
	private float mLabelHeight;
	/**
	 * Negative, because font metrics measure upward from the baseline, so subtracting it moves
	 * text down by its height above the baseline.
	 */
	private float mAscent;
	private float mDescent;
	/**
	 * Smallest visible x span in series units. It is also the full span when the data is shorter
	 * than this.
	 */
	private float mMinInterval;
	private int mChartType;
	/**
	 * Spring-back duration in ms. The overshoot after a fling lasts half of it.
	 */
	private int mReboundTime;
	private boolean mLeftSticked;
	/**
	 * Zone bounds in axis 0 units. The zone is drawn only when high > low.
	 */
	private int mZoneLow;
	private int mZoneHigh;

	/**
	 * Plot area in pixels, and per y axis the tick step, the widest label and the width taken
	 * beside the plot; all set by layoutPlot.
	 */
	private final RectF mPlot = new RectF();
	private final float[] mStep = new float[COUNT];
	private final float[] mLabelWidth = new float[COUNT];
	private final float[] mAxisWidth = new float[COUNT];
	private final Path mPath = new Path();
	private final Path mFill = new Path();

	/**
	 * The visible x range is mViewLeft .. mViewLeft + mViewSpan, in series x units; the data
	 * spans mDataMin .. mDataMax.
	 */
	float mViewLeft;
	float mViewSpan;
	private float mDataMin;
	private float mDataMax;
	/**
	 * While true, updateData makes mViewSpan equal to maxSpan, so growing data stays fully
	 * visible. setSeries sets it; a zoom that ends below maxSpan clears it.
	 */
	private boolean mFit = true;
	/**
	 * While true, updateData moves mViewLeft to hi(), so new values scroll into view at the right
	 * edge.
	 */
	private boolean mFollow = true;
	/**
	 * True from finger down until up, cancel or fling. It blocks both following and rebounding.
	 */
	private boolean mDragging;
	/**
	 * True only while a real fling runs, so computeScroll turns leaving the data into an overshoot
	 * just once.
	 */
	private boolean mFlinging;
	/**
	 * Finger span in pixels at the previous scale event; the zoom ratio is taken relative to it.
	 */
	private float mLastSpanX;

	private final OverScroller mScroller;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	private final Observer mObserver = new Observer() {
		@Override
		public void update(Observable series, Object arg) {
			// Series may change off the UI thread.
			postInvalidate();
		}
	};

	public InteractiveLineGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The TypedArray must be recycled, so every read sits inside the try.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.InteractiveLineGraphView, 0, 0);
		try {
			mLabelPaint.setTextSize(a.getDimension(R.styleable.InteractiveLineGraphView_labelTextSize,
					TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, dm)));
			mLabelPaint.setColor(a.getColor(R.styleable.InteractiveLineGraphView_labelTextColor, Color.GRAY));
			mLabelSeparation = a.getDimension(R.styleable.InteractiveLineGraphView_labelSeparation, 4 * dm.density);
			mXTitle = a.getString(R.styleable.InteractiveLineGraphView_xTitle);

			// Per series: thickness, colour, minY, maxY, yTitle
			int[][] data = {
					{R.styleable.InteractiveLineGraphView_dataThickness1, R.styleable.InteractiveLineGraphView_dataColor1,
							R.styleable.InteractiveLineGraphView_minY1, R.styleable.InteractiveLineGraphView_maxY1,
							R.styleable.InteractiveLineGraphView_yTitle1},
					{R.styleable.InteractiveLineGraphView_dataThickness2, R.styleable.InteractiveLineGraphView_dataColor2,
							R.styleable.InteractiveLineGraphView_minY2, R.styleable.InteractiveLineGraphView_maxY2,
							R.styleable.InteractiveLineGraphView_yTitle2},
					{R.styleable.InteractiveLineGraphView_dataThickness3, R.styleable.InteractiveLineGraphView_dataColor3,
							R.styleable.InteractiveLineGraphView_minY3, R.styleable.InteractiveLineGraphView_maxY3,
							R.styleable.InteractiveLineGraphView_yTitle3}};
			// Default line colours per series, used when the colour attribute is absent.
			int[] colors = {0xFFCC0000, 0xFF0099CC, 0xFF669900};
			for (int i = 0; i < COUNT; i++) {
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeCap(Paint.Cap.ROUND);
				p.setStrokeJoin(Paint.Join.ROUND);
				p.setStrokeWidth(a.getDimension(data[i][0], 2 * dm.density));
				p.setColor(a.getColor(data[i][1], colors[i]));
				mDataPaint[i] = p;
				// NaN: not given, so the series' getYRange decides
				mMinY[i] = a.getFloat(data[i][2], Float.NaN);
				mMaxY[i] = a.getFloat(data[i][3], Float.NaN);
				mYTitle[i] = a.getString(data[i][4]);
			}
			mShadowPaint.setColor(a.getColor(R.styleable.InteractiveLineGraphView_dataShadowColor, Color.TRANSPARENT));
			mZonePaint.setColor(a.getColor(R.styleable.InteractiveLineGraphView_zoneColor, 0x4000CC00));

			// Grid 0: the axis lines; 1: vertical lines at the x labels; 2: horizontal lines at the
			// axis 0 labels.
			int[][] grid = {
					{R.styleable.InteractiveLineGraphView_gridThickness0, R.styleable.InteractiveLineGraphView_gridColor0},
					{R.styleable.InteractiveLineGraphView_gridThickness1, R.styleable.InteractiveLineGraphView_gridColor1},
					{R.styleable.InteractiveLineGraphView_gridThickness2, R.styleable.InteractiveLineGraphView_gridColor2}};
			for (int i = 0; i < grid.length; i++) {
				mGridPaint[i] = new Paint();
				// With no attribute, the stroke is 1 pixel wide.
				mGridPaint[i].setStrokeWidth(a.getDimension(grid[i][0], 1));
				mGridPaint[i].setColor(a.getColor(grid[i][1], i == 0 ? Color.GRAY : 0x20000000));
			}
			mMinInterval = a.getFloat(R.styleable.InteractiveLineGraphView_minInterval, 1f);
			mChartType = a.getInt(R.styleable.InteractiveLineGraphView_chartType, 0);
			mReboundTime = a.getInt(R.styleable.InteractiveLineGraphView_reboundTimeMS, 300);
			mLeftSticked = a.getBoolean(R.styleable.InteractiveLineGraphView_leftSticked, false);
		} finally {
			a.recycle();
		}
		// Y titles use label-sized text centred on their anchor, so each title can be anchored at
		// the middle of the plot's side.
		mTitlePaint.setTextSize(mLabelPaint.getTextSize());
		mTitlePaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
		mAscent = fm.ascent;
		mDescent = fm.descent;
		// Ascent is negative, so this is the full height of one text line.
		mLabelHeight = fm.descent - fm.ascent;

		mScroller = new OverScroller(context);
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
	}

	/**
	 * Shorthand for axis 0.
	 */
	public void setSeries(AbstractSeries series) {
		setSeries(0, series);
	}

	/**
	 * Shows series on axis index (0..2), or nothing there for null; the viewport then shows all
	 * data again.
	 */
	public void setSeries(int index, AbstractSeries series) {
		// Detaches the previous series so its changes no longer redraw this view.
		if (mSeries[index] != null) {
			mSeries[index].deleteObserver(mObserver);
		}
		mSeries[index] = series;
		if (series != null) {
			series.addObserver(mObserver);
		}
		// Reset both flags so the next updateData shows all of the new data with its newest point
		// at the right.
		mFit = true;
		mFollow = true;
		invalidate();
	}

	/**
	 * Setting NaN hands the bound back to the series' getYRange.
	 */
	public void setMinY(int index, float value) {
		mMinY[index] = value;
		invalidate();
	}

	public void setMaxY(int index, float value) {
		mMaxY[index] = value;
		invalidate();
	}

	/**
	 * Band from low to high on axis 0; setZone(0, 0) clears it.
	 */
	public void setZone(int low, int high) {
		mZoneLow = low;
		mZoneHigh = high;
		invalidate();
	}

	/**
	 * {min, max} of axis index: the set (or attribute) bound, else the series' getYRange, else 0
	 * for min and min + 1 for max. max is kept above min.
	 */
	float[] yRange(int index) {
		// Example: both bounds NaN and a series range of {40, 180} gives {40, 180}. No bounds and
		// no series gives {0, 1}. A set min of 100 with a set max of 50 gives {100, 101}.
		float[] r = mSeries[index] != null ? mSeries[index].getYRange() : null;
		float min = !Float.isNaN(mMinY[index]) ? mMinY[index] : r != null ? r[0] : 0;
		float max = !Float.isNaN(mMaxY[index]) ? mMaxY[index] : r != null ? r[1] : min + 1;
		return new float[] {min, max > min ? max : min + 1};
	}

	/**
	 * Axis 0 is always laid out and drawn, even without a series, so the plot always has a left
	 * axis. Axes 1 and 2 appear only with a series.
	 */
	private boolean shown(int index) {
		return index == 0 || mSeries[index] != null;
	}

	/**
	 * Example: data from 10 to 12 with minInterval 5 gives a span of 5.
	 */
	private float maxSpan() {
		return Math.max(mDataMax - mDataMin, mMinInterval);
	}

	/** Lowest allowed mViewLeft. */
	private float lo() {
		// Example: data 0..3 with span 5. Not stuck, this gives 3 − 5 = −2, so the data ends at
		// the right edge. Stuck left, it gives 0. When the data is at least as long as the span,
		// it always gives mDataMin.
		return mLeftSticked || mDataMax - mDataMin >= mViewSpan ? mDataMin : mDataMax - mViewSpan;
	}

	/** Highest allowed mViewLeft: the newest data at the right edge. */
	private float hi() {
		// When the data is shorter than the span and not stuck, lo and hi are both −2 in the
		// example above, so only one position is allowed.
		return Math.max(lo(), mDataMax - mViewSpan);
	}

	private boolean atEnd() {
		// Allows one pixel's worth of x (mViewSpan / plot width) for rounding, so a viewport that
		// is nearly at the end still follows.
		return mViewLeft >= hi() - mViewSpan / mPlot.width();
	}

	/**
	 * Reads the x extent of the series (x grows with the index) and keeps the viewport showing
	 * all data or the newest data when it did so before.
	 */
	private void updateData() {
		// Starts inverted, so having no non-empty series leaves min > max and the extent falls
		// back to 0..0.
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (AbstractSeries s : mSeries) {
			if (s != null && s.size() > 0) {
				// Relies on x growing with the index: only the first and last points are read.
				min = Math.min(min, s.getX(0));
				max = Math.max(max, s.getX(s.size() - 1));
			}
		}
		mDataMin = min <= max ? min : 0;
		mDataMax = min <= max ? max : 0;
		// When not fitting, the user's span is kept but clamped. Example: span 50 after the data
		// shrank to 30 with minInterval 1 becomes 30.
		mViewSpan = mFit ? maxSpan() : Math.max(mMinInterval, Math.min(maxSpan(), mViewSpan));
		// Skipped during a fling, a rebound or a drag, so following never fights the gesture.
		if (mFollow && mScroller.isFinished() && !mDragging) {
			mViewLeft = hi();
		}
	}

	/** Lays out the plot area around the y labels and titles, the x labels and the x title. */
	private void layoutPlot() {
		updateData();
		float sep = mLabelSeparation, h = mLabelHeight;
		// Half a label height above the plot, so the label on the top tick is not cut off.
		float top = getPaddingTop() + h / 2;
		// Reserves one row for the x labels, and a second row when there is an x title.
		float bottom = getHeight() - getPaddingBottom() - (h + sep) * (mXTitle != null ? 2 : 1);
		// Number of y label rows that fit, at one label height plus two gaps each, but at least 2.
		// Example: a 300 px tall plot with h = 16 and sep = 4 gives 300 / 24 = 12.
		int count = Math.max(2, (int) ((bottom - top) / (h + 2 * sep)));
		float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
		for (int i = 0; i < COUNT; i++) {
			mAxisWidth[i] = 0;
			if (!shown(i)) {
				continue;
			}
			float[] r = yRange(i);
			// Example: range 40..180 with 12 rows gives a raw step of 11.67, which becomes a step
			// of 20.
			mStep[i] = niceStep((r[1] - r[0]) / count);
			mLabelWidth[i] = 0;
			// Measures every tick label, so the widest one sets the axis width.
			for (long k = firstTick(r, mStep[i]); k <= lastTick(r, mStep[i]); k++) {
				mLabelWidth[i] = Math.max(mLabelWidth[i], mLabelPaint.measureText(yLabel(i, k * mStep[i])));
			}
			// Width beside the plot: one gap, the widest label, then a gap and one text line for
			// the rotated title if there is one.
			mAxisWidth[i] = sep + mLabelWidth[i] + (mYTitle[i] != null ? sep + h : 0);
			if (i == 0) {
				// Axis 0 moves the left edge in; axes 1 and 2 each narrow the plot from the right.
				left += mAxisWidth[i];
			} else {
				right -= mAxisWidth[i];
			}
		}
		mPlot.set(left, top, right, bottom);
	}

	/** 1, 2 or 5 times a power of ten, at least raw. */
	private static float niceStep(float raw) {
		// Example: raw 11.67 gives mag 10 and r 1.167, so the step is 2 × 10 = 20. Raw 0.3 gives
		// mag 0.1 and r 3, so the step is 5 × 0.1 = 0.5.
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double r = raw / mag;
		return (float) ((r > 5 ? 10 : r > 2 ? 5 : r > 1 ? 2 : 1) * mag);
	}

	private static long firstTick(float[] range, float step) {
		// Tick k stands for the value k × step. The small tolerance absorbs float rounding so that
		// a bound lying on a multiple of the step still gets its tick. Example: 40..180 with step
		// 20 gives ticks 2 to 9, that is 40 to 180.
		return (long) Math.ceil(range[0] / step - 1e-4);
	}

	private static long lastTick(float[] range, float step) {
		return (long) Math.floor(range[1] / step + 1e-4);
	}

	/** The series' formatYLabel, else the number with as many decimals as the tick step needs. */
	private String yLabel(int index, float v) {
		// A null from formatYLabel falls through to the plain number.
		String label = mSeries[index] != null ? mSeries[index].formatYLabel(v) : null;
		if (label != null) {
			return label;
		}
		// Example: step 0.5 gives ceil(0.301) = 1 decimal. Step 0.05 gives 2 decimals. Step 20
		// gives a negative value, so 0 decimals.
		int decimals = Math.max(0, (int) Math.ceil(-Math.log10(mStep[index]) - 1e-4));
		// String.format uses the default locale, so the decimal separator follows it.
		return String.format("%." + decimals + "f", v);
	}

	/** First index whose x is at least x (size() if none). */
	private static int indexAt(AbstractSeries s, float x) {
		// Binary search, valid only while x does not decrease with the index.
		int lo = 0, hi = s.size();
		while (lo < hi) {
			// The unsigned shift keeps the midpoint right even if lo + hi overflows int.
			int mid = (lo + hi) >>> 1;
			if (s.getX(mid) < x) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	private float toPx(float x) {
		// Example: plot left 50, width 200, viewport 10..30. x = 15 maps to 50 + 5 × 200 / 20 =
		// 100.
		return mPlot.left + (x - mViewLeft) * mPlot.width() / mViewSpan;
	}

	private float toPy(float y, float[] range) {
		// Screen y grows downward, so the range's max lands at the plot top.
		return mPlot.bottom - (y - range[0]) * mPlot.height() / (range[1] - range[0]);
	}

	/** mViewLeft in scroller pixels, and back. */
	private int scrollPx(float viewLeft) {
		// Pixels from mDataMin at the current zoom. A scroller position is therefore meaningful
		// only for the mViewSpan and plot width it was started with.
		return Math.round((viewLeft - mDataMin) * mPlot.width() / mViewSpan);
	}

	private float scrollX(int px) {
		return mDataMin + px * mViewSpan / mPlot.width();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Lays out here too, so mPlot has a width before the first touch.
		layoutPlot();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Done every frame because the series can change between frames.
		layoutPlot();
		if (mZoneHigh > mZoneLow) {
			float[] r = yRange(0);
			// Clipped so a zone reaching past the y range does not paint over the labels.
			canvas.save();
			canvas.clipRect(mPlot);
			canvas.drawRect(mPlot.left, toPy(mZoneHigh, r), mPlot.right, toPy(mZoneLow, r), mZonePaint);
			canvas.restore();
		}
		for (int i = 0; i < COUNT; i++) {
			if (shown(i)) {
				drawYAxis(canvas, i);
			}
		}
		drawXAxis(canvas);

		canvas.save();
		canvas.clipRect(mPlot);
		// Clipped so the extra point beyond each side, and steep segments, stay inside the plot.
		for (int i = 0; i < COUNT; i++) {
			drawSeries(canvas, i);
		}
		canvas.restore();

		// Axis lines are drawn last so they lie on top of the data.
		canvas.drawLine(mPlot.left, mPlot.top, mPlot.left, mPlot.bottom, mGridPaint[0]);
		canvas.drawLine(mPlot.left, mPlot.bottom, mPlot.right, mPlot.bottom, mGridPaint[0]);
		if (shown(1) || shown(2)) {
			canvas.drawLine(mPlot.right, mPlot.top, mPlot.right, mPlot.bottom, mGridPaint[0]);
		}
	}

	/** Labels (and for axis 0 grid lines) at the ticks, then the title turned upright. */
	private void drawYAxis(Canvas canvas, int index) {
		float sep = mLabelSeparation;
		float[] r = yRange(index);
		// Axis 0 labels end one gap left of the plot. Axis 1 labels start one gap right of it, and
		// axis 2 labels start beyond axis 1's width.
		float x = index == 0 ? mPlot.left - sep : mPlot.right + (index == 2 ? mAxisWidth[1] : 0) + sep;
		// The label paint is shared, so each drawing method sets its alignment before use.
		mLabelPaint.setTextAlign(index == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
		for (long k = firstTick(r, mStep[index]); k <= lastTick(r, mStep[index]); k++) {
			float v = k * mStep[index], y = toPy(v, r);
			if (index == 0) {
				canvas.drawLine(mPlot.left, y, mPlot.right, y, mGridPaint[2]);
			}
			// Centres the text on the tick line. Example: ascent −11 and descent 3 give a baseline
			// 4 px below the tick.
			canvas.drawText(yLabel(index, v), x, y - (mAscent + mDescent) / 2, mLabelPaint);
		}
		if (mYTitle[index] != null) {
			// Rotated by -90 the glyphs rise to the left of the baseline.
			float tx = (index == 0 ? getPaddingLeft() : x + mLabelWidth[index] + sep) - mAscent;
			// Each title takes its series' line colour, which ties the axis to its curve.
			mTitlePaint.setColor(mDataPaint[index].getColor());
			canvas.save();
			// Rotates about the title's own anchor, so the centred text reads bottom to top at the
			// plot's vertical middle.
			canvas.rotate(-90, tx, mPlot.centerY());
			canvas.drawText(mYTitle[index], tx, mPlot.centerY(), mTitlePaint);
			canvas.restore();
		}
	}

	/**
	 * Labels of the first series shown at their points' x, each with a grid line, skipping those
	 * that would overlap the previous one; then the x title.
	 */
	private void drawXAxis(Canvas canvas) {
		// Baseline one gap below the plot, moved down by the text's height above the baseline.
		float y = mPlot.bottom + mLabelSeparation - mAscent;
		mLabelPaint.setTextAlign(Paint.Align.CENTER);
		// X labels come from the first series present, in slot order.
		AbstractSeries s = mSeries[0] != null ? mSeries[0] : mSeries[1] != null ? mSeries[1] : mSeries[2];
		if (s != null) {
			float lastRight = -Float.MAX_VALUE;
			// Starts at the first point inside the viewport and stops at the first point past its
			// right edge.
			for (int k = indexAt(s, mViewLeft); k < s.size() && s.getX(k) <= mViewLeft + mViewSpan; k++) {
				String label = s.getLabel(k);
				if (label == null) {
					continue;
				}
				float x = toPx(s.getX(k)), w = mLabelPaint.measureText(label);
				// Greedy skip. Example: a 40 px label at x 100 ends at 120. With sep 4, the next
				// label, at x 130 and 40 px wide, starts at 110, which is below 124, so it is
				// skipped.
				if (x - w / 2 >= lastRight + mLabelSeparation) {
					canvas.drawLine(x, mPlot.top, x, mPlot.bottom, mGridPaint[1]);
					canvas.drawText(label, x, y, mLabelPaint);
					lastRight = x + w / 2;
				}
			}
		}
		if (mXTitle != null) {
			canvas.drawText(mXTitle, mPlot.centerX(), y + mLabelHeight + mLabelSeparation, mLabelPaint);
		}
	}

	/** The visible points and one beyond each side; under series 0 the area in dataShadowColor. */
	private void drawSeries(Canvas canvas, int index) {
		AbstractSeries s = mSeries[index];
		if (s == null || s.size() == 0) {
			return;
		}
		float[] r = yRange(index);
		// One point before the left edge, so the line enters from outside. Example: x values 0, 5,
		// 10, 15 with the viewport starting at 10 give indexAt = 2, so drawing starts at index 1.
		int from = Math.max(0, indexAt(s, mViewLeft) - 1);
		// indexAt returns the first point at or past the right edge, which becomes the one extra
		// point on that side; the result is capped at the last index.
		int to = Math.min(s.size() - 1, indexAt(s, mViewLeft + mViewSpan));
		// Rewinding reuses the same paths every frame.
		mPath.rewind();
		mFill.rewind();
		float x = 0, y = 0;
		for (int k = from; k <= to; k++) {
			float px = toPx(s.getX(k)), py = toPy(s.getY(k), r);
			if (k == from) {
				mPath.moveTo(px, py);
				// The fill starts on the plot bottom under the first point, so once closed it
				// covers the area between the curve and the bottom.
				mFill.moveTo(px, mPlot.bottom);
			} else if (mChartType == CHART_STEPS) {
				// A step first runs level at the previous y to the new x, then the next line goes
				// straight up or down to the new y.
				mPath.lineTo(px, y);
				mFill.lineTo(px, y);
			}
			mPath.lineTo(px, py);
			mFill.lineTo(px, py);
			x = px;
			y = py;
		}
		// Only series 0 gets a fill; with the default transparent colour nothing shows.
		if (index == 0) {
			mFill.lineTo(x, mPlot.bottom);
			mFill.close();
			canvas.drawPath(mFill, mShadowPaint);
		}
		canvas.drawPath(mPath, mDataPaint[index]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event. Returning true keeps the rest of the gesture coming to
		// this view.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// A fling has already cleared mDragging; a plain pan is cleared here.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
			// computeScroll then springs back when released past the data.
			invalidate();
		}
		return true;
	}

	/**
	 * Runs the fling or rebound. A fling that leaves the data overshoots in proportion to its
	 * speed and then, like a released pan past the data, springs back in reboundTimeMS.
	 */
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int px = mScroller.getCurrX();
			mViewLeft = scrollX(px);
			// A fling that leaves the data is cut short into an overshoot, and when that ends the
			// branch below springs back.
			if (mFlinging && (mViewLeft < lo() || mViewLeft > hi())) {
				// The overshoot is the distance covered while slowing to rest over half the
				// rebound time, capped at a quarter of the plot width. Example: 2000 px/s with 300
				// ms gives 2000 × 300 / 4000 = 150 px.
				float over = Math.min(mPlot.width() / 4, OverScrollerCompat.getCurrVelocity(mScroller) * mReboundTime / 4000f);
				mScroller.forceFinished(true);
				mFlinging = false;
				// The overshoot keeps the fling's direction: left past lo, right past hi.
				mScroller.startScroll(px, 0, (int) (mViewLeft < lo() ? -over : over), 0, mReboundTime / 2);
			}
			mFollow = atEnd();
			invalidate();
		} else if (!mDragging) {
			mFlinging = false;
			// Once the scroller has stopped and no finger is down, the viewport is clamped into
			// lo()..hi(). If the target is less than one pixel away it is set directly, which ends
			// the loop because nothing invalidates again; otherwise a rebound is animated.
			float target = Math.max(lo(), Math.min(hi(), mViewLeft));
			int from = scrollPx(mViewLeft), to = scrollPx(target);
			if (from == to) {
				mViewLeft = target;
			} else {
				mScroller.startScroll(from, 0, to - from, 0, mReboundTime);
				invalidate();
			}
			mFollow = atEnd();
		}
	}

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Refreshes the data extent so lo() and hi() are current for this drag.
			updateData();
			mScroller.forceFinished(true);
			mFlinging = false;
			mDragging = true;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is the previous position minus the current one, so moving the finger left
			// gives a positive value and later x. The pixels are converted to x units at the
			// current zoom.
			float dx = distanceX * mViewSpan / mPlot.width();
			// Past the data the viewport moves at half speed.
			if (mViewLeft + dx < lo() && dx < 0 || mViewLeft + dx > hi() && dx > 0) {
				dx /= 2;
			}
			mViewLeft += dx;
			mFollow = atEnd();
			invalidate();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mScroller.forceFinished(true);
			// The velocity is negated because a finger moving right scrolls toward earlier x. The
			// bounds are unlimited, so only computeScroll detects leaving the data.
			mScroller.fling(scrollPx(mViewLeft), 0, -(int) velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
			mFlinging = true;
			mDragging = false;
			invalidate();
			return true;
		}
	};

	/** Zooms x about the focus point, between minInterval and the whole data. */
	private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			updateData();
			mScroller.forceFinished(true);
			mLastSpanX = ScaleGestureDetectorCompat.getCurrentSpanX(detector);
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float spanX = ScaleGestureDetectorCompat.getCurrentSpanX(detector);
			if (spanX > 0 && mLastSpanX > 0) {
				// f is the fraction of the plot width under the fingers' focus; that x is kept
				// under the fingers after the zoom.
				float f = (detector.getFocusX() - mPlot.left) / mPlot.width();
				float focus = mViewLeft + f * mViewSpan;
				// Example: span 20, with the fingers spreading from 200 to 400 px, gives 20 × 200
				// / 400 = 10. The result is then clamped between minInterval and maxSpan.
				mViewSpan = Math.max(mMinInterval, Math.min(maxSpan(), mViewSpan * mLastSpanX / spanX));
				mViewLeft = Math.max(lo(), Math.min(hi(), focus - f * mViewSpan));
				// Zooming back out to the whole data turns fitting on again.
				mFit = mViewSpan >= maxSpan();
				mFollow = atEnd();
				invalidate();
			}
			// Stored even when the step was skipped, so each ratio is taken against the previous
			// event.
			mLastSpanX = spanX;
			return true;
		}
	};
}
