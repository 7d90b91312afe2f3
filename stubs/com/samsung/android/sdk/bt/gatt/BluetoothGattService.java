/*
 * Stand-in for the Samsung BLE SDK that ships on those phones and is not served here. A remote
 * GATT service and its characteristics.
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothGattService {
	private final UUID mUuid;
	private final List<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

	public BluetoothGattService(UUID uuid) {
		mUuid = uuid;
	}

	public UUID getUuid() {
		return mUuid;
	}

	public void addCharacteristic(BluetoothGattCharacteristic characteristic) {
		mCharacteristics.add(characteristic);
	}

	public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		for (BluetoothGattCharacteristic characteristic : mCharacteristics) {
			if (characteristic.getUuid().equals(uuid)) {
				return characteristic;
			}
		}
		return null;
	}
}
