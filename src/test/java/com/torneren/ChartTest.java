/*
 * Robolectric tests of the interactive line chart. They cover the saved-training chart on the
 * history tab, including drag, rubber-band rebound and pinch zoom with its minimum span. They also
 * check the zone band drawn on the zones tab and how each y axis picks its range. Helpers start
 * the app on a tab, draw the chart onto a canvas that records rectangles, and send synthetic one-
 * or two-finger touch events. Every helper advances the main looper by hand, because nothing on it
 * runs until the test idles it.
 */
package com.torneren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import com.torneren.hrm.HeartRateSeries;
import com.torneren.hrm.MainActivity;
import com.torneren.hrm.Preferences;
import com.torneren.hrm.R;
import com.torneren.hrm.SimpleSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Issue 3: the interactive line chart on the app's tabs, its y ranges, zone band and gestures. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {
	static void idle(long ms) {
		// The main looper runs only when idled, so queued messages and animation frames run here,
		// up to ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The launcher start, then a click on tab index. */
	static MainActivity tab(int index) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume before the tab click.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		// Runs the tab's fragment transaction now instead of when the looper reaches it.
		main.getFragmentManager().executePendingTransactions();
		idle(0);
		return main;
	}

	/** Draws the chart as the screen does and returns the rectangles drawn: the zone band. */
	static List<RectF> draw(InteractiveLineGraphView chart) {
		List<RectF> rects = new ArrayList<>();
		// Only the four-float drawRect overload is recorded; rectangles drawn through other
		// overloads are not returned.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(float l, float t, float r, float b, Paint p) {
				rects.add(new RectF(l, t, r, b));
			}
		});
		return rects;
	}

	/**
	 * Keeps the down time of the current gesture, because every event after ACTION_DOWN must carry
	 * the same down time.
	 */
	static long down;

	/** One touch event with a finger at each x, then a 20 ms frame. */
	static void touch(InteractiveLineGraphView chart, int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			// All fingers sit at mid-height, so only horizontal movement is tested.
			coords[i].y = chart.getHeight() / 2f;
		}
		// The down time is renewed only on ACTION_DOWN.
		down = action == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : down;
		chart.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, props, coords,
				0, 0, 1, 1, 0, 0, 0, 0));
		idle(20);
	}

	/** Frames until a rebound has run out. */
	static void settle(InteractiveLineGraphView chart) {
		// 100 frames of 16 ms give 1.6 s of computeScroll calls.
		for (int i = 0; i < 100; i++) {
			chart.computeScroll();
			idle(16);
		}
	}

	@Test
	public void savedTrainingShowsWholeAndDragsAndPinchesWithinIt() {
		HeartRateSeries saved = new HeartRateSeries(true, 80, 40, 0);
		// 601 samples 2 s apart give 600 intervals, which is the 1200 s span expected below.
		// Values cycle from 100 to 129.
		for (int i = 0; i <= 600; i++) {
			saved.add(100 + i % 30, new Date(1_000_000L + i * 2000L));
		}
		saved.save(true);
		MainActivity main = tab(2);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		idle(0);
		InteractiveLineGraphView chart = (InteractiveLineGraphView) main.findViewById(R.id.chart);
		draw(chart);
		// With the whole training shown, the view starts at 0 and spans it all.
		assertEquals(0, chart.mViewLeft, 0);
		assertEquals(1200, chart.mViewSpan, 0);
		assertArrayEquals(new float[] {40, new Preferences(main).getUserMaxHeartRate()}, chart.yRange(0), 0);

		float x = chart.getWidth() / 2f;
		touch(chart, MotionEvent.ACTION_DOWN, x);
		for (int i = 1; i <= 4; i++) {
			// Four moves of 25 px give a 100 px drag to the right, which pulls the view before the
			// start.
			touch(chart, MotionEvent.ACTION_MOVE, x + i * 25);
		}
		// At full speed, 100 px would shift the view by 100 * 1200 / width seconds, so the left
		// edge must stay between that and 0.
		assertTrue("past the start at half speed", chart.mViewLeft < 0 && chart.mViewLeft > -100 * 1200 / chart.getWidth());
		touch(chart, MotionEvent.ACTION_UP, x + 100);
		settle(chart);
		// After release and the settle frames, the rebound brings the left edge back to the start.
		assertEquals(0, chart.mViewLeft, 0);

		// Puts pointer index 1 into the action's index bits, so the pointer events refer to the
		// second finger.
		int pointer2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(chart, MotionEvent.ACTION_DOWN, x - 100);
		touch(chart, MotionEvent.ACTION_POINTER_DOWN | pointer2, x - 100, x + 100);
		for (int i = 1; i <= 4; i++) {
			// The fingers move from 200 px apart to 400 px apart, which zooms in around the
			// middle.
			touch(chart, MotionEvent.ACTION_MOVE, x - 100 - i * 25, x + 100 + i * 25);
		}
		assertTrue("zoomed in", chart.mViewSpan < 1000 && chart.mViewLeft > 0);
		float left = chart.mViewLeft;
		// After the pinch, both fingers are lifted and a plain drag starts; the view must keep its
		// zoomed left edge and then move right.
		touch(chart, MotionEvent.ACTION_POINTER_UP | pointer2, x - 200, x + 200);
		touch(chart, MotionEvent.ACTION_UP, x - 200);
		touch(chart, MotionEvent.ACTION_DOWN, x);
		// Dragging left by 80 px shows later data, so mViewLeft grows.
		touch(chart, MotionEvent.ACTION_MOVE, x - 60);
		touch(chart, MotionEvent.ACTION_MOVE, x - 80);
		assertTrue("dragged to later data", chart.mViewLeft > left);
		touch(chart, MotionEvent.ACTION_UP, x - 80);

		touch(chart, MotionEvent.ACTION_DOWN, x - 100);
		touch(chart, MotionEvent.ACTION_POINTER_DOWN | pointer2, x - 100, x + 100);
		for (int i = 1; i <= 8; i++) {
			// Each move doubles the spread until the fingers are 51200 px apart, far more zoom
			// than allowed, so the span must stop at its minimum.
			touch(chart, MotionEvent.ACTION_MOVE, x - (100 << i), x + (100 << i));
		}
		assertEquals("never narrower than minInterval", 60, chart.mViewSpan, 0);
	}

	@Test
	public void chosenZoneIsABandOnTheZonesChartAndNoZoneClearsIt() {
		MainActivity main = tab(1);
		InteractiveLineGraphView chart = (InteractiveLineGraphView) main.findViewById(R.id.chart);
		RectF[] bands = new RectF[2];
		for (int zone = 0; zone < 3; zone++) {
			((Button) main.findViewById(R.id.chooseZoneButton)).performClick();
			idle(0);
			ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			// Dialog items 1 and 2 pick the first two zones; item 0 picks none and must clear the
			// band.
			int item = zone == 2 ? 0 : zone + 1;
			items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
			idle(0);
			List<RectF> drawn = draw(chart);
			if (zone < 2) {
				bands[zone] = drawn.get(0);
			}
			// A chosen zone draws one rectangle and no zone draws none.
			assertEquals(zone < 2 ? 1 : 0, drawn.size());
		}
		int max = new Preferences(main).getUserMaxHeartRate();
		int[] warmUp = HeartRateSeries.calculateHeartZone(0, 0, max, 0);
		int[] fat = HeartRateSeries.calculateHeartZone(0, 1, max, 0);
		// y grows downward, so the first zone's top edge equals the second zone's bottom edge,
		// which puts the first band directly below the second.
		assertEquals(bands[0].top, bands[1].bottom, 0.01);
		// The ratio of the band heights must equal the ratio of the zones' bpm widths, which shows
		// the y scale is linear.
		assertEquals((warmUp[1] - warmUp[0]) / (float) (fat[1] - fat[0]), bands[0].height() / bands[1].height(), 0.01);
		assertEquals(bands[0].width(), bands[1].width(), 0);
	}

	/** Set bounds, else the layout's attributes, else the series' getYRange, else 0..1; max stays above min. */
	@Test
	public void yRangeOfEachAxisAndTheObservedSeries() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InteractiveLineGraphView report = (InteractiveLineGraphView) LayoutInflater.from(activity)
				.inflate(R.layout.fragment_report, null).findViewById(R.id.chart);
		InteractiveLineGraphView pulse = (InteractiveLineGraphView) LayoutInflater.from(activity)
				.inflate(R.layout.fragment_heart_rate, null).findViewById(R.id.chart);
		// Axis 2 of the report layout takes its range from the layout's attributes.
		assertArrayEquals(new float[] {0, 0.5f}, report.yRange(2), 0);
		report.setMaxY(2, 0.3f);
		// max is set before min, so at no step is the max below the min.
		report.setMinY(2, 0.1f);
		assertArrayEquals(new float[] {0.1f, 0.3f}, report.yRange(2), 0);

		HeartRateSeries live = new HeartRateSeries(true, 80, 40, 0);
		SimpleSeries<Integer> weights = new SimpleSeries<>(new ArrayList<>(Arrays.asList(-2, 7)));
		pulse.setSeries(1, weights);
		pulse.setSeries(2, live);
		// Axis 1 takes its range from the series: the weights run from -2 to 7.
		assertArrayEquals(new float[] {-2, 7}, pulse.yRange(1), 0);
		// An empty series falls back to the range 0 to 1.
		assertArrayEquals(new float[] {0, 1}, pulse.yRange(2), 0);
		pulse.setMinY(0, 250);
		// A minimum of 250 lies above the axis' maximum, so the maximum becomes 251 to stay above
		// the minimum.
		assertArrayEquals(new float[] {250, 251}, pulse.yRange(0), 0);

		HeartRateSeries next = new HeartRateSeries(true, 80, 40, 0);
		pulse.setSeries(2, next);
		// Replacing the series on an axis removes the chart as observer of the old one and adds it
		// to the new one.
		assertEquals(0, live.countObservers());
		assertEquals(1, next.countObservers());
	}
}
