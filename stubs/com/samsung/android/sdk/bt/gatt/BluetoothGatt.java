/*
 * Stand-in for the Samsung BLE SDK that ships on those phones and is not served here. One GATT
 * client serves every remote device; calls name the device. It only records what it is asked:
 * the test feeds connection, scan and value events through getCallback(), and services through
 * addService(). discoverServices() reports onServicesDiscovered at once.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothGatt {
	private final BluetoothGattCallback mCallback;
	private final Map<String, List<BluetoothGattService>> mServices = new HashMap<String, List<BluetoothGattService>>();
	private BluetoothDevice mDevice;
	private boolean mScanning;

	BluetoothGatt(BluetoothGattCallback callback) {
		mCallback = callback;
	}

	public boolean startScan() {
		mScanning = true;
		return true;
	}

	public void stopScan() {
		mScanning = false;
	}

	public boolean connect(BluetoothDevice device, boolean autoConnect) {
		mDevice = device;
		return true;
	}

	public void cancelConnection(BluetoothDevice device) {
		mDevice = null;
	}

	public boolean discoverServices(BluetoothDevice device) {
		mCallback.onServicesDiscovered(device, 0);
		return true;
	}

	public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
		List<BluetoothGattService> services = mServices.get(device.getAddress());
		if (services != null) {
			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(uuid)) {
					return service;
				}
			}
		}
		return null;
	}

	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		return true;
	}

	/** The descriptor keeps the value written; a test reads it with getValue(). */
	public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		return true;
	}

	/** For tests: the callback to feed events to. */
	public BluetoothGattCallback getCallback() {
		return mCallback;
	}

	/** For tests: a service the device offers. */
	public void addService(BluetoothDevice device, BluetoothGattService service) {
		if (!mServices.containsKey(device.getAddress())) {
			mServices.put(device.getAddress(), new ArrayList<BluetoothGattService>());
		}
		mServices.get(device.getAddress()).add(service);
	}

	/** For tests: whether a scan runs. */
	public boolean isScanning() {
		return mScanning;
	}

	/** For tests: the device last asked to connect, null after cancelConnection. */
	public BluetoothDevice getDevice() {
		return mDevice;
	}
}
