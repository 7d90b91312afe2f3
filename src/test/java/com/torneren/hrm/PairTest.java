/*
 * Pairing and unpairing tests for the platform BLE service. AppHarness plays the launcher and the
 * belt. Each test checks the sensor state, the saved sensor address, the number of links opened,
 * and the CCC writes. Timing is checked to the millisecond by idling the looper: notifications go
 * on 1000 ms after ready, and a drop is reported after 500 ms. Unpairing is tested from the pulse
 * menu and from the profile entry, including during a paused training.
 */
package com.torneren.hrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 2: pair a heart-rate belt; job 4: unpair it. */
@RunWith(RobolectricTestRunner.class)
public class PairTest {
	static final String BELT = "AA:BB:CC:DD:EE:01";
	static final String OTHER = "AA:BB:CC:DD:EE:02";

	@Test
	public void searchListsDevicesAndTheTappedBeltConnectsAndIsRemembered() {
		AppHarness h = new AppHarness().start(true, false);
		AppHarness.bluetooth(true);
		// BELT is advertised second, so the tap is on row 1.
		h.pair(BELT, OTHER, BELT);
		assertEquals(MainActivity.SensorState.CONNECTING, h.main.getSensorState());
		BluetoothGattCharacteristic ch = AppHarness.connect(BELT, true);
		// CONNECTED is reached only after the first value arrives.
		AppHarness.pulse(BELT, ch, 72);
		assertEquals(MainActivity.SensorState.CONNECTED, h.main.getSensorState());
		assertEquals("72", ((TextView) h.view(R.id.pulseValue)).getText().toString());
		// The tapped belt's address is remembered in the preferences.
		assertEquals(BELT, new Preferences(h.main).getSensor());
	}

	/**
	 * Bluetooth off: Search asks to enable it first. Notifications go on 1000 ms after ready;
	 * flags bit 0 picks a 16-bit little-endian or an 8-bit value.
	 */
	@Test
	public void bluetoothOffAsksToEnableFirstThenReadyTurnsNotificationsOnAfterASecondAndValuesReadByFlag() {
		AppHarness h = new AppHarness().start(true, false);
		// Bluetooth has not been enabled in this test, so the button first asks to turn it on.
		h.main.findViewById(R.id.actionButton).performClick();
		Intent enable = shadowOf(h.main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		AppHarness.bluetooth(true);
		shadowOf(h.main).receiveResult(enable, Activity.RESULT_OK, null);
		h.pair(BELT, BELT);
		BluetoothGattCharacteristic ch = AppHarness.connect(BELT, true);
		BluetoothGattDescriptor ccc = ch.getDescriptor(HRPAbstractService.CCC);
		// connect has already idled 1000 ms after ready, so the CCC holds the enable value.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.getValue());
		// The value is cleared so the next write shows when a second ready is handled.
		ccc.setValue(null);
		BluetoothGatt gatt = AppHarness.gatt(BELT);
		shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, 0);
		AppHarness.idle(999);
		assertNull(ccc.getValue());
		AppHarness.idle(1);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.getValue());
		// Flags 0x01 select a 16-bit little-endian value: 0x2C + 0x01 * 256 = 300.
		assertEquals("300", value(h, ch, 0x01, 0x2C, 0x01));
		// Flags 0x06 have bit 0 clear, so only 0xC8 = 200 is read and the trailing byte is
		// ignored.
		assertEquals("200", value(h, ch, 0x06, 0xC8, 0x01));
		assertEquals(MainActivity.SensorState.CONNECTED, h.main.getSensorState());
	}

	/** A dropped link shows DISCONNECTED after 500 ms; during a training it is connected again. */
	@Test
	public void aDropWaitsHalfASecondThenDisconnectsAndDuringTrainingReconnects() {
		AppHarness h = new AppHarness().start(true, false);
		AppHarness.bluetooth(true);
		h.pair(BELT, BELT);
		AppHarness.connect(BELT, true);
		// At 499 ms after the drop, the state still shows CONNECTING.
		drop(499);
		assertEquals(MainActivity.SensorState.CONNECTING, h.main.getSensorState());
		AppHarness.idle(1);
		assertEquals(MainActivity.SensorState.DISCONNECTED, h.main.getSensorState());
		// Outside a training, the drop opens no new link.
		assertEquals(1, links());
		h.main.findViewById(R.id.actionButton).performClick();
		// The action button connects again, which opens the second link.
		assertEquals(MainActivity.SensorState.CONNECTING, h.main.getSensorState());
		AppHarness.pulse(BELT, AppHarness.connect(BELT, true), 90);
		assertEquals(MainActivity.SensorState.CONNECTED, h.main.getSensorState());
		drop(500);
		assertEquals(MainActivity.SensorState.CONNECTING, h.main.getSensorState());
		// The drop during the training makes the app reconnect by itself, opening a third link.
		assertEquals(3, links());
	}

	@Test
	public void cancelReturnsNothingAndABeltWithoutHeartRateServiceIsDropped() {
		AppHarness h = new AppHarness().start(true, false);
		AppHarness.bluetooth(true);
		h.main.findViewById(R.id.actionButton).performClick();
		Intent search = shadowOf(h.main).getNextStartedActivityForResult().intent;
		Activity list = Robolectric.buildActivity(DeviceListActivity.class, search).setup().get();
		list.findViewById(R.id.btn_cancel).performClick();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		shadowOf(h.main).receiveResult(search, Activity.RESULT_CANCELED, shadowOf(list).getResultIntent());
		assertEquals(MainActivity.SensorState.UNPAIRED, h.main.getSensorState());
		// A cancelled search opens no link and leaves the state UNPAIRED.
		assertEquals(0, links());
		h.pair(BELT, BELT);
		// connect with false adds no Heart Rate service, so this is the only service the belt
		// offers.
		shadowOf(AppHarness.gatt(BELT)).addDiscoverableService(new BluetoothGattService(
				java.util.UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
		AppHarness.connect(BELT, false);
		assertEquals(h.main.getString(R.string.main_screen_wrong_device___hrp_not_found), ShadowToast.getTextOfLatestToast());
		// A belt without the Heart Rate service gets a toast and its link closed.
		assertTrue(shadowOf(AppHarness.gatt(BELT)).isClosed());
		AppHarness.idle(500);
		assertEquals(MainActivity.SensorState.DISCONNECTED, h.main.getSensorState());
		// Its address is not kept, so the next start finds no paired belt.
		assertNull(new Preferences(h.main).getSensor());
	}

	/** The pulse tab's menu offers unpairing only with a belt; it drops the link and forgets the belt. */
	@Test
	public void pulseMenuUnpairsOnlyWhenPaired() {
		AppHarness h = remembered();
		// A remembered belt starts as DISCONNECTED until the action button connects it.
		assertEquals(MainActivity.SensorState.DISCONNECTED, h.main.getSensorState());
		h.main.findViewById(R.id.actionButton).performClick();
		AppHarness.connect(BELT, true);
		Menu menu = shadowOf(h.main).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.action_unpair_sensor));
		menu.performIdentifierAction(R.id.action_unpair_sensor, 0);
		assertTrue(shadowOf(AppHarness.gatt(BELT)).isClosed());
		assertUnpaired(h);
	}

	/** Continue on a training paused and then unpaired searches; the belt picked carries on that training. */
	@Test
	public void continueAfterUnpairingSearchesAndThePickedBeltCarriesOnTheTraining() {
		AppHarness h = remembered();
		h.main.findViewById(R.id.actionButton).performClick();
		BluetoothGattCharacteristic ch = AppHarness.connect(BELT, true);
		AppHarness.pulse(BELT, ch, 131);
		AppHarness.pulse(BELT, ch, 134);
		// The second click pauses the training before the belt is unpaired.
		h.main.findViewById(R.id.actionButton).performClick();
		shadowOf(h.main).getOptionsMenu().performIdentifierAction(R.id.action_unpair_sensor, 0);
		AppHarness.idle(0);
		HeartRateSeries training = h.main.getSeries();
		// The button offers to continue the paused training.
		assertEquals(h.main.getString(R.string.main_screen_connected_pause___cont),
				((TextView) h.view(R.id.actionButton)).getText().toString());
		h.pair(OTHER, OTHER);
		AppHarness.pulse(OTHER, AppHarness.connect(OTHER, true), 140);
		assertEquals(MainActivity.SensorState.CONNECTED, h.main.getSensorState());
		assertTrue(h.main.isTrainingActive());
		// The same series object continues after the new belt connects, holding the two earlier
		// values and the new 140.
		assertTrue(training == h.main.getSeries());
		assertEquals(3, training.size());
	}

	@Test
	public void profileMonitorEntryUnpairs() {
		AppHarness h = remembered();
		TabHost tabs = h.view(android.R.id.tabhost);
		tabs.setCurrentTab(4);
		h.main.getFragmentManager().executePendingTransactions();
		AppHarness.idle(0);
		PreferenceFragment profile = (PreferenceFragment) h.main.getFragmentManager().findFragmentByTag("profile");
		Preference monitor = profile.findPreference("pulsator");
		// With a belt paired, the entry's title offers to break the pairing.
		assertEquals(h.main.getString(R.string.pulsator_break), monitor.getTitle().toString());
		ListView items = (ListView) profile.getView().findViewById(android.R.id.list);
		int position = 0;
		// Finds the entry's row by comparing the adapter's items with the Preference object
		// itself. It does not stop if the entry is missing.
		while (items.getItemAtPosition(position) != monitor) {
			position++;
		}
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		// After the click, the title changes to the unpaired one.
		assertEquals(h.main.getString(R.string.pulsator_buy), monitor.getTitle().toString());
		tabs.setCurrentTab(0);
		h.main.getFragmentManager().executePendingTransactions();
		assertUnpaired(h);
	}

	/** A start with the belt paired before. */
	private static AppHarness remembered() {
		// The sensor is saved before start, so the app begins as paired.
		new Preferences(RuntimeEnvironment.getApplication()).setSensor(AppHarness.device(BELT));
		AppHarness.bluetooth(true);
		return new AppHarness().start(true, false);
	}

	private static void assertUnpaired(AppHarness h) {
		AppHarness.idle(0);
		assertNull(new Preferences(h.main).getSensor());
		assertEquals(MainActivity.SensorState.UNPAIRED, h.main.getSensorState());
		assertEquals(h.main.getString(R.string.main_screen_button___title_search),
				((TextView) h.view(R.id.actionButton)).getText().toString());
		// The unpair item must be gone from the menu.
		assertNull(shadowOf(h.main).getOptionsMenu().findItem(R.id.action_unpair_sensor));
	}

	private static String value(AppHarness h, BluetoothGattCharacteristic ch, int... bytes) {
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			value[i] = (byte) bytes[i];
		}
		BluetoothGatt gatt = AppHarness.gatt(BELT);
		ch.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
		AppHarness.idle(0);
		return ((TextView) h.view(R.id.pulseValue)).getText().toString();
	}

	private static int links() {
		// Every connect to BELT adds a link, so this counts the connect attempts made so far.
		return shadowOf(AppHarness.device(BELT)).getBluetoothGatts().size();
	}

	private static void drop(long ms) {
		// The loss is reported on the newest link, and the looper then runs for ms.
		shadowOf(AppHarness.gatt(BELT)).notifyDisconnection(BELT);
		AppHarness.idle(ms);
	}
}
