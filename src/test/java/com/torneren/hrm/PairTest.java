package com.torneren.hrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		h.pair(BELT, OTHER, BELT);
		assertEquals(MainActivity.SensorState.CONNECTING, h.main.getSensorState());
		BluetoothGattCharacteristic ch = AppHarness.connect(BELT, true);
		AppHarness.pulse(BELT, ch, 72);
		assertEquals(MainActivity.SensorState.CONNECTED, h.main.getSensorState());
		assertEquals("72", ((TextView) h.view(R.id.pulseValue)).getText().toString());
		assertEquals(BELT, new Preferences(h.main).getSensor());
	}
}
