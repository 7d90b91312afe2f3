/*
 * Test harness that drives the app as Android would, using Robolectric shadows. start runs the
 * launcher flow and registers a real service instance, either the platform one or the Samsung one,
 * so the app's bindService reaches it. pair, connect and pulse then stand in for the belt: pair
 * feeds scan results to the device list, connect makes the shadow GATT accept the link and offer
 * its services, and pulse sends one measurement. Each step ends by idling the main looper so the
 * app's queued work runs before the test checks anything.
 */
package com.torneren.hrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

/** Starts the app as the launcher does and joins the pieces that Android's host would join. */
final class AppHarness {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	MainActivity main;
	HRPAbstractService service;

	/** Launcher intent -> MainActivity -> SplashActivity -> its result back to MainActivity. */
	AppHarness start(boolean ble, boolean samsung) {
		// The BLE feature flag is set before launch so that MainActivity sees it during setup.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = controller.get();
		ShadowActivity.IntentForResult splashIntent = shadowOf(main).getNextStartedActivityForResult();
		// A launcher start must first open SplashActivity for a result.
		assertEquals(SplashActivity.class.getName(), splashIntent.intent.getComponent().getClassName());
		Class<? extends Service> serviceClass = samsung ? com.torneren.hrm.samsung.HRPService.class
				: com.torneren.hrm.android18.HRPService.class;
		Service created = Robolectric.buildService(serviceClass).create().get();
		service = (HRPAbstractService) created;
		// Without this registration, bindService from the app would reach no service; with it, the
		// app gets the binder of the instance created above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
				created.onBind(new Intent(app, serviceClass)));
		if (!ble) {
			// Without BLE, the splash is not run, so MainActivity never gets its result.
			return this;
		}
		Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent.intent).setup().get();
		// The splash must have finished within 1000 ms of looper time.
		idle(1000);
		assertEquals(true, splash.isFinishing());
		Intent result = shadowOf(splash).getResultIntent();
		if (samsung) {
			// The extra is added to the splash result, which is how the Samsung service is chosen
			// in these tests.
			result.putExtra("useSamsungApi", true);
		}
		shadowOf(main).receiveResult(splashIntent.intent, shadowOf(splash).getResultCode(), result);
		idle(0);
		return this;
	}

	/** Search on the pulse tab -> DeviceListActivity lists the advertised devices -> a tap on the chosen one. */
	void pair(String chosen, String... advertised) {
		main.findViewById(R.id.actionButton).performClick();
		ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), search.intent.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(DeviceListActivity.class, search.intent).setup().get();
		// Scan results are fed straight to the one LE scan callback registered by
		// DeviceListActivity.
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		for (String address : advertised) {
			scan.onLeScan(device(address), -60, new byte[0]);
		}
		idle(0);
		ListView devices = (ListView) list.findViewById(R.id.new_devices);
		// Each advertised address must give exactly one row, with no duplicates and none missing.
		assertEquals(advertised.length, devices.getAdapter().getCount());
		// The row position follows advertising order; a chosen address that was never advertised
		// gives -1.
		int position = java.util.Arrays.asList(advertised).indexOf(chosen);
		devices.performItemClick(devices.getAdapter().getView(position, null, devices), position, position);
		assertEquals(true, list.isFinishing());
		shadowOf(main).receiveResult(search.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idle(0);
	}

	static BluetoothDevice device(String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// For example, "AA:BB:CC:DD:EE:01" is named "Belt AA".
		shadowOf(device).setName("Belt " + address.substring(0, 2));
		return device;
	}

	/** The link of the last connect to the device. */
	static BluetoothGatt gatt(String address) {
		List<BluetoothGatt> gatts = shadowOf(device(address)).getBluetoothGatts();
		// Every connect adds one BluetoothGatt to the device's list, so the last entry is the
		// newest link. An empty list throws.
		return gatts.get(gatts.size() - 1);
	}

	/** The belt accepts the connection; with the Heart Rate service it then gets notifications on. */
	static BluetoothGattCharacteristic connect(String address, boolean heartRateService) {
		BluetoothGatt gatt = gatt(address);
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(HRPAbstractService.HEART_RATE_MEASUREMENT,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// The CCC descriptor is always attached, so tests can read what the app wrote to it.
		ch.addDescriptor(new BluetoothGattDescriptor(HRPAbstractService.CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		if (heartRateService) {
			BluetoothGattService service = new BluetoothGattService(HRPAbstractService.HRP_SERVICE,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(ch);
			// The characteristic is discoverable and notifiable only with the Heart Rate service;
			// otherwise it is returned unused.
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).allowCharacteristicNotification(ch);
		}
		shadowOf(gatt).notifyConnection(address);
		// The idle covers the delay before notifications are switched on after ready.
		idle(1000);
		return ch;
	}

	/** One Heart Rate Measurement notification with an 8-bit value. */
	static void pulse(String address, BluetoothGattCharacteristic ch, int bpm) {
		BluetoothGatt gatt = gatt(address);
		// A flags byte of 0 selects the 8-bit format, and the cast keeps only values from 0 to
		// 255.
		ch.setValue(new byte[] {0, (byte) bpm});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
		idle(0);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static BluetoothAdapter bluetooth(boolean enabled) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(enabled);
		return adapter;
	}

	<T> T view(int id) {
		@SuppressWarnings("unchecked")
		T v = (T) main.findViewById(id);
		// A missing view fails here instead of causing a ClassCastException or
		// NullPointerException later.
		assertNotNull(v);
		return v;
	}
}
