/*
 * Checks target heart-rate zones. On the second tab, a zone is chosen from a dialog; it must come
 * back after the activity is rebuilt and set the chart's mZoneLow and mZoneHigh band fields, read
 * by reflection. With a simulated belt connected, it must start below or above beeps, which are
 * observed through ShadowMediaPlayer. A missing profile must show a hint instead. The last test
 * calls Preferences and HeartRateSeries.calculateHeartZone directly for each method's bounds.
 * Settings are written straight into the default shared preferences, and tab, click and pairing
 * steps come from HistoryTest, PairTest and AppHarness.
 */
package com.torneren.hrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job 5: a target zone on the zones tab, its band on the chart and its beeps; the zone bounds of each method. */
@RunWith(RobolectricTestRunner.class)
public class ZonesTest {

	static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/** A man who turned 40 yesterday: maximum pulse 181. */
	static void profile(float weight) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -40);
		// The extra day keeps the age at exactly 40 whatever the time of day.
		c.add(Calendar.DAY_OF_MONTH, -1);
		prefs().putString("birthday", new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(c.getTime()))
				.putFloat("weight", weight).commit();
	}

	static void choose(AppHarness h, int item) {
		HistoryTest.click(h, R.id.chooseZoneButton);
		// The chooser opens through a fragment transaction, so it is run before the latest alert
		// dialog is looked up.
		h.main.getFragmentManager().executePendingTransactions();
		// Item i selects zone i − 1, e.g. item 2 gives zone 1, and item 0 clears the zone to −1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppHarness.idle(0);
	}

	/** Zone name, remembered zone and the band on the chart. */
	static String zone(AppHarness h) {
		View chart = h.view(R.id.chart);
		return ((TextView) h.view(R.id.targetZoneValue)).getText() + " " + new Preferences(h.main).getSelectedZone() + " "
				+ ReflectionHelpers.getField(chart, "mZoneLow") + ".." + ReflectionHelpers.getField(chart, "mZoneHigh");
	}

	static String playing(List<ShadowMediaPlayer> players) {
		String s = "";
		for (ShadowMediaPlayer p : players) {
			// Each player is listed by its raw resource name, in creation order, with + while
			// started and − otherwise.
			s += RuntimeEnvironment.getApplication().getResources().getResourceEntryName(p.getSourceResId())
					+ (p.getState() == STARTED ? "+ " : "- ");
		}
		return s;
	}

	@Test
	public void chosenZoneIsShownRememberedDrawnAndBeepsWhileOutOfZone() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		for (int raw : new int[] {R.raw.beep_above, R.raw.beep_below}) {
			// Registering a 1000 ms length for both raw sounds lets the shadow players prepare and
			// play them; each beep then ends after one second.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.torneren.hrm/" + raw),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		profile(80);
		AppHarness h = new AppHarness().start(true, false);
		HistoryTest.tab(h, 1);
		choose(h, 2);
		// Simple method with a maximum of 181: 0.6 × 181 = 108.6 and 0.7 × 181 = 126.7, cut down
		// to 108..126.
		assertEquals("Fat burning 1 108..126", zone(h));
		HistoryTest.click(h, R.id.switchBelow);
		HistoryTest.click(h, R.id.switchAbove);
		HistoryTest.click(h, R.id.switchNoData);

		// A new harness rebuilds the activity, so the zone and switches must be read back from
		// storage.
		h.controller.pause().stop().destroy();
		h = new AppHarness().start(true, false);
		assertEquals("Fat burning 1 108..126", zone(h));
		for (int id : new int[] {R.id.switchAbove, R.id.switchBelow, R.id.switchNoData}) {
			// After the restart, above and below are expected on and no-data off.
			assertEquals(id != R.id.switchNoData, ((Checkable) h.view(id)).isChecked());
		}

		prefs().putString("zones_calc_meth", "1").putInt("resting_hr", 60).commit();
		HistoryTest.tab(h, 0);
		AppHarness.bluetooth(true);
		h.pair(PairTest.BELT, PairTest.BELT);
		BluetoothGattCharacteristic ch = AppHarness.connect(PairTest.BELT, true);
		HistoryTest.tab(h, 1);
		// Karvonen with rest 60: the reserve is 181 − 60 = 121, so 60 + 0.6 × 121 = 132.6 and 60 +
		// 0.7 × 121 = 144.7, cut to 132..144.
		assertEquals("Fat burning 1 132..144", zone(h));
		AppHarness.pulse(PairTest.BELT, ch, 131);
		assertEquals("beep_below+ ", playing(players));
		AppHarness.idle(1500);
		// The 1000 ms sound has ended after 1.5 s, and the below beep starts again by 3 s.
		assertEquals("beep_below- ", playing(players));
		AppHarness.idle(1500);
		assertEquals("beep_below+ ", playing(players));
		AppHarness.idle(1100);
		AppHarness.pulse(PairTest.BELT, ch, 145);
		// 145 is above 144, so the below player stops and a second player starts the above sound.
		assertEquals("beep_below- beep_above+ ", playing(players));
		// 144 is the top of the band and counts as inside, so no further beep is expected.
		AppHarness.pulse(PairTest.BELT, ch, 144);
		AppHarness.idle(2500); // past the next below (3 s) and above (2 s) beeps
		assertEquals("beep_below- beep_above- ", playing(players));
	}

	@Test
	public void withoutProfileAHintShowsAndKarvonenWithoutRestRefusesAZone() {
		AppHarness h = new AppHarness().start(true, false);
		HistoryTest.tab(h, 1);
		int[] ids = {R.id.fillProfileView, R.id.chooseZoneButton, R.id.targetZoneValue};
		for (int i = 0; i < 3; i++) {
			assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, ((View) h.view(ids[i])).getVisibility());
		}
		profile(80);
		prefs().putString("zones_calc_meth", "1").commit();
		HistoryTest.tab(h, 0);
		// Leaving the tab and coming back makes it show the profile that now exists.
		HistoryTest.tab(h, 1);
		for (int i = 0; i < 3; i++) {
			assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, ((View) h.view(ids[i])).getVisibility());
		}
		choose(h, 3);
		// Karvonen without a resting rate gives no zone at all, whichever item is picked.
		assertEquals("No zone -1 0..0", zone(h));
		prefs().putInt("resting_hr", 60).commit();
		choose(h, 4);
		// With rest 60: 60 + 0.8 × 121 = 156.8 and 60 + 0.9 × 121 = 168.9, cut to 156..168.
		assertEquals("Extreme 3 156..168", zone(h));
		choose(h, 0);
		assertEquals("No zone -1 0..0", zone(h));
	}

	@Test
	public void zoneBoundsOfEachMethod() {
		Preferences p = new Preferences(RuntimeEnvironment.getApplication());
		assertArrayEquals(new int[] {90, 110, 120, 130, 140}, p.getCustomZones());
		prefs().putString("custom_zones", "95|105|125").putString("zones_calc_meth", "3").commit();
		// Fewer than five custom values are padded with zeros.
		assertArrayEquals(new int[] {95, 105, 125, 0, 0}, p.getCustomZones());
		assertEquals(Preferences.CALC_METHOD_CUSTOM, p.getZonesCalcMethod());
		prefs().putString("zones_calc_meth", "simple").commit();
		// A method value that is not a number reads as CALC_METHOD_NONE.
		assertEquals(Preferences.CALC_METHOD_NONE, p.getZonesCalcMethod());

		int[][] zones = { // method, zone, rest, low, high (maximum 180)
				{0, 0, 0, 90, 108}, {0, 1, 0, 108, 126}, {0, 3, 0, 144, 162},
				{1, 1, 60, 132, 144}, {1, 2, 60, 144, 156}, {1, 1, 0, Integer.MAX_VALUE, Integer.MIN_VALUE},
				{2, 0, 0, 125, 135}, {2, 1, 0, 135, 145}, {2, 3, 0, 155, 165},
				{3, 0, 0, 95, 105}, {3, 1, 0, 105, 125}, {3, 2, 0, 125, 0}};
		for (int[] z : zones) {
			assertArrayEquals(new int[] {z[3], z[4]}, HeartRateSeries.calculateHeartZone(z[0], z[1], 180, z[2]));
		}
		assertEquals(181, (int) HeartRateSeries.getUserMaxHeartRate(true, 40));
		assertEquals(181, (int) HeartRateSeries.getUserMaxHeartRate(false, 40));
	}
}
