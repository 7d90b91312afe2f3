package com.torneren.hrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Starts the app as the launcher does and joins the pieces that Android's host would join. */
final class AppHarness {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	MainActivity main;
	HRPAbstractService service;

	/** Launcher intent -> MainActivity -> SplashActivity -> its result back to MainActivity. */
	AppHarness start(boolean ble, boolean samsung) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = controller.get();
		ShadowActivity.IntentForResult splashIntent = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SplashActivity.class.getName(), splashIntent.intent.getComponent().getClassName());
		Class<? extends Service> serviceClass = samsung ? com.torneren.hrm.samsung.HRPService.class
				: com.torneren.hrm.android18.HRPService.class;
		Service created = Robolectric.buildService(serviceClass).create().get();
		service = (HRPAbstractService) created;
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
				created.onBind(new Intent(app, serviceClass)));
		if (!ble) {
			return this;
		}
		Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent.intent).setup().get();
		idle(1000);
		assertEquals(true, splash.isFinishing());
		Intent result = shadowOf(splash).getResultIntent();
		if (samsung) {
			result.putExtra("useSamsungApi", true);
		}
		shadowOf(main).receiveResult(splashIntent.intent, shadowOf(splash).getResultCode(), result);
		idle(0);
		return this;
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
		assertNotNull(v);
		return v;
	}
}
