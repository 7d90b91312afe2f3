/*
 * Plays a whole training against a simulated belt: AppHarness pairs and connects it, pulse sends
 * values, and idle moves Robolectric's clock so that timers, alarms and reconnects run. The
 * asserts read the pulse screen, the running HeartRateSeries, the database and the broadcasts sent
 * to the watch. Profile data is written straight into the default SharedPreferences under the keys
 * the profile screen uses. The last test checks the series' own sums without the app.
 */
package com.torneren.hrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.getpebble.android.kit.Constants;
import com.torneren.AbstractSeries;
import com.torneren.InteractiveLineGraphView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Job 3: live training, its alarm, link and background cases; job 10: the Pebble sports app. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
	static final String BELT = "AA:BB:CC:DD:EE:01";

	/** Birthday (40 years ago) and weight as the profile screen stores them. */
	private static void profile() {
		// 1 January of the year 40 years back, so the age is 40 whatever the day.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("birthday", (Calendar.getInstance().get(Calendar.YEAR) - 40) + ".01.01")
				.putFloat("weight", 80f).commit();
	}

	/** Start, pair and connect the belt; training starts with the first value. */
	private static BluetoothGattCharacteristic belt(AppHarness h) {
		AppHarness.bluetooth(true);
		h.pair(BELT, BELT);
		// connect returns the heart-rate characteristic that pulse then sends values through.
		return AppHarness.connect(BELT, true);
	}

	private static String text(AppHarness h, int id) {
		return ((TextView) h.view(id)).getText().toString();
	}

	private static int visibility(AppHarness h, int id) {
		return ((View) h.view(id)).getVisibility();
	}

	private static void click(AppHarness h, int id) {
		((View) h.view(id)).performClick();
		// Clicks may start fragment transactions, so they are run before the asserts.
		h.main.getFragmentManager().executePendingTransactions();
		AppHarness.idle(0);
	}

	private static void tab(AppHarness h, int index) {
		((TabHost) h.view(android.R.id.tabhost)).setCurrentTab(index);
		h.main.getFragmentManager().executePendingTransactions();
		AppHarness.idle(0);
	}

	private static int gatts() {
		// Every connect opens a new gatt, so this counts the connections made to the belt.
		return shadowOf(AppHarness.device(BELT)).getBluetoothGatts().size();
	}

	private static void bluetoothOff(AppHarness h) {
		// The adapter's state-change broadcast, as the system sends it when Bluetooth is turned
		// off.
		h.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		AppHarness.idle(0);
	}

	@Test
	public void trainingShowsValuesPausesContinuesAndIsSavedWithTheChosenType() throws Exception {
		profile();
		AppHarness h = new AppHarness().start(true, false);
		BluetoothGattCharacteristic ch = belt(h);
		// Three values a second apart make three points in the series.
		for (int i = 0; i < 3; i++) {
			AppHarness.pulse(BELT, ch, 120);
			AppHarness.idle(1000);
		}
		assertEquals("120", text(h, R.id.pulseValue));
		assertEquals(View.VISIBLE, visibility(h, R.id.caloriesLayout));
		assertEquals(View.INVISIBLE, visibility(h, R.id.fillProfileView));
		// Calories show once a profile exists; with no profile, the hint takes this place.
		assertEquals("10.7", text(h, R.id.caloriesTimeValue));
		// The chart keeps its series in a private field; the running series must be its first
		// entry.
		Field plotted = InteractiveLineGraphView.class.getDeclaredField("mSeries");
		plotted.setAccessible(true);
		assertSame(h.main.getSeries(), ((AbstractSeries[]) plotted.get(h.view(R.id.chart)))[0]);
		assertEquals(3, h.main.getSeries().size());
		// Another tab takes the screen: the pulse screen's clock, which also updates the watch, stops
		// and starts again on return.
		tab(h, 1);
		// Watch updates must not grow over 3 s while another tab is in front.
		int sent = pebble(h, "SEND").size();
		AppHarness.idle(3000);
		assertEquals(sent, pebble(h, "SEND").size());
		tab(h, 0);
		assertTrue(pebble(h, "SEND").size() > sent);

		// The action button pauses: the link is dropped and the series paused.
		click(h, R.id.actionButton);
		assertTrue(h.main.getSeries().isPaused());
		assertEquals(MainActivity.SensorState.DISCONNECTED, h.main.getSensorState());
		assertEquals("---", text(h, R.id.pulseValue));
		assertEquals(h.main.getString(R.string.main_screen_connected_pause___cont), text(h, R.id.actionButton));
		click(h, R.id.actionButton);
		// Continue connects again, which makes a second gatt.
		assertEquals(2, gatts());
		ch = AppHarness.connect(BELT, true);
		AppHarness.pulse(BELT, ch, 130);
		assertFalse(h.main.getSeries().isPaused());
		// java.util.Date does not follow Robolectric's clock: one value comes 61 s later.
		h.main.getSeries().add(130, new Date(System.currentTimeMillis() + 61000));

		click(h, R.id.stopButton);
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		// The type chooser lists 11 activity types; the time shown reaches the value added 61 s
		// later.
		assertEquals(11, types.getListView().getCount());
		assertEquals("01:01", text(h, R.id.timeValue));
		// Cancel resumes the training and reconnects.
		types.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHarness.idle(0);
		assertFalse(h.main.getSeries().isPaused());
		assertEquals(MainActivity.SensorState.CONNECTING, h.main.getSensorState());
		ch = AppHarness.connect(BELT, true);
		AppHarness.pulse(BELT, ch, 125);

		click(h, R.id.stopButton);
		// Choosing type 1 saves the training and resets the screen.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		AppHarness.idle(0);
		assertNull(h.main.getSeries());
		assertEquals(h.main.getString(R.string.main_screen_paired___start), text(h, R.id.actionButton));
		assertEquals("00:00", text(h, R.id.timeValue));
		HRMDbHelper db = new HRMDbHelper();
		Cursor rows = db.fetchAllSeries(db.getReadableDatabase(), null);
		assertEquals(1, rows.getCount());
		HeartRateSeries saved = db.loadSerie(rows.getLong(0), true);
		assertEquals(1, saved.getActivityType());
		// 61 s is the span from the first value to the one added 61 s later.
		assertEquals(61, saved.getDurationSecs());
		// 120 three times, 130 from the belt, the 130 added, and 125 after the cancel.
		assertEquals(6, saved.size());
		assertEquals(125, (int) saved.getY(5));
	}

	@Test
	public void withoutProfileTheHintShowsTheAlarmCanBeOffAndShortTrainingIsDropped() {
		AppHarness h = new AppHarness().start(true, false);
		List<MediaPlayer> players = alarmPlayers(h);
		tab(h, 1);
		// Switches the no-data alarm off on the second tab.
		click(h, R.id.switchNoData);
		tab(h, 0);
		BluetoothGattCharacteristic ch = belt(h);
		AppHarness.pulse(BELT, ch, 120);
		AppHarness.pulse(BELT, ch, 121);
		// With no profile, the fill-profile hint shows instead of calories, and the series has no
		// calories.
		assertEquals(View.VISIBLE, visibility(h, R.id.fillProfileView));
		assertEquals(View.INVISIBLE, visibility(h, R.id.caloriesLayout));
		assertEquals("-", h.main.getSeries().getCaloriesString(false));
		AppHarness.idle(6000);
		// After 6 s without values a 0 is recorded at index 2, but no alarm player is made.
		assertEquals(0, (int) h.main.getSeries().getY(2));
		assertEquals(0, players.size());

		click(h, R.id.stopButton);
		// With under a minute of activity, the stop asks for no type and saves nothing.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(h.main.getSeries());
		assertEquals(MainActivity.SensorState.DISCONNECTED, h.main.getSensorState());
		HRMDbHelper db = new HRMDbHelper();
		assertEquals(0, db.fetchAllSeries(db.getReadableDatabase(), null).getCount());
	}

	/** Registers R.raw.alarm with Robolectric's MediaPlayer and collects the players created. */
	private static List<MediaPlayer> alarmPlayers(AppHarness h) {
		// The alarm's resource URI is given a 100 ms length, so players made from it can play and
		// complete.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ h.app.getPackageName() + "/" + R.raw.alarm), new ShadowMediaPlayer.MediaInfo(100, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Players are collected as they are created, so the count shows whether the alarm sounded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	@Test
	public void fiveSecondsWithoutValuesSoundTheAlarmUntilValuesReturn() throws Exception {
		AppHarness h = new AppHarness().start(true, false);
		List<MediaPlayer> players = alarmPlayers(h);
		BluetoothGattCharacteristic ch = belt(h);
		AppHarness.pulse(BELT, ch, 120);
		AppHarness.idle(2000);
		assertEquals(0, players.size());
		// 5 s after the last value, the alarm starts and a 0 is added to the series.
		AppHarness.idle(3000);
		assertEquals(1, players.size());
		assertEquals(0, (int) h.main.getSeries().getY(1));
		int[] beeps = {0};
		// Counts completions from here on; one comes in the next 2.5 s.
		players.get(0).setOnCompletionListener(player -> beeps[0]++);
		AppHarness.idle(2500);
		assertEquals(1, beeps[0]);
		// A value returns: no more beeps come in 4 s, and the pulse shows the new value.
		AppHarness.pulse(BELT, ch, 118);
		AppHarness.idle(4000);
		assertEquals(1, beeps[0]);
		assertEquals("118", text(h, R.id.pulseValue));
		// On a phone MediaPlayer.create reads the packaged sound itself.
		assertTrue(h.app.getResources().openRawResource(R.raw.alarm).read() >= 0);
	}

	@Test
	public void droppedLinkReconnectsAndBluetoothOffStopsTheTrainingWithTheMessage() {
		AppHarness h = new AppHarness().start(true, false);
		BluetoothGattCharacteristic ch = belt(h);
		AppHarness.pulse(BELT, ch, 120);
		// The link drops; within 600 ms a second gatt is opened to connect again.
		shadowOf(AppHarness.device(BELT)).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
		AppHarness.idle(600);
		assertEquals(2, gatts());
		assertEquals(MainActivity.SensorState.CONNECTING, h.main.getSensorState());
		ch = AppHarness.connect(BELT, true);
		AppHarness.pulse(BELT, ch, 121);
		assertEquals("121", text(h, R.id.pulseValue));

		String off = h.main.getString(R.string.from_background_btle_off___bluetooth_off_error);
		bluetoothOff(h);
		// Bluetooth off ends the training with this message.
		assertEquals(off, ShadowToast.getTextOfLatestToast());
		assertNull(h.main.getSeries());
		assertEquals(MainActivity.SensorState.DISCONNECTED, h.main.getSensorState());

		// A new training lives through leaving the app and coming back (work in background is on).
		ShadowToast.reset();
		// Bluetooth is back on, and a new training starts from the action button.
		AppHarness.bluetooth(true);
		click(h, R.id.actionButton);
		ch = AppHarness.connect(BELT, true);
		AppHarness.pulse(BELT, ch, 122);
		h.controller.pause();
		h.controller.resume();
		AppHarness.idle(0);
		assertTrue(h.main.isTrainingActive());
		// Pause and resume alone keep the training and show no message.
		assertNull(ShadowToast.getTextOfLatestToast());
		// Bluetooth goes off in the background: the message and the stop wait for the return.
		h.controller.pause();
		bluetoothOff(h);
		// While paused, the training is kept and no toast appears until the resume.
		assertNotNull(h.main.getSeries());
		assertNull(ShadowToast.getTextOfLatestToast());
		h.controller.resume();
		AppHarness.idle(0);
		assertEquals(off, ShadowToast.getTextOfLatestToast());
		assertNull(h.main.getSeries());
	}

	@Test
	public void leavingWithoutBackgroundWorkPausesOrDisconnectsAndBackAsksToQuit() {
		// Background work is switched off before the start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("work_in_background", false).commit();
		AppHarness h = new AppHarness().start(true, false);
		BluetoothGattCharacteristic ch = belt(h);
		AppHarness.pulse(BELT, ch, 120);
		h.controller.pause();
		AppHarness.idle(1000);
		// Leaving pauses the training and drops the link within a second.
		assertTrue(h.main.getSeries().isPaused());
		assertEquals(MainActivity.SensorState.DISCONNECTED, h.main.getSensorState());
		h.controller.resume();
		// Continue while in front connects; leaving again disconnects at once.
		click(h, R.id.actionButton);
		assertEquals(MainActivity.SensorState.CONNECTING, h.main.getSensorState());
		h.controller.pause();
		assertEquals(MainActivity.SensorState.DISCONNECTED, h.main.getSensorState());
		h.controller.resume();

		// Back asks before quitting, and OK finishes the activity.
		h.main.onBackPressed();
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(h.main.getString(R.string.main_screen_quit___popup_message),
				shadowOf(quit).getMessage().toString());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(0);
		assertTrue(h.main.isFinishing());
	}

	@Test
	public void pebbleGetsTheSportsAppAndEachValueWithZoneMarks() throws Exception {
		profile();
		// Send to Pebble is on, and fat burning is the selected zone, before the start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("send_to_pebble", true).putInt("selected_zone", HeartRateSeries.ZONE_FAT_BURNING).commit();
		AppHarness h = new AppHarness().start(true, false);
		tab(h, 1);
		tab(h, 0);
		BluetoothGattCharacteristic ch = belt(h);
		AppHarness.pulse(BELT, ch, 80);
		// The first value starts the watch's sports app once.
		assertEquals(1, pebble(h, "START").size());
		assertEquals(":80", watch(h, 1));
		// 'Send to Pebble' switched off and on again on the profile tab during the training.
		tab(h, 4);
		ListView settings = h.view(android.R.id.list);
		for (int p = 0; p < settings.getCount(); p++) {
			Object item = settings.getItemAtPosition(p);
			if (item instanceof Preference && "send_to_pebble".equals(((Preference) item).getKey())) {
				// Two clicks on the row: off sends STOP, and on sends START again.
				settings.performItemClick(null, p, p);
				assertEquals(1, pebble(h, "STOP").size());
				settings.performItemClick(null, p, p);
			}
		}
		assertEquals(2, pebble(h, "START").size());
		tab(h, 0);
		AppHarness.pulse(BELT, ch, 115);
		// The colons mark the value against the selected zone: ":80" below it, ":115:" inside and
		// "150:" above.
		assertEquals(":115:", watch(h, 1));
		AppHarness.pulse(BELT, ch, 150);
		assertEquals("150:", watch(h, 1));
		// Entry 0 is the duration, entry 2 the calories as the series formats them, and entry 3
		// the label.
		assertEquals("00:00", watch(h, 0));
		assertEquals(h.main.getSeries().getCaloriesString(false), watch(h, 2));
		assertEquals("Calories", watch(h, 3));
	}

	/** Entry i (duration, pulse, calories, label) of the last data sent to the watch's sports app. */
	private static String watch(AppHarness h, int i) throws Exception {
		List<Intent> sent = pebble(h, "SEND");
		Intent last = sent.get(sent.size() - 1);
		assertEquals(Constants.SPORTS_UUID, last.getSerializableExtra("uuid"));
		return new JSONArray(last.getStringExtra("msg_data")).getJSONObject(i).getString("value");
	}

	/** The PebbleKit broadcasts of one action (START, STOP or SEND) to the sports app. */
	private static List<Intent> pebble(AppHarness h, String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent i : shadowOf(h.app).getBroadcastIntents()) {
			// Matches only the sports app actions with this exact suffix.
			if (i.getAction().equals("com.getpebble.action.app." + action)) {
				found.add(i);
			}
		}
		return found;
	}

	@Test
	public void seriesCountsOnlyActiveTimeSavesAfterAMinuteAndHasCaloriesOnlyWithAProfile() {
		// Built with 80 and 40, the weight and age that profile() stores; noProfile passes zeros.
		HeartRateSeries s = new HeartRateSeries(true, 80, 40, 0);
		HeartRateSeries noProfile = new HeartRateSeries(true, 0, 0, 0);
		// Value times in ms after 1000000: 30 s of activity, a pause until 500 s, then 30.001 s
		// more.
		long[] at = {0, 30000, 500000, 530000, 530001};
		for (int i = 0; i < at.length; i++) {
			// The pause comes before the third value, so the 470 s gap is not active time.
			if (i == 2) {
				s.pauseTraining();
				assertEquals(30, s.getActiveTimeSeconds());
				s.start();
			}
			s.add(100, new Date(1000000 + at[i]));
			noProfile.add(100, new Date(1000000 + at[i]));
			// canBeSaved turns true only past 60 s of activity: 30 + 30 = 60 at index 3 is not
			// enough, and 60.001 at index 4 is.
			assertEquals(i == 4, s.canBeSaved());
		}
		// 30000 + (530001 - 500000) = 60001 ms, with the paused gap left out.
		assertEquals(60001, s.calculateDuration());
		// Both show 7.6, since the active time is just over a minute.
		assertEquals("7.6", s.getCaloriesString(false));
		assertEquals("7.6", s.getCaloriesPerMinString());
		// Without weight and age, the calories show as a dash.
		assertEquals("-", noProfile.getCaloriesString(false));
		assertEquals("-", noProfile.getCaloriesPerMinString());
		// Fat-burning time counts only values inside the zone (simple: 109..127, Zoladz: 136..146).
		HeartRateSeries zone = new HeartRateSeries(true, 80, 40, 0);
		// 115 and 120 fall in the simple zone, 140 in the Zoladz one and 150 in neither; the
		// values are a minute apart.
		int[] values = {115, 150, 120, 140};
		for (int i = 0; i < values.length; i++) {
			zone.add(values[i], new Date(1000000 + i * 60000));
		}
		assertEquals(60000, zone.getTimeInFBZone(Preferences.CALC_METHOD_SIMPLE));
		assertEquals(60000, zone.getTimeInFBZone(Preferences.CALC_METHOD_ZOLADZ));
	}
}
