/*
 * Handles GATT events for the scale and turns them into ScaleProcessor.handler messages: code 1
 * for a failed or lost connection, 2 once services are found, and 3 with each computed
 * MeasureData. After discovery it picks the release or test service and data characteristic by
 * UUID and stores them in ScaleProcessor's static fields. It then writes the current time to the
 * time characteristic and, 3 s later, has a ScaleTimerTask enable indications. Each incoming
 * reading is decoded by its flag byte and passed to getParams with the user values held in
 * ScaleProcessor.
 */
package com.example.beetsbluescalelibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

class ScaleGattCallback extends BluetoothGattCallback {

	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		// A failed connect is treated like a disconnect, and a disconnect is posted whatever its
		// status, such as a supervision timeout.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			Log.d("strat", "Connected " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d("strat", "Connected");
				gatt.discoverServices();
			} else {
				Message message = new Message();
				message.what = 1;
				message.obj = gatt;
				// The handler disconnects and closes this gatt on its own thread, then calls
				// onDisconnect.
				ScaleProcessor.handler.sendMessage(message);	
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.d("strat", "Disconnected " + status);
			Message message = new Message();
			message.what = 1;
			message.obj = gatt;
			ScaleProcessor.handler.sendMessage(message);	
		}
	};

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.d("strat", "Discovered!!!");
		// onConnect fires here, before the time write and before indications are enabled.
		ScaleProcessor.handler.sendEmptyMessage(2);
		
		int intTime = (int) (System.currentTimeMillis() / 1000);
		
		byte[] littleEndianTime = new byte[4];
		byte[] bigEndianTime = ByteBuffer.allocate(4).putInt(intTime).array();
		
		int i = 0;
		
		// reverse to little-endian
		for(i = 0; i < 4;i++)
		{
			// ByteBuffer writes big-endian, so for intTime 0x01020304 bigEndianTime is
			// {01,02,03,04} and this yields {04,03,02,01}.
			littleEndianTime[i] = bigEndianTime[3 - i];
		}
		
		byte[] array = new byte[5];
		
		// The payload is byte 2 followed by the four little-endian time bytes, e.g.
		// {02,04,03,02,01} for the time above.
		array[0] = 2;
		
		for(i = 1; i < 5;i++)
		{
			array[i] = littleEndianTime[i-1];
		}

		List<BluetoothGattService> services = gatt.getServices();
		
		for (BluetoothGattService s : services) {
			Log.v("strat", s.getUuid().toString());

			for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
				Log.v("strat", "    " + c.getUuid().toString());
			}

		}

		// Whichever of the release or test service comes first in discovery order wins; if neither
		// is present, serviceUUID keeps its earlier value.
		uuidLoop: for (BluetoothGattService service : services) {
			if (service.getUuid().equals(ScaleProcessor.serviceUUIDRelise)) {
				ScaleProcessor.serviceUUID = ScaleProcessor.serviceUUIDRelise;
				Log.e("strat", service.getUuid().toString());
				break uuidLoop;
			} else if (service.getUuid().equals(ScaleProcessor.serviceUUIDTest)) {
				ScaleProcessor.serviceUUID = ScaleProcessor.serviceUUIDTest;
				Log.e("strat", service.getUuid().toString());
				break uuidLoop;
			}
		}

		List<BluetoothGattCharacteristic> list = gatt.getService(
				ScaleProcessor.serviceUUID).getCharacteristics(); 
		// Makes the same choice for the data characteristic inside the chosen service;
		// enableNotification later reads charDataUUID.
		uuidLoop: for (BluetoothGattCharacteristic c : list) {
			if (c.getUuid().equals(ScaleProcessor.charDataUUIDRelise)) {
				ScaleProcessor.charDataUUID = ScaleProcessor.charDataUUIDRelise;
				Log.e("strat", c.getUuid().toString());
				break uuidLoop;
			} else if (c.getUuid().equals(ScaleProcessor.charDataUUIDTest)) {
				ScaleProcessor.charDataUUID = ScaleProcessor.charDataUUIDTest;
				Log.e("strat", c.getUuid().toString());
				break uuidLoop;
			}
		} 
		
		BluetoothGattCharacteristic mBluetoothGattCharacteristic;
		// The same time characteristic UUID is looked up in whichever service was chosen.
		mBluetoothGattCharacteristic = ScaleProcessor.mBluetoothGatt.getService(ScaleProcessor.serviceUUID).getCharacteristic(ScaleProcessor.charTimeUUID);
		mBluetoothGattCharacteristic.setValue(array); // set
																	// value
		ScaleProcessor.mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristic);
		
		final Timer mTimer = new Timer();
		// The 3 s delay separates the indication descriptor write from the time write just queued;
		// ScaleTimerTask.run calls enableNotification(true).
		mTimer.schedule(new ScaleTimerTask(this) {
			@Override
			public void run() {
				super.run();
				// Ends the timer's thread once its only task has run.
				mTimer.cancel();
			}
		}, 3000);
		
	}

	/**
	 * Byte 0 holds flags. Weight is always a FLOAT at offset 1. Flag 0x01 adds an SINT32 time at
	 * offset 5, 0x02 adds R5 at offset 9, and 0x04 adds R50 at offset 13.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z");

		final short TIME_FLAG = 0x01; 
		final short R5_FLAG = 0x02; 
		final short R50_FLAG = 0x04; 
		short flags = characteristic.getValue()[0];
		float r5 = 0; 
		float r50 = 0; 
		float weight = 0; 
		long mTime = 0; 
		Date mDate; 
		weight = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 1);

		if ((flags & TIME_FLAG) == TIME_FLAG) {
			int time = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 5);
			// Converts seconds to milliseconds; the long cast before multiplying avoids int
			// overflow, since 1,700,000,000 × 1000 exceeds 2,147,483,647.
			mTime= 1000 * (long) time;
			mDate = new Date(mTime);
			Log.i("strat", "time " +sdf.format(mDate));
		}
		if ((flags & R5_FLAG) == R5_FLAG) {
			// R5 is only logged; getParams uses r50 alone.
			r5 = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 9);
			Log.i("strat", "R5 " + r5);
		}
		if ((flags & R50_FLAG) == R50_FLAG) {
			r50 = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 13);
			Log.i("strat", "R50" + r50);
		}
		// With the R50 flag clear, r50 stays 0, so getParams returns -1 for fat, water, muscle,
		// BMR and bone but still fills BMI and weight; without the time flag, mTime stays 0.
		Log.i("strat", ScaleProcessor.getParams(r50, ScaleProcessor.isMale, ScaleProcessor.isAthletic, weight,
				ScaleProcessor.heightM, ScaleProcessor.ageYears,mTime).toString());
		MeasureData data = ScaleProcessor.getParams(r50, ScaleProcessor.isMale, ScaleProcessor.isAthletic, weight,
																		ScaleProcessor.heightM, ScaleProcessor.ageYears,mTime);
		Message message = new Message();
		message.what = 3;
		message.obj = data;
		// Posted so the ScaleProcessorCallback receives the data on the handler's looper thread
		// rather than this GATT callback thread.
		ScaleProcessor.handler.sendMessage(message);	
	};
}
