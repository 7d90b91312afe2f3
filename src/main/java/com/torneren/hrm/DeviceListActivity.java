/*
 * Lets the user pick a BLE device. onCreate builds the list and binds the service named in the
 * "serviceName" extra. Once bound, the service scans, and each found device is added on the UI
 * thread, just once. Tapping a row returns its address with RESULT_OK; cancel returns
 * RESULT_CANCELED. onDestroy stops the scan and unbinds.
 */
package com.torneren.hrm;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the devices that the bound HRP service (class name in extra "serviceName") finds by
 * scanning, and returns the tapped one's address as BluetoothDevice.EXTRA_DEVICE.
 */
public class DeviceListActivity extends Activity {

	private HRPAbstractService mService;
	private ArrayAdapter<BluetoothDevice> mDevices;

	private final HRPAbstractService.ScanListener mScanListener = new HRPAbstractService.ScanListener() {
		@Override
		public void onDeviceFound(final BluetoothDevice device) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Scans report the same device many times. getPosition compares with equals,
					// so each device is listed once.
					if (mDevices.getPosition(device) < 0) {
						mDevices.add(device);
					}
				}
			});
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The cast works only because the service runs in this process and returns its
			// LocalBinder.
			mService = ((HRPAbstractService.LocalBinder) rawBinder).getService();
			// Scanning starts only after binding has completed.
			mService.startScan(mScanListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		mDevices = new ArrayAdapter<BluetoothDevice>(this, R.layout.device_element) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one.
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.device_element, parent, false);
				BluetoothDevice device = getItem(position);
				((TextView) row.findViewById(R.id.name)).setText(device.getName());
				((TextView) row.findViewById(R.id.address)).setText(device.getAddress());
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.new_devices);
		list.setEmptyView(findViewById(R.id.empty));
		list.setAdapter(mDevices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// Only the address string is returned; the caller must look the device up again.
				result.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevices.getItem(position).getAddress());
				setResult(RESULT_OK, result);
				finish();
			}
		});

		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		Intent bindIntent = new Intent().setClassName(this, getIntent().getStringExtra("serviceName"));
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// mService is null if the binding never connected. Unbinding still runs because
		// bindService was called in onCreate.
		if (mService != null) {
			mService.stopScan();
		}
		unbindService(mServiceConnection);
		super.onDestroy();
	}
}
