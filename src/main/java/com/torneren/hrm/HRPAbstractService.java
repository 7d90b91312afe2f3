/*
 * Base class of the heart-rate services. It hands itself to in-process clients through
 * LocalBinder, holds the activity's Handler, and turns subclass events into handler messages.
 * Heart Rate Measurement payloads are parsed to an int. Subclasses implement connecting,
 * notifications, clear and scanning, and call sendMessage and sendHeartRate from their callbacks,
 * which may run off the UI thread; the Handler delivers on its own looper.
 */
package com.torneren.hrm;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.UUID;

/**
 * Heart Rate Profile client shared by the platform and the Samsung implementations. It reports to
 * the activity's handler: 1 connected, 2 disconnected, 3 services discovered, 4 a heart-rate value.
 */
public abstract class HRPAbstractService extends Service {
	public static final int HRP_CONNECT_MSG = 1;
	public static final int HRP_DISCONNECT_MSG = 2;
	public static final int HRP_READY_MSG = 3;
	public static final int HRP_VALUE_MSG = 4;
	/**
	 * Bundle key of the int heart rate carried by message 4.
	 */
	public static final String HRM_VALUE = "com.siso.ble.hrpservice.hrmval";

	public static final UUID HRP_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	/**
	 * Descriptor written to switch notifications on or off.
	 */
	public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** Receives the devices a scan finds, possibly on a Bluetooth thread and more than once each. */
	public interface ScanListener {
		void onDeviceFound(BluetoothDevice device);
	}

	public class LocalBinder extends Binder {
		public HRPAbstractService getService() {
			return HRPAbstractService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Null until setActivityHandler is called; messages are dropped while it is null.
	 */
	private Handler mActivityHandler;
	/**
	 * Set by startScan in subclasses and read by their scan callbacks.
	 */
	protected ScanListener mScanListener;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setActivityHandler(Handler handler) {
		mActivityHandler = handler;
	}

	public abstract void connect(BluetoothDevice device, boolean autoConnect);

	public abstract void disconnect(BluetoothDevice device);

	/** Throws a RuntimeException carrying a user message when the device is no heart-rate sensor. */
	public abstract void enableHRNotification(BluetoothDevice device);

	public abstract void disableHRNotification(BluetoothDevice device);

	/** Bluetooth was turned off: forgets the connection. */
	public abstract void clear();

	public abstract void startScan(ScanListener listener);

	public abstract void stopScan();

	protected void sendMessage(int what) {
		if (mActivityHandler != null) {
			// sendToTarget queues the message on the handler's looper, so it is handled on that
			// thread.
			Message.obtain(mActivityHandler, what).sendToTarget();
		}
	}

	/** Sends a Heart Rate Measurement value as message 4. */
	protected void sendHeartRate(byte[] value) {
		if (mActivityHandler != null) {
			Bundle data = new Bundle();
			data.putInt(HRM_VALUE, parseHeartRate(value));
			Message msg = Message.obtain(mActivityHandler, HRP_VALUE_MSG);
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	/** Flags bit 0 set: 16-bit little-endian value at offset 1, else 8-bit unsigned at offset 1. */
	static int parseHeartRate(byte[] value) {
		// Example: flags 0x00 followed by 0x48 gives 72. Flags 0x01 followed by 0x2C, 0x01 gives
		// 0x012C = 300.
		if ((value[0] & 0x01) != 0) {
			return (value[1] & 0xff) | ((value[2] & 0xff) << 8);
		}
		return value[1] & 0xff;
	}

	protected RuntimeException hrpNotFound() {
		// Returned, not thrown, so callers write throw hrpNotFound().
		return new RuntimeException(getString(R.string.main_screen_wrong_device___hrp_not_found));
	}
}
