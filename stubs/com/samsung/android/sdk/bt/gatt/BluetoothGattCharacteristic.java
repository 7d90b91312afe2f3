/*
 * Stand-in for the Samsung BLE SDK that ships on those phones and is not served here. A remote
 * characteristic with its last value and its descriptors.
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothGattCharacteristic {
	private final UUID mUuid;
	private final List<BluetoothGattDescriptor> mDescriptors = new ArrayList<BluetoothGattDescriptor>();
	private byte[] mValue;

	public BluetoothGattCharacteristic(UUID uuid) {
		mUuid = uuid;
	}

	public UUID getUuid() {
		return mUuid;
	}

	public byte[] getValue() {
		return mValue;
	}

	public void setValue(byte[] value) {
		mValue = value;
	}

	public void addDescriptor(BluetoothGattDescriptor descriptor) {
		mDescriptors.add(descriptor);
	}

	public BluetoothGattDescriptor getDescriptor(UUID uuid) {
		for (BluetoothGattDescriptor descriptor : mDescriptors) {
			if (descriptor.getUuid().equals(uuid)) {
				return descriptor;
			}
		}
		return null;
	}
}
