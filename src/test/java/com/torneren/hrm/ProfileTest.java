/*
 * Drives the profile tab the way a user does, then checks what the stored preferences, the
 * database, the window and a running training make of it. The helpers chain together: open
 * switches to the fifth tab and returns the SettingsFragment, click finds a preference's row in
 * that fragment's list and taps it, and choose, pick and birthday work inside the dialog that
 * click returns. Each step ends with AppHarness.idle, so posted work and listeners have run before
 * the asserts. Preferences and the default SharedPreferences read the same store, so a value set
 * on the screen shows through both.
 */
package com.torneren.hrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Job 9: the profile tab; and the age and unit rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	static final String BELT = "AA:BB:CC:DD:EE:01";

	/** A click on the fifth tab opens the settings screen. */
	static SettingsFragment open(AppHarness h) {
		((TabHost) h.view(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
		// Without this, the fragment transaction started by the tab click is still pending and
		// findFragmentByTag returns null.
		h.main.getFragmentManager().executePendingTransactions();
		AppHarness.idle(0);
		return (SettingsFragment) h.main.getFragmentManager().findFragmentByTag("profile");
	}

	/** A tap on the preference's row; returns its dialog, if it opens one. */
	static AlertDialog click(SettingsFragment f, String key) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compared by identity with the fragment's own Preference object, so the row is found
			// only while that fragment is shown; a key that is not on the screen leads to no click
			// at all.
			if (list.getAdapter().getItem(i) == f.findPreference(key)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		AppHarness.idle(0);
		// This is the latest dialog shown anywhere, so for a preference that opens none it is an
		// earlier dialog or null.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Chooses an entry of a list preference. */
	static void choose(SettingsFragment f, String key, int item) {
		ListView items = click(f, key).getListView();
		// The list dialog acts on the item click; item is the entry's position, as in choose(f,
		// "units", 1) for imperial in the later tests.
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
		AppHarness.idle(0);
	}

	/** Opens the preference's picker dialog, sets the pickers (ids numberPicker1, 2, ...) and presses OK. */
	static AlertDialog pick(SettingsFragment f, String key, int... values) {
		AlertDialog d = click(f, key);
		// There are only two picker ids, so more than two values fail with an
		// ArrayIndexOutOfBoundsException; with no values, OK stores whatever the dialog opened
		// with.
		int[] ids = {R.id.numberPicker1, R.id.numberPicker2};
		for (int i = 0; i < values.length; i++) {
			((NumberPicker) d.findViewById(ids[i])).setValue(values[i]);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(0);
		return d;
	}

	/**
	 * The date this many years back from now, then moved by plus in field: yearsAgo(34,
	 * Calendar.DAY_OF_MONTH, 1) is tomorrow, 34 years ago, a birthday not yet reached this year.
	 */
	static Calendar yearsAgo(int years, int field, int plus) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -years);
		c.add(field, plus);
		return c;
	}

	static void birthday(SettingsFragment f, Calendar c) {
		AlertDialog d = click(f, "birthday");
		// The DatePicker is the first child of the dialog's custom frame.
		DatePicker picker = (DatePicker) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(0);
	}

	static String summary(SettingsFragment f, String key) {
		return String.valueOf(f.findPreference(key).getSummary());
	}

	@Test
	public void eachSettingChangesThroughTheScreenAndShowsItsValue() throws Exception {
		AppHarness h = new AppHarness().start(true, false);
		SettingsFragment f = open(h);
		Preferences prefs = new Preferences(h.main);
		assertEquals(h.main.getPackageManager().getPackageInfo(h.main.getPackageName(), 0).versionName,
				summary(f, "app_version"));
		// Metric comes first, so the weight and height dialogs work in kg and m; the second
		// entries of the other lists then set female and athletic.
		choose(f, "units", 0);
		choose(f, "gender", 1);
		choose(f, "constitution", 1);
		assertEquals("Female|Athletic", summary(f, "gender") + "|" + summary(f, "constitution"));
		assertTrue(!prefs.isMale() && prefs.isAthletic());

		Calendar born = yearsAgo(30, Calendar.DAY_OF_MONTH, 0);
		birthday(f, born);
		assertEquals(DateFormat.getDateInstance().format(born.getTime()), summary(f, "birthday"));
		// A birthday exactly 30 years ago today counts as already reached.
		assertEquals(30f, prefs.getAge(), 0);

		// 80 and 5 are the whole and tenth parts, which give 80.5.
		AlertDialog d = pick(f, "weight", 80, 5);
		assertEquals("kg", ((TextView) d.findViewById(R.id.unitsTextView)).getText().toString());
		assertEquals("80.5 kg", summary(f, "weight"));
		// The weight history, newest first: column 0 is the date in milliseconds and column 1 the
		// weight, so the pick is also stored as a dated entry for today.
		try (Cursor weights = new HRMDbHelper().fetchWeightHistoryDESC(new HRMDbHelper().getReadableDatabase())) {
			assertEquals(80.5f, weights.getFloat(1), 0.001f);
			Calendar today = Calendar.getInstance();
			assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(today.getTime()),
					new SimpleDateFormat("yyyyMMdd", Locale.US).format(weights.getLong(0)));
		}
		// With no values, OK keeps the dialog's starting height, which the next line shows to be
		// 1.89 m.
		pick(f, "height");
		assertEquals("1.89 m|1.89", summary(f, "height") + "|" + prefs.getHeight());
		choose(f, "units", 1);
		// The stored values stay in kg and m and only the summaries convert: 80.5 kg times about
		// 2.2046 is 177.5 lb, and 1.89 m divided by 0.3048 is 6.20 ft.
		assertEquals("177.5 lb|6.20 ft", summary(f, "weight") + "|" + summary(f, "height"));

		pick(f, "resting_hr", 55);
		assertEquals("55|55", summary(f, "resting_hr") + "|" + prefs.getRestingHR());
		// Only the first picker is set, so only the first custom zone bound is checked.
		pick(f, "custom_zones", 100);
		assertEquals(100, prefs.getCustomZones()[0]);

		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Keep screen on starts set, so the flag is on the window before any click.
		assertEquals(keepOn, h.main.getWindow().getAttributes().flags & keepOn);
		click(f, "keep_screen_on");
		assertEquals(0, h.main.getWindow().getAttributes().flags & keepOn);
		// A change made elsewhere under the same key name reaches the app too.
		PreferenceManager.getDefaultSharedPreferences(h.main).edit().putBoolean("keep_screen_on", true).commit();
		// The window follows a commit to the default SharedPreferences as well, so it reacts to
		// the stored key and not only to clicks on the screen.
		assertEquals(keepOn, h.main.getWindow().getAttributes().flags & keepOn);
		// Turns keep screen on back off through the store, which the final assert expects.
		PreferenceManager.getDefaultSharedPreferences(h.main).edit().putBoolean("keep_screen_on", false).commit();
		// Each click flips a checkbox; both of these start on, so one click each turns them off.
		click(f, "work_in_background");
		click(f, "only_fat_burning");
		assertTrue(!prefs.shouldKeepScreenOn() && !prefs.shouldWorkInbackground() && !prefs.showOnlyFatBurningActivity());
	}

	@Test
	public void profileChangesReachTheRunningTrainingAndPebble() {
		AppHarness h = new AppHarness().start(true, false);
		AppHarness.bluetooth(true);
		h.pair(BELT, BELT);
		AppHarness.pulse(BELT, AppHarness.connect(BELT, true), 120);
		// The series is held before the profile changes, so the asserts show that the running
		// series itself takes the new weight and age.
		HeartRateSeries training = h.main.getSeries();
		SettingsFragment f = open(h);
		choose(f, "units", 0);
		pick(f, "weight", 90, 0);
		// A day past the 40th birthday, so the age is a whole 40.
		birthday(f, yearsAgo(40, Calendar.DAY_OF_MONTH, -1));
		assertEquals(90f, training.getWeight(), 0);
		assertEquals(40f, training.getAge(), 0);

		// Send to Pebble starts off here: the first click broadcasts START and the second STOP,
		// which are the last two broadcasts, in that order.
		click(f, "send_to_pebble");
		click(f, "send_to_pebble");
		List<Intent> sent = shadowOf(h.app).getBroadcastIntents();
		assertEquals("com.getpebble.action.app.START", sent.get(sent.size() - 2).getAction());
		assertEquals("com.getpebble.action.app.STOP", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void karvonenNeedsARestingPulse() {
		AppHarness h = new AppHarness().start(true, false);
		SettingsFragment f = open(h);
		Preferences prefs = new Preferences(h.main);
		// choose uses CALC_METHOD_KARVONEN as the list position, so the constant and the order of
		// the entries must agree.
		choose(f, "zones_calc_meth", Preferences.CALC_METHOD_KARVONEN);
		// With no resting pulse stored, the choice is refused with this toast.
		assertEquals(h.main.getString(R.string.settings_screen_ZoneCalcMethodKarvonen___enter_resting_hr),
				ShadowToast.getTextOfLatestToast());
		// The refused choice leaves both the summary and the stored method at Simple.
		assertEquals("Simple", summary(f, "zones_calc_meth"));
		assertEquals(Preferences.CALC_METHOD_SIMPLE, prefs.getZonesCalcMethod());
		// Once a resting pulse of 60 is stored, the same choice is kept.
		pick(f, "resting_hr", 60);
		choose(f, "zones_calc_meth", Preferences.CALC_METHOD_KARVONEN);
		assertEquals("Karvonen", summary(f, "zones_calc_meth"));
		assertEquals(Preferences.CALC_METHOD_KARVONEN, prefs.getZonesCalcMethod());
	}

	/** Whole years, one less until this year's birthday has come; 0 without a birthday. The zones' maximum pulse follows. */
	@Test
	public void ageCountsWholeYearsSinceTheBirthday() {
		AppHarness h = new AppHarness().start(true, false);
		Preferences prefs = new Preferences(h.main);
		// With no birthday stored, the age is 0.
		assertEquals(0f, prefs.getAge(), 0);
		// Each row is {field, shift, expected age}: the birthday 34 years back, moved a day or a
		// month either way; a date still ahead this year gives 33.
		int[][] cases = {{Calendar.DAY_OF_MONTH, 0, 34}, {Calendar.DAY_OF_MONTH, -1, 34},
				{Calendar.DAY_OF_MONTH, 1, 33}, {Calendar.MONTH, 1, 33}, {Calendar.MONTH, -1, 34}};
		for (int[] c : cases) {
			// Stored as yyyy.MM.dd text, the form the profile screen writes.
			String day = new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(yearsAgo(34, c[0], c[1]).getTime());
			PreferenceManager.getDefaultSharedPreferences(h.main).edit().putString("birthday", day).commit();
			// The date string is the failure message, so a failing case names itself.
			assertEquals(day, c[2], prefs.getAge(), 0);
		}
		// After the loop the last case, age 34, is in force.
		assertEquals(185, prefs.getUserMaxHeartRate());
	}

	/** Preferences kept only in memory bring their values back when the screen is rebuilt. */
	@Test
	public void unsavedPulseAndZonesSurviveRecreation() {
		Context c = RuntimeEnvironment.getApplication();
		// The second pulse and the second zones stand for the preferences made when the screen is
		// rebuilt.
		NumberPreference pulse = new NumberPreference(c, null), pulseAgain = new NumberPreference(c, null);
		CustomZonesPreference zones = new CustomZonesPreference(c, null), zonesAgain = new CustomZonesPreference(c, null);
		for (Preference p : new Preference[] {pulse, pulseAgain, zones, zonesAgain}) {
			// Not persistent: the values live only in the preference objects, so restoring them
			// must come from the saved instance state.
			p.setPersistent(false);
		}
		// A picker change followed by OK, as the dialog would report them.
		pulse.onValueChanged(65);
		pulse.onDialogClosed(true);
		pulseAgain.onRestoreInstanceState(pulse.onSaveInstanceState());
		assertEquals("65", pulseAgain.getSummary());
		zones.onZonesChanged(new int[] {95, 115, 125, 135, 145});
		zones.onDialogClosed(true);
		zonesAgain.onRestoreInstanceState(zones.onSaveInstanceState());
		// Building the dialog view of the restored preference shows the restored first zone.
		assertEquals(95, ((NumberPicker) zonesAgain.onCreateDialogView().findViewById(R.id.numberPicker1)).getValue());
	}

	/** In imperial units the dialogs show lb and ft from the stored kg and m, and store their picks back in kg and m. */
	@Test
	public void imperialDialogsConvertToAndFromKilogramsAndMetres() {
		AppHarness h = new AppHarness().start(true, false);
		SettingsFragment f = open(h);
		Preferences prefs = new Preferences(h.main);
		choose(f, "units", 1);
		// The dialog opens on 154.3 lb, which is 70 kg converted, and the whole-pound picker goes
		// up to 661, about 300 kg.
		AlertDialog d = click(f, "weight");
		NumberPicker lb = (NumberPicker) d.findViewById(R.id.numberPicker1);
		assertEquals("154.3 lb max 661", lb.getValue() + "." + ((NumberPicker) d.findViewById(R.id.numberPicker2)).getValue()
				+ " " + ((TextView) d.findViewById(R.id.unitsTextView)).getText() + " max " + lb.getMaxValue());
		// Cancel leaves the stored weight as it was.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// 176.4 lb divided by about 2.2046 gives 80.01 kg, which is stored in kg.
		pick(f, "weight", 176, 4);
		assertEquals(80.01f, prefs.getWeight(), 0.01f);
		assertEquals("176.4 lb", summary(f, "weight"));
		// A pick of 0.0 lb is not stored: the weight stays at 80.01 kg.
		pick(f, "weight", 0, 0);
		assertEquals(80.01f, prefs.getWeight(), 0.01f);

		// 6.20 ft is 1.89 m converted; the second picker holds hundredths of a foot.
		d = click(f, "height");
		assertEquals("6.20 ft", ((NumberPicker) d.findViewById(R.id.numberPicker1)).getValue() + "."
				+ ((NumberPicker) d.findViewById(R.id.numberPicker2)).getValue() + " "
				+ ((TextView) d.findViewById(R.id.unitsTextView)).getText());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// 5.90 ft times 0.3048 is 1.798 m.
		pick(f, "height", 5, 90);
		assertEquals(1.798f, prefs.getHeight(), 0.001f);
		assertEquals("5.90 ft", summary(f, "height"));
	}
}
