/*
 * Runs the service on the platform BLE API. connect closes any previous BluetoothGatt and opens a
 * new one. The GATT callback reports connect and disconnect, starts service discovery, then
 * reports ready. Afterwards enableHRNotification finds the measurement characteristic and turns
 * notifications on both locally and through the CCC descriptor; changed values then go to
 * sendHeartRate. Scanning uses the adapter's LE scan and forwards every result to the listener.
 */
package com.torneren.hrm.android18;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.torneren.hrm.HRPAbstractService;

/**
 * Heart Rate Profile client on the platform BLE API (API 18). One sensor is connected at a time.
 */
public class HRPService extends HRPAbstractService {
	private static final String TAG = "HRPService18";

	/**
	 * The current connection, or null when there is none. connect replaces it; clear and
	 * disconnect close it.
	 */
	private BluetoothGatt mGatt;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (mScanListener != null) {
				mScanListener.onDeviceFound(device);
			}
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange status " + status + " state " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendMessage(HRP_CONNECT_MSG);
				// Discovery runs only once connected. Its completion sends message 3, after which
				// getMeasurement can find the characteristic.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendMessage(HRP_DISCONNECT_MSG);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			sendMessage(HRP_READY_MSG);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
			// Only measurement changes are forwarded; other notifications are ignored.
			if (HEART_RATE_MEASUREMENT.equals(ch.getUuid())) {
				sendHeartRate(ch.getValue());
			}
		}
	};

	@Override
	public void connect(BluetoothDevice device, boolean autoConnect) {
		// Closing first keeps at most one connection open.
		clear();
		mGatt = device.connectGatt(this, autoConnect, mGattCallback);
	}

	@Override
	public void disconnect(BluetoothDevice device) {
		if (mGatt != null) {
			// Acts on the stored connection; the device argument is not used.
			mGatt.disconnect();
			mGatt.close();
			mGatt = null;
		}
	}

	private BluetoothGattCharacteristic getMeasurement() {
		BluetoothGattService service = mGatt == null ? null : mGatt.getService(HRP_SERVICE);
		// Null when not connected, before discovery has finished, or when the device lacks the
		// heart-rate service.
		return service == null ? null : service.getCharacteristic(HEART_RATE_MEASUREMENT);
	}

	private void setNotification(BluetoothGattCharacteristic ch, boolean enable) {
		// The local flag routes notifications to mGattCallback; the CCC write asks the sensor to
		// send them.
		mGatt.setCharacteristicNotification(ch, enable);
		BluetoothGattDescriptor descriptor = ch.getDescriptor(CCC);
		if (descriptor != null) {
			descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			// The write is asynchronous; nothing here waits for its result.
			mGatt.writeDescriptor(descriptor);
		}
	}

	@Override
	public void enableHRNotification(BluetoothDevice device) {
		BluetoothGattCharacteristic ch = getMeasurement();
		if (ch == null) {
			throw hrpNotFound();
		}
		setNotification(ch, true);
	}

	@Override
	public void disableHRNotification(BluetoothDevice device) {
		BluetoothGattCharacteristic ch = getMeasurement();
		if (ch != null) {
			setNotification(ch, false);
		}
	}

	@Override
	public void clear() {
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
	}

	@Override
	public void startScan(ScanListener listener) {
		// The listener is stored before scanning starts, so the first result already finds it.
		mScanListener = listener;
		BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
	}

	@Override
	public void stopScan() {
		BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
		// Cleared after stopping, so any late result is dropped by the null check in onLeScan.
		mScanListener = null;
	}
}
