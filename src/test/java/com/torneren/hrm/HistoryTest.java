/*
 * History-tab tests for trainings made through the app itself. run pairs the belt or reconnects
 * it, starts a training with the belt's first value, and adds the rest straight to the series with
 * timestamps 61 s apart. stop picks an activity type in the stop dialog. The tests then check list
 * rows and their order, the detail chart, and deletion by long press and from the chart's menu.
 */
package com.torneren.hrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 6: trainings the app saved, on the history tab; a chart of one; deleting. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	static final String BELT = PairTest.BELT;

	/**
	 * A training from the pulse tab: the belt's first value starts it; the host clock does not follow
	 * the looper, so the later samples (61 s apart) come with their times.
	 */
	static void run(AppHarness h, int... bpm) {
		// Only the first training needs a search; later ones restart from the pulse tab's action
		// button.
		if (h.main.getSensorState() == MainActivity.SensorState.UNPAIRED) {
			AppHarness.bluetooth(true);
			h.pair(BELT, BELT);
		} else {
			tab(h, 0);
			click(h, R.id.actionButton);
		}
		BluetoothGattCharacteristic ch = AppHarness.connect(BELT, true);
		AppHarness.pulse(BELT, ch, bpm[0]);
		HeartRateSeries s = h.main.getSeries();
		for (int i = 1; i < bpm.length; i++) {
			// The sample at index i is timed i * 61 s after the start, so seven values last 366 s
			// and show as "06 min".
			s.add(bpm[i], new Date(s.getStartTime().getTime() + i * 61000L));
		}
	}

	/** Stop on the pulse tab, then the activity type in the dialog. */
	static void stop(AppHarness h, int type) {
		tab(h, 0);
		click(h, R.id.stopButton);
		// The stop dialog is shown through a fragment transaction, which must run before the
		// dialog can be clicked.
		h.main.getFragmentManager().executePendingTransactions();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
		AppHarness.idle(0);
	}

	static void tab(AppHarness h, int index) {
		((TabHost) h.view(android.R.id.tabhost)).setCurrentTab(index);
		AppHarness.idle(0);
	}

	static void click(AppHarness h, int id) {
		((View) h.view(id)).performClick();
		AppHarness.idle(0);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static ListView open(AppHarness h, int row) {
		ListView list = h.view(android.R.id.list);
		// The row is taken from the list's child views, so it must already be laid out.
		list.performItemClick(list.getChildAt(row), row, row);
		AppHarness.idle(0);
		return list;
	}

	@Test
	public void savedTrainingsAreListedNewestFirstAndOpenInAChart() {
		ZonesTest.profile(80);
		AppHarness h = new AppHarness().start(true, false);
		// The average of 100 to 160 in steps of 10 is 130, the value shown in the row.
		run(h, 100, 110, 120, 130, 140, 150, 160);
		stop(h, 1);
		run(h, 90, 95); // running, over a minute, so already in the database
		tab(h, 2);
		ListView list = h.view(android.R.id.list);
		// The second training is still running, and the list still holds one row, the finished
		// cycling one.
		assertEquals(1, list.getChildCount());
		String start = text(list.getChildAt(0), android.R.id.text2);
		assertEquals("Cycling, 06 min , 130 bpm", text(list.getChildAt(0), android.R.id.text1));
		stop(h, 2);
		tab(h, 2);
		list = h.view(android.R.id.list);
		// After the stop, the newer walking training is first and the cycling one moves to row 1.
		assertEquals("Walking, 01 min , 92 bpm", text(list.getChildAt(0), android.R.id.text1));
		assertEquals(start, text(list.getChildAt(1), android.R.id.text2));

		open(h, 1);
		String[] shown = {"06 min", "78", "130", "155", "105", "Cycling", start};
		int[] ids = {R.id.activityDuration, R.id.caloriesBurned, R.id.heartRate, R.id.heartRateFromStart,
				R.id.heartRateBeforeEnd, R.id.activityType, R.id.startTimeLabel};
		for (int i = 0; i < ids.length; i++) {
			// Each value is read from the whole window, so the detail views must be on screen.
			assertEquals(shown[i], text(h.main.getWindow().getDecorView(), ids[i]));
		}
		click(h, R.id.buttonClose);
		// Close removes the chart view.
		assertNull(h.main.findViewById(R.id.buttonClose));
		open(h, 0);
		h.main.onBackPressed();
		AppHarness.idle(0);
		// The back key also closes the chart and returns to the list with both rows.
		assertNull(h.main.findViewById(R.id.buttonClose));
		assertEquals(2, ((ListView) h.view(android.R.id.list)).getChildCount());
	}

	@Test
	public void longPressAndChartMenuDeleteAndANewTrainingShowsOnlyItsOwnPulses() {
		AppHarness h = new AppHarness().start(true, false);
		run(h, 100, 110);
		stop(h, 0);
		run(h, 120, 130);
		stop(h, 3);
		tab(h, 2);
		ListView list = h.view(android.R.id.list);
		list.getChildAt(0).performLongClick();
		// Row 0 is the newer training, type 3; dialog item 0 deletes it and leaves the one saved
		// with type 0.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		AppHarness.idle(0);
		list = h.view(android.R.id.list);
		assertEquals(1, list.getChildCount());
		assertEquals("Running, 01 min , 105 bpm", text(list.getChildAt(0), android.R.id.text1));

		run(h, 140, 150, 160);
		stop(h, 5);
		tab(h, 2);
		open(h, 0);
		assertEquals("Fitness", text(h.main.getWindow().getDecorView(), R.id.activityType));
		Object[] series = ReflectionHelpers.getField(h.view(R.id.chart), "mSeries");
		// The chart of the third training holds only its own three samples.
		assertEquals(3, ((HeartRateSeries) series[0]).size());
		// The chart's menu deletes the open training, which leaves the same single row as before.
		shadowOf(h.main).getOptionsMenu().performIdentifierAction(R.id.menuDeleteRecord, 0);
		AppHarness.idle(0);
		list = h.view(android.R.id.list);
		assertEquals(1, list.getChildCount());
		assertEquals("Running, 01 min , 105 bpm", text(list.getChildAt(0), android.R.id.text1));
	}
}
