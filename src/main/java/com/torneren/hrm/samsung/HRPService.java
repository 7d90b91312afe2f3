/*
 * Heart Rate Profile client on the Samsung BLE SDK. onCreate opens one GATT client that every
 * other method uses, so it must run first. The callback passes scan results to mScanListener and
 * link changes to sendMessage. On connect it starts service discovery and reports ready once that
 * ends. enableHRNotification then finds the measurement characteristic and switches notifications
 * on, after which each new value goes to sendHeartRate.
 */
package com.torneren.hrm.samsung;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;
import com.torneren.hrm.HRPAbstractService;

/**
 * Heart Rate Profile client on the Samsung BLE SDK, for phones without the platform API. One
 * GATT client, opened in onCreate, serves the scan and the sensor.
 */
public class HRPService extends HRPAbstractService {
	private static final String TAG = "HRPServiceSamsung";

	private BluetoothGatt mGatt;
	private BluetoothDevice mDevice;

	/**
	 * Events reach the rest of the app only through mScanListener, sendMessage or sendHeartRate.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results that arrive after stopScan has cleared the listener are dropped.
			if (mScanListener != null) {
				mScanListener.onDeviceFound(device);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange status " + status + " state " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendMessage(HRP_CONNECT_MSG);
				// Discovery is requested at once, so onServicesDiscovered and its ready message
				// follow every successful connect.
				mGatt.discoverServices(device);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendMessage(HRP_DISCONNECT_MSG);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothDevice device, int status) {
			// The status is not checked, so ready is sent even when discovery failed.
			sendMessage(HRP_READY_MSG);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
			// Changes on any other characteristic are ignored.
			if (HEART_RATE_MEASUREMENT.equals(ch.getUuid())) {
				sendHeartRate(ch.getValue());
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mGatt = BluetoothGattAdapter.openGatt(this, mGattCallback);
	}

	@Override
	public void connect(BluetoothDevice device, boolean autoConnect) {
		// The device is kept so that clear can drop this link later.
		mDevice = device;
		mGatt.connect(device, autoConnect);
	}

	@Override
	public void disconnect(BluetoothDevice device) {
		mGatt.cancelConnection(device);
		mDevice = null;
	}

	private BluetoothGattCharacteristic getMeasurement(BluetoothDevice device) {
		BluetoothGattService service = mGatt.getService(device, HRP_SERVICE);
		// The result is null when the device lacks the service or the service lacks the
		// characteristic.
		return service == null ? null : service.getCharacteristic(HEART_RATE_MEASUREMENT);
	}

	private void setNotification(BluetoothGattCharacteristic ch, boolean enable) {
		// This sets only the local notification flag; the sensor starts sending only after the CCC
		// descriptor write below. Without that descriptor, only the local flag changes.
		mGatt.setCharacteristicNotification(ch, enable);
		BluetoothGattDescriptor descriptor = ch.getDescriptor(CCC);
		if (descriptor != null) {
			descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mGatt.writeDescriptor(descriptor);
		}
	}

	@Override
	public void enableHRNotification(BluetoothDevice device) {
		BluetoothGattCharacteristic ch = getMeasurement(device);
		if (ch == null) {
			// Enabling on a device without the characteristic throws, while disabling in the same
			// case does nothing.
			throw hrpNotFound();
		}
		setNotification(ch, true);
	}

	@Override
	public void disableHRNotification(BluetoothDevice device) {
		BluetoothGattCharacteristic ch = getMeasurement(device);
		if (ch != null) {
			setNotification(ch, false);
		}
	}

	@Override
	public void clear() {
		// This has an effect only after a connect that no disconnect has followed.
		if (mDevice != null) {
			disconnect(mDevice);
		}
	}

	@Override
	public void startScan(ScanListener listener) {
		// The listener is set before the scan starts, so the first results are not lost.
		mScanListener = listener;
		mGatt.startScan();
	}

	@Override
	public void stopScan() {
		mGatt.stopScan();
		mScanListener = null;
	}
}
