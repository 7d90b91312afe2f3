/*
 * Exercises the weight tab's scale reading, from the button through the guide, the search, the
 * connection and the readings to saving, and also the library's body-composition rules on their
 * own. The scale side is built by hand: connect attaches a service to the gatt the library opened,
 * measurement packs a reading into a characteristic, and send hands it to the library's gatt
 * callback. The library works on its own timer threads, so waitFor polls in real time before the
 * Robolectric looper is run. Its static state is reset around every test, since a connection or
 * scan left over would change the next one.
 */
package com.torneren.hrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.example.beetsbluescalelibrary.MeasureData;
import com.example.beetsbluescalelibrary.ScaleProcessor;
import com.example.beetsbluescalelibrary.ScaleProcessorCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: reading weight, fat and muscle from the BLE scale; the body-composition rules. */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
	static final String SCALE = "AA:BB:CC:DD:EE:31";

	/** The processor keeps its state in statics; each test starts from a new one. */
	@Before
	@After
	public void forgetProcessor() {
		// The field names must match the library's own, spelled as it spells them.
		ReflectionHelpers.setStaticField(ScaleProcessor.class, "inctance", null);
		ReflectionHelpers.setStaticField(ScaleProcessor.class, "isScanning", false);
		ReflectionHelpers.setStaticField(ScaleProcessor.class, "mBluetoothGatt", null);
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		AppHarness.idle(0);
	}

	/** The library connects and turns indications on from timer threads, 3 s late each. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 100 polls of 100 ms, about 10 s of real time; a condition still false after that
		// is left to the asserts that follow.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// Runs the main-thread work that the timer threads have posted.
		AppHarness.idle(0);
	}

	static AppHarness weightTab(boolean profile) {
		AppHarness h = new AppHarness().start(true, false);
		AppHarness.bluetooth(true);
		// Metric, so weights read as kg in the texts.
		new Preferences(h.main).setUseImperial(false);
		if (profile) {
			// A height of 1.75 m and a birthday on 1 January, 36 years back, so the age is 36 on
			// any day of the year.
			PreferenceManager.getDefaultSharedPreferences(h.main).edit().putFloat("height", 1.75f)
					.putString("birthday", (Calendar.getInstance().get(Calendar.YEAR) - 36) + ".01.01").commit();
		}
		((TabHost) h.view(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		AppHarness.idle(0);
		return h;
	}

	/** The scale accepts the link with its service: data (indicate) and time characteristics. */
	static BluetoothGattCharacteristic connect(BluetoothDevice scale) throws InterruptedException {
		// The library opens its gatt late, so the gatt is waited for first.
		waitFor(() -> !shadowOf(scale).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = shadowOf(scale).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(ScaleProcessor.serviceUUIDTest, 0);
		BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(ScaleProcessor.charDataUUIDTest,
				BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
		data.addDescriptor(new BluetoothGattDescriptor(ScaleProcessor.descUUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(data);
		service.addCharacteristic(new BluetoothGattCharacteristic(ScaleProcessor.charTimeUUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		// The service is added before notifyConnection, so the discovery that the connection
		// starts finds it.
		shadowOf(gatt).addDiscoverableService(service);
		// Lets the library's request to enable indications on the data characteristic succeed.
		shadowOf(gatt).allowCharacteristicNotification(data);
		shadowOf(gatt).notifyConnection(SCALE);
		AppHarness.idle(0);
		return data;
	}

	/** Flags, weight FLOAT at 1, time UINT32 (s) at 5, R50 FLOAT at 13; weight and R50 in tenths. */
	static BluetoothGattCharacteristic measurement(BluetoothGattCharacteristic ch, int flags, int kg10, long ms, int r50x10) {
		ch.setValue(new byte[17]);
		ch.setValue(flags, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		// A FLOAT with mantissa kg10 and exponent -1: 800 gives 80.0 kg.
		ch.setValue(kg10, -1, BluetoothGattCharacteristic.FORMAT_FLOAT, 1);
		// Seconds since the epoch, as the scale sends them.
		ch.setValue((int) (ms / 1000), BluetoothGattCharacteristic.FORMAT_UINT32, 5);
		// The same form: 5000 gives an R50 of 500.
		ch.setValue(r50x10, -1, BluetoothGattCharacteristic.FORMAT_FLOAT, 13);
		return ch;
	}

	static void send(BluetoothDevice scale, BluetoothGattCharacteristic ch) {
		BluetoothGatt gatt = shadowOf(scale).getBluetoothGatts().get(0);
		// Delivered straight into the callback the library gave to connectGatt.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
		AppHarness.idle(0);
	}

	static String text(View root, int id) {
		// Returns null when the view is not visible, so a hidden value and an empty one can be
		// told apart.
		return root.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) root.findViewById(id)).getText().toString() : null;
	}

	@Test
	public void readFromScaleAfterGuideAndProfileShowsAndSavesWeightFatAndMuscle() throws Exception {
		AppHarness h = weightTab(false);
		View root = h.main.getWindow().getDecorView();
		// With no profile and no guide dismissed yet, the button opens the guide activity first.
		click(root, R.id.buttonReadFromScales);
		ShadowActivity.IntentForResult guide = shadowOf(h.main).getNextStartedActivityForResult();
		// The main activity is stopped while the guide runs and restarted after its result, as on
		// a device.
		h.controller.pause().stop();
		Activity how = Robolectric.buildActivity(HowToUseScalesActivity.class, guide.intent).setup().get();
		// Don't show again, so the second run skips the guide.
		click(how.getWindow().getDecorView(), R.id.dont_show_button);
		shadowOf(h.main).receiveResult(guide.intent, shadowOf(how).getResultCode(), shadowOf(how).getResultIntent());
		h.controller.restart().resume();
		AppHarness.idle(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHarness.idle(0);
		assertEquals("profile", ((TabHost) h.view(android.R.id.tabhost)).getCurrentTabTag());

		// A new app with a profile; the guide stays skipped because its choice was stored.
		h = weightTab(true);
		root = h.main.getWindow().getDecorView();
		click(root, R.id.buttonReadFromScales);
		assertNull(shadowOf(h.main).getNextStartedActivityForResult());
		assertEquals(h.main.getString(R.string.scales_stand), text(root, R.id.tvScaleStatus));
		// The search-or-buy button shows while no scale is known.
		assertEquals(View.VISIBLE, root.findViewById(R.id.btnScaleSearchBuy).getVisibility());
		BluetoothDevice scale = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SCALE);
		shadowOf(scale).setName("TorneRen Fat Scale 2");
		// The single LE scan that the search started receives the scale.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(scale, -50, new byte[0]);
		AppHarness.idle(0);
		BluetoothGattCharacteristic data = connect(scale);
		long now = System.currentTimeMillis() / 1000;
		// On connecting, the library writes the time: first byte 2, then the seconds in four
		// little-endian bytes.
		byte[] time = shadowOf(shadowOf(scale).getBluetoothGatts().get(0)).getLatestWrittenBytes();
		assertEquals(2, time[0]);
		// 0xffL on the top byte keeps the value unsigned for times past 2^31 s; the value must be
		// within 2 s of now.
		assertEquals(now, (time[1] & 0xff | (time[2] & 0xff) << 8 | (time[3] & 0xff) << 16 | (time[4] & 0xffL) << 24), 2);
		BluetoothGattDescriptor ccc = data.getDescriptor(ScaleProcessor.descUUID);
		// Indications are also turned on from a timer thread, so they are waited for.
		waitFor(() -> ccc.getValue() != null);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, ccc.getValue());

		// Flags 5, 80.0 kg, the current time and R50 500 give 22.1 % fat, the male, non-athletic
		// row of the composition test for 1.75 m and 36 years.
		send(scale, measurement(data, 5, 800, System.currentTimeMillis(), 5000));
		assertEquals("80.0 kg", text(root, R.id.tvScaleWeight));
		assertEquals("22.1 %", text(root, R.id.tvScaleFat));
		click(root, R.id.btnScaleSave);
		assertEquals(80f, new Preferences(h.main).getWeight(), 0);
		// Stored as fractions: 22.1 % as 0.221 and 39.3 % as 0.393.
		assertEquals(0.221f, new HRMDbHelper().getFat(), 0.0001f);
		assertEquals(0.393f, new HRMDbHelper().getMuscle(), 0.0001f);
		// Saving closes the reading frame and keeps the scale's address.
		assertEquals(View.GONE, root.findViewById(R.id.flScaleStatusAndData).getVisibility());
		assertEquals(SCALE, ScaleProcessor.getLastDeviceAddres());
	}

	@Test
	public void savedScaleConnectsAtOnceIgnoresStaleReadingsShowsWeightAloneAndProfileForgetsIt() throws Exception {
		AppHarness h = weightTab(true);
		View root = h.main.getWindow().getDecorView();
		// With a known scale, reading connects to it without an LE scan.
		ScaleProcessor.setLastDeviceAddres(SCALE);
		new Preferences(h.main).setNeedToBeShown(false);
		click(root, R.id.buttonReadFromScales);
		assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
		assertEquals(View.GONE, root.findViewById(R.id.btnScaleSearchBuy).getVisibility());
		BluetoothDevice scale = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SCALE);
		BluetoothGattCharacteristic data = connect(scale);
		// The scale drops the link (supervision timeout): the reading goes on over a new one.
		BluetoothGatt link = shadowOf(scale).getBluetoothGatts().get(0);
		// The link is dropped with status 8; the library answers by opening a second gatt, which
		// is waited for below.
		shadowOf(link).getGattCallback().onConnectionStateChange(link, 8, BluetoothProfile.STATE_DISCONNECTED);
		AppHarness.idle(0);
		waitFor(() -> shadowOf(scale).getBluetoothGatts().size() > 1);
		assertTrue(shadowOf(scale).getBluetoothGatts().size() > 1);
		// A reading timed a minute ago is ignored, so no weight shows.
		send(scale, measurement(data, 5, 800, System.currentTimeMillis() - 60000, 5000));
		assertNull(text(root, R.id.tvScaleWeight));
		// Flags 1 carries the time but no R50, so the weight shows and fat stays hidden.
		send(scale, measurement(data, 1, 805, System.currentTimeMillis(), 0));
		assertEquals("80.5 kg", text(root, R.id.tvScaleWeight));
		assertNull(text(root, R.id.tvScaleFat));
		// Cancel closes the frame without storing the weight.
		click(root, R.id.btnScaleCansel);
		assertEquals(View.GONE, root.findViewById(R.id.flScaleStatusAndData).getVisibility());
		assertEquals(0f, new Preferences(h.main).getWeight(), 0);

		((TabHost) h.view(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
		AppHarness.idle(0);
		ListView list = h.view(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.preference.Preference p = (android.preference.Preference) list.getAdapter().getItem(i);
			if ("scale".equals(p.getKey())) {
				assertEquals(h.main.getString(R.string.scales_break), p.getTitle());
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				assertEquals(h.main.getString(R.string.scales_buy), p.getTitle());
			}
		}
		// The address is cleared in the library as well.
		assertNull(ScaleProcessor.getLastDeviceAddres());
	}

	/** The app was rebuilt while the guide was open: its result, which comes before the resume, starts the search. */
	@Test
	public void guideReturningToARebuiltAppStartsTheSearch() {
		// Last tab 3, so the rebuilt app opens on the weight tab.
		new Preferences(RuntimeEnvironment.getApplication()).setLastTab(3);
		AppHarness h = weightTab(true);
		click(h.main.getWindow().getDecorView(), R.id.buttonReadFromScales);
		ShadowActivity.IntentForResult guide = shadowOf(h.main).getNextStartedActivityForResult();
		h.controller.pause().stop().destroy();
		// A new MainActivity from the same intent, created and started but not resumed, so the
		// result arrives first.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, h.main.getIntent())
				.create().start().postCreate(null);
		shadowOf(again.get()).receiveResult(guide.intent, Activity.RESULT_OK, null);
		again.resume();
		AppHarness.idle(0);
		// Exactly one LE scan, started from the guide's result.
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
	}

	@Test
	public void compositionFollowsGenderConstitutionAndTheReadingsFlags() {
		List<MeasureData> got = new ArrayList<>();
		// Used without the app: only the library's callback and parameters are involved.
		ScaleProcessor processor = ScaleProcessor.getInstance(RuntimeEnvironment.getApplication());
		processor.setScaleProcessorCallback(new ScaleProcessorCallback() {
			public void onDataRecive(MeasureData d) { got.add(d); }
			public void onConnect() { }
			public void onDisconnect() { }
		});
		// The library's own gatt callback, fed directly with a null gatt.
		BluetoothGattCallback scale = ReflectionHelpers.getStaticField(ScaleProcessor.class, "callback");
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(ScaleProcessor.charDataUUIDTest, 0, 0);
		// 80 kg, 1.75 m (BMI 26.12), 36 years, R50 500: {male, athletic} -> {fat %, muscle %}
		float[][] expected = {{31.64f, 29.18f}, {27.26f, 31.04f}, {22.19f, 39.38f}, {17.90f, 41.51f}};
		for (int i = 0; i < 4; i++) {
			// setParameters(male, athletic, height, age): i runs through female normal, female
			// athletic, male normal and male athletic, matching the rows of expected.
			processor.setParameters(i >= 2, i % 2 == 1, 1.75f, 36);
			// Flags 5 with a fixed time in ms: the reading's date comes back unchanged, in ms.
			scale.onCharacteristicChanged(null, measurement(ch, 5, 800, 1700000000000L, 5000));
			AppHarness.idle(0);
			assertEquals(expected[i][0], got.get(i).getFat(), 0.01f);
			assertEquals(expected[i][1], got.get(i).getMuscle(), 0.01f);
			assertEquals(1700000000000L, got.get(i).getDate());
		}
		// From here got holds entry 4 from this line, 5 with R50 0.2 and 6 with R50 10.4; flags 0
		// carries neither time nor R50, so fat and muscle are -1 and the date is 0.
		scale.onCharacteristicChanged(null, measurement(ch, 0, 800, 1700000000000L, 5000));
		// Flags 4 carries an R50 without a time.
		scale.onCharacteristicChanged(null, measurement(ch, 4, 800, 0, 2));
		scale.onCharacteristicChanged(null, measurement(ch, 4, 800, 0, 104));
		AppHarness.idle(0);
		assertEquals(80f, got.get(4).getWeight(), 0.001f);
		assertEquals(-1f, got.get(4).getFat(), 0);
		assertEquals(-1f, got.get(4).getMuscle(), 0);
		assertEquals(0L, got.get(4).getDate());
		assertEquals(got.get(6).getFat(), got.get(5).getFat(), 0.001f); // an R50 below 0.41 counts as 10.4
	}
}
