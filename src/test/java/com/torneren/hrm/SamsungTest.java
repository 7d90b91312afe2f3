/*
 * Runs the belt's whole path on the Samsung SDK: the device list's scan, the choice of belt, the
 * connection, turning notifications on, a pulse value and a reconnect after a drop. The test plays
 * the belt by calling the callback the app registered on the opened gatt, so each event reaches
 * the app as the SDK would deliver it.
 */
package com.torneren.hrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 11: on Samsung phones the belt is found, connected and read through the Samsung BLE SDK. */
@RunWith(RobolectricTestRunner.class)
public class SamsungTest {

	@Test
	public void samsungSdkFindsConnectsAndReadsTheBeltLikeThePlatformPath() {
		// The second flag selects the Samsung path, so the service started must be the Samsung
		// HRPService rather than the platform one.
		AppHarness h = new AppHarness().start(true, true);
		assertEquals(com.torneren.hrm.samsung.HRPService.class.getName(),
				shadowOf(h.app).getNextStartedService().getComponent().getClassName());
		AppHarness.bluetooth(true);
		h.main.findViewById(R.id.actionButton).performClick();
		Intent search = shadowOf(h.main).getNextStartedActivityForResult().intent;
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, search).setup();
		BluetoothGatt gatt = BluetoothGattAdapter.getOpenedGatt();
		BluetoothGattCallback events = gatt.getCallback();
		assertTrue(gatt.isScanning());
		BluetoothDevice belt = AppHarness.device(PairTest.BELT);
		// Two results for the same belt, with different signal strengths, must still make a single
		// list row.
		events.onScanResult(belt, -60, new byte[0]);
		events.onScanResult(belt, -58, new byte[0]);
		AppHarness.idle(0);
		ListView devices = (ListView) list.get().findViewById(R.id.new_devices);
		assertEquals(1, devices.getAdapter().getCount());
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		shadowOf(h.main).receiveResult(search, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
		// Destroying the list is what must stop the scan.
		list.pause().stop().destroy();
		AppHarness.idle(0);
		assertFalse(gatt.isScanning());
		assertEquals(belt, gatt.getDevice());
		assertEquals(MainActivity.SensorState.CONNECTING, h.main.getSensorState());

		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(HRPAbstractService.HEART_RATE_MEASUREMENT);
		BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(HRPAbstractService.CCC);
		ch.addDescriptor(ccc);
		BluetoothGattService service = new BluetoothGattService(HRPAbstractService.HRP_SERVICE);
		service.addCharacteristic(ch);
		// The service is registered on the gatt before the connect event, so the discovery that
		// follows the connection finds the heart-rate characteristic and its CCC descriptor.
		gatt.addService(belt, service);
		events.onConnectionStateChange(belt, 0, BluetoothProfile.STATE_CONNECTED);
		AppHarness.idle(1000);
		// After a second of idle time, the app has written the enable-notification value to the
		// CCC descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.getValue());
		// Flags 0x01 mark a 16-bit little-endian rate, so the bytes 80, 0 read as 80.
		ch.setValue(new byte[] {0x01, 80, 0});
		events.onCharacteristicChanged(ch);
		AppHarness.idle(0);
		assertEquals(MainActivity.SensorState.CONNECTED, h.main.getSensorState());
		assertEquals("80", ((TextView) h.view(R.id.pulseValue)).getText().toString());
		// The connected belt's address is stored as the sensor.
		assertEquals(PairTest.BELT, new Preferences(h.main).getSensor());

		events.onConnectionStateChange(belt, 0, BluetoothProfile.STATE_DISCONNECTED);
		// After a drop, the app goes back to connecting to the same device.
		AppHarness.idle(500);
		assertEquals(MainActivity.SensorState.CONNECTING, h.main.getSensorState());
		assertEquals(belt, gatt.getDevice());
	}
}
