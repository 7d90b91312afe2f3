/*
 * Stand-in for the Samsung BLE SDK that ships on those phones and is not served here. The events
 * of a BluetoothGatt client; states are android.bluetooth.BluetoothProfile's STATE_* values.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothGattCallback {

	public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
	}

	public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
	}

	public void onServicesDiscovered(BluetoothDevice device, int status) {
	}

	public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
	}
}
