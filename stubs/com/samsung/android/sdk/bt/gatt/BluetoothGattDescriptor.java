/*
 * Stand-in for the Samsung BLE SDK that ships on those phones and is not served here. A
 * descriptor of a remote characteristic with the value last set on it.
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class BluetoothGattDescriptor {
	public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};
	public static final byte[] DISABLE_NOTIFICATION_VALUE = {0x00, 0x00};

	private final UUID mUuid;
	private byte[] mValue;

	public BluetoothGattDescriptor(UUID uuid) {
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
}
