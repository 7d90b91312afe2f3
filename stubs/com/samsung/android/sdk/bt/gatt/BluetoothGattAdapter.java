/*
 * Stand-in for the Samsung BLE SDK that ships on those phones and is not served here. Entry
 * point: opens the GATT client. It has no Bluetooth of its own; a test reaches the client the
 * service opened through getOpenedGatt() and feeds events to its callback.
 */
package com.samsung.android.sdk.bt.gatt;

import android.content.Context;

public final class BluetoothGattAdapter {
	private static BluetoothGatt sGatt;

	private BluetoothGattAdapter() {
	}

	/** Opens a GATT client that reports to callback. */
	public static BluetoothGatt openGatt(Context context, BluetoothGattCallback callback) {
		sGatt = new BluetoothGatt(callback);
		return sGatt;
	}

	/** For tests: the client opened last. */
	public static BluetoothGatt getOpenedGatt() {
		return sGatt;
	}
}
