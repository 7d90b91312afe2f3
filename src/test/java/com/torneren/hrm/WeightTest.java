/*
 * Drives the weight tab through AppHarness under Robolectric and checks three things: entering a
 * weight, the history list's edit and delete, and the 60-day series from
 * HRMDbHelper.getFatBurningSeries. The helpers write training rows straight into the "series"
 * table, press views and dialog buttons, read history rows as pipe-joined text, and catch the
 * chart's drawn paths by colour. Every test runs with UTC as the default zone, set before it and
 * reset after it, and the clock-change test swaps in a zone of its own. All entries are placed
 * relative to the current time, so the expected strings are built with the same helpers.
 */
package com.torneren.hrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import com.torneren.AbstractSeries;
import com.torneren.InteractiveLineGraphView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: the weight tab's report, weight entry and weight history; the 60-day series rules. */
@RunWith(RobolectricTestRunner.class)
public class WeightTest {
	static final TimeZone ZONE = TimeZone.getDefault();

	/** Days and hours of the tests' entries are taken in a fixed zone. */
	@Before
	public void utc() {
		// Calendar.getInstance and SimpleDateFormat both take the default zone when they are
		// created, so the saved entries and the expected row strings agree on day and hour.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void zone() {
		TimeZone.setDefault(ZONE);
	}

	/**
	 * Moves back that many days from now and sets only the hour, so minutes and seconds stay as
	 * they are now; a negative count moves forward, e.g. day(3, 7) is three days ago at 07:mm.
	 */
	static Calendar day(int back, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -back);
		c.set(Calendar.HOUR_OF_DAY, hour);
		return c;
	}

	/** A saved training that day: its duration and fat-burning minutes (simple; Karvonen twice that). */
	static void training(int back, long minutes, long fbMinutes) {
		Calendar c = day(back, 10);
		ContentValues v = new ContentValues();
		// The table keeps the day as dd/MM/yyyy text and the start as epoch millis, both taken
		// from the same calendar at 10:00.
		v.put("begin_date", new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()));
		v.put("start_time", c.getTimeInMillis());
		// Minutes become milliseconds, e.g. 60 minutes is 3,600,000.
		v.put("duration", minutes * 60000);
		v.put("fb_time_simple", fbMinutes * 60000);
		v.put("fb_time_karv", 2 * fbMinutes * 60000);
		SQLiteDatabase db = new HRMDbHelper().getWritableDatabase();
		db.insert("series", null, v);
		db.close();
	}

	/**
	 * Returns the decor view of the latest dialog Robolectric has seen, which may be one shown
	 * earlier; it returns null only if no dialog was shown at all.
	 */
	static View click(View root, int id) {
		root.findViewById(id).performClick();
		AppHarness.idle(0);
		return ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Sets the pickers of the open weight dialog (id, value pairs) and presses OK. */
	static void pickAndOk(int... idValue) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < idValue.length; i += 2) {
			((NumberPicker) d.findViewById(idValue[i])).setValue(idValue[i + 1]);
		}
		// Pickers are set first so that OK saves their values; an odd number of arguments would
		// throw at idValue[i + 1].
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(0);
	}

	static String row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row; the seven columns are joined,
		// each followed by '|'.
		View r = list.getAdapter().getView(i, null, list);
		StringBuilder b = new StringBuilder();
		for (int id : new int[] {R.id.date, R.id.dayOfWeek, R.id.timeOfDay, R.id.weight, R.id.fat, R.id.muscle, R.id.bmi}) {
			b.append(((TextView) r.findViewById(id)).getText()).append('|');
		}
		return b.toString();
	}

	static String date(Calendar c) {
		// Produces the first two columns, date and weekday, with the same '|' that row() puts
		// between them.
		return new SimpleDateFormat("d MMM yy|EEEE").format(c.getTime());
	}

	static float last(AbstractSeries s) {
		return s.getY(s.size() - 1);
	}

	/** The points of the lines drawn in that colour when the chart draws as the screen does. */
	static List<ShadowPath.Point> drawn(InteractiveLineGraphView chart, int color) {
		List<ShadowPath.Point> points = new ArrayList<>();
		// The bitmap takes the chart's size, so the chart must already be laid out, because
		// createBitmap rejects a zero width or height; only drawPath is caught, filtered by paint
		// colour.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawPath(Path path, Paint paint) {
				if (paint.getColor() == color) {
					points.addAll(shadowOf(path).getPoints());
				}
			}
		});
		return points;
	}

	@Test
	public void enterWeightPlotsItAndHistoryListsEditsAndDeletesInPounds() {
		AppHarness h = new AppHarness().start(true, false);
		Preferences prefs = new Preferences(h.main);
		prefs.setUseImperial(true);
		// Height 2 makes the expected BMI easy to check: 80 / 2² = 20.0, and 81 / 2² = 20.25,
		// which shows as 20.3.
		PreferenceManager.getDefaultSharedPreferences(h.main).edit().putFloat("height", 2f).commit();
		new HRMDbHelper().saveWeightAndFat(81, 0.25f, 0.38f, day(3, 7));
		new HRMDbHelper().saveWeightAndFat(80, 0.24f, 0.39f, day(1, 14));
		training(0, 60, 30);
		TabHost tabs = h.view(android.R.id.tabhost);
		// The fourth tab holds the weight report.
		tabs.getTabWidget().getChildTabViewAt(3).performClick();
		AppHarness.idle(0);
		View root = h.main.getWindow().getDecorView();

		click(root, R.id.buttonEnterWeight);
		// 176 and 4 enter 176.4 lb, and 22 and 5 enter 22.5 % fat; 176.4 / 2.2046 ≈ 80.01 kg,
		// which is what the preference holds.
		pickAndOk(R.id.numberPicker1, 176, R.id.numberPicker2, 4, R.id.numberPickerFat1, 22, R.id.numberPickerFat2, 5);
		assertEquals(80.01f, prefs.getWeight(), 0.01f);
		AbstractSeries[] plot = ReflectionHelpers.getField(h.view(R.id.chart), "mSeries");
		// Entries three days ago, one day ago and today give four daily points, days 3, 2, 1 and
		// 0. Series 0 is hours, 1 is weight and 2 is fat.
		assertEquals(4, plot[1].size());
		assertEquals(176.4f, last(plot[1]), 0.01f);
		assertEquals(0.225f, last(plot[2]), 0.001f);
		// Today's training has 30 fat-burning minutes of 60, so the last hours point is 0.5.
		assertEquals(0.5f, last(plot[0]), 0.001f);
		List<ShadowPath.Point> weightLine = drawn(h.view(R.id.chart), 0xFF2080D0);
		ShadowPath.Point from = weightLine.get(weightLine.size() - 2), today = weightLine.get(weightLine.size() - 1);
		// The last two points of the weight line must differ in x, so the final day's change is
		// drawn as a slope.
		assertTrue("the last day's weight change is a slope, not a stroke on the edge", from.getX() < today.getX());

		click(root, R.id.buttonShowHistory);
		ListView list = h.view(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// The new entry comes first and is matched by suffix only, since its date and time depend
		// on now; its muscle column is empty.
		assertEquals(true, row(list, 0).endsWith("|176.4|22.5||20.0|"));
		// The stored kilograms show in pounds (80 → 176.4, 81 → 178.6), and 14:00 is labelled day
		// while 07:00 is labelled morning.
		assertEquals(date(day(1, 14)) + "|day|176.4|24.0|39.0|20.0|", row(list, 1));
		assertEquals(date(day(3, 7)) + "|morning|178.6|25.0|38.0|20.3|", row(list, 2));

		list.performItemClick(list.getChildAt(1), 1, 1);
		AppHarness.idle(0);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_fat);
		pickAndOk(R.id.numberPickerFat1, 30, R.id.numberPickerFat2, 0);
		// Only the fat column changes, from 24.0 to 30.0; weight, muscle and BMI keep their
		// values.
		assertEquals(date(day(1, 14)) + "|day|176.4|30.0|39.0|20.0|", row(list, 1));

		list.performItemClick(list.getChildAt(1), 1, 1);
		AppHarness.idle(0);
		// Delete opens a second, confirming dialog, and its own btn_delete removes the row.
		View confirm = click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_delete);
		click(confirm, R.id.btn_delete);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(date(day(3, 7)) + "|morning|178.6|25.0|38.0|20.3|", row(list, 1));

		// The preference is changed before leaving the history, so the rebuilt chart uses it.
		PreferenceManager.getDefaultSharedPreferences(h.main).edit().putBoolean("only_fat_burning", false).commit();
		h.main.onBackPressed();
		AppHarness.idle(0);
		assertNull(h.main.findViewById(android.R.id.list));
		plot = ReflectionHelpers.getField(h.view(R.id.chart), "mSeries");
		// With only_fat_burning off, the hours series counts the whole 60-minute training, 1.0
		// instead of 0.5.
		assertEquals(1.0f, last(plot[0]), 0.001f);
		click(root, R.id.imageViewInfo);
		assertEquals(WeightInfoActivity.class.getName(),
				shadowOf(h.main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void seriesCoverSixtyDaysOfDailyHoursWeightAndFat() {
		AppHarness h = new AppHarness().start(true, false);
		Preferences prefs = new Preferences(h.main);
		prefs.setUseImperial(false);
		HRMDbHelper db = new HRMDbHelper();
		db.saveWeightAndFat(77, 0.18f, 0.4f, day(0, 8));
		AbstractSeries[] s = db.getFatBurningSeries(-1);
		// A single entry today still gives two points.
		assertEquals(2, s[1].size());
		assertEquals(77f, s[1].getY(0), 0);
		assertEquals(0.18f, s[2].getY(0), 0.0001f);

		db.saveWeightAndFat(80, 0.2f, 0.4f, day(70, 8));
		db.saveWeightAndFat(78, 0.19f, 0.4f, day(5, 8));
		training(4, 90, 30);
		training(4, 30, 15);
		training(1, 60, 20);
		s = db.getFatBurningSeries(-1);
		assertEquals(60, s[0].size());
		assertEquals(60, s[1].size());
		// Index 52 is seven days ago, in a 60-point series that ends today. Day −4 has 90 + 30
		// minutes, which is 2 hours. Day −1 has 60 minutes, which is 1 hour.
		float[] hours = {0, 0, 2, 2, 0, 1, 1, 0}; // days -7 .. 0; a day before one with hours takes them too
		// The 80 kg entry from day 70 lies outside the window and is not carried in, so days
		// before the day −5 entry are 0. The 78 kg value is then carried forward until today's 77.
		float[] kg = {0, 0, 78, 78, 78, 78, 78, 77};
		for (int i = 0; i < 8; i++) {
			assertEquals(hours[i], s[0].getY(52 + i), 0.001f);
			assertEquals(kg[i], s[1].getY(52 + i), 0.001f);
		}
		assertEquals(0f, s[1].getY(0), 0);
		assertEquals(0.19f, s[2].getY(55), 0.0001f);
		s = db.getFatBurningSeries(Preferences.CALC_METHOD_KARVONEN);
		// Karvonen counts twice the fat-burning minutes, 2 × (30 + 15) = 90 minutes, which is 1.5
		// h; the simple method at 215 gives 45 minutes, which is 0.75 h.
		assertEquals(1.5f, s[0].getY(55), 0.001f);
		prefs.setUseImperial(true);
		s = db.getFatBurningSeries(Preferences.CALC_METHOD_SIMPLE);
		assertEquals(0.75f, s[0].getY(55), 0.001f);
		// Imperial units change only the weight series into pounds; the fat fraction stays the
		// same.
		assertEquals(78 * 2.2046225f, s[1].getY(55), 0.01f);
		assertEquals(0.19f, s[2].getY(55), 0.0001f);
	}

	/** Clocks went forward 20 days ago: later days still meet their own weight and hours. */
	@Test
	public void seriesFollowLocalDaysAcrossAClockChange() {
		Calendar change = day(20, 0), back = day(-100, 0);
		// Raw offset one hour, with two hours of daylight saving from midnight on the day 20 days
		// ago until 100 days ahead. The change and back calendars were taken while the zone was
		// still UTC, and only their month and day are used.
		TimeZone.setDefault(new SimpleTimeZone(3600000, "Summer", change.get(Calendar.MONTH), change.get(Calendar.DAY_OF_MONTH),
				0, 7200000, back.get(Calendar.MONTH), back.get(Calendar.DAY_OF_MONTH), 0, 7200000));
		new Preferences(HRMApplication.getAppContext()).setUseImperial(false);
		HRMDbHelper db = new HRMDbHelper();
		db.saveWeightAndFat(80, 0.2f, 0.4f, day(30, 8));
		db.saveWeightAndFat(78, 0.19f, 0.4f, day(10, 8));
		training(5, 60, 30);
		AbstractSeries[] s = db.getFatBurningSeries(-1);
		// Entries from 30 days ago up to today give 31 points; index 20 is ten days ago, the first
		// day at 78 kg, and index 25 is the training five days ago.
		assertEquals(31, s[1].size());
		assertEquals(80f, s[1].getY(19), 0);
		assertEquals(78f, s[1].getY(20), 0);
		assertEquals(0.19f, s[2].getY(20), 0.0001f);
		assertEquals(1f, s[0].getY(25), 0.001f);
	}
}
