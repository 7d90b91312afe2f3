/*
 * Drives a BLE body-fat scale session: scanning for it by advertised name, connecting, enabling
 * indications, and turning raw readings into body-composition estimates. State lives in static
 * fields shared with ScaleGattCallback and ScaleTimerTask: the open gatt, the chosen service and
 * data-characteristic UUIDs, and the user's sex, activity, height and age. Events pass through
 * handler as codes 0 (connect a found device), 1 (disconnect and close), 2 (connected) and 3
 * (measurement), ending in the registered ScaleProcessorCallback. getInstance must run first, as
 * it creates the adapter and the preferences that store the last scale address.
 */
package com.example.beetsbluescalelibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ScaleProcessor {

	private static final String SAVED_SCALES = "SAVED_SCALES";

	public final static UUID serviceUUIDTest = UUID
			.fromString("000078a2-0000-1000-8000-00805f9b34fb");
	public final static UUID serviceUUIDRelise = UUID
			.fromString("6bdf2d74-cc73-4269-b85f-6e0445db53bd");

	public final static UUID  charDataUUIDTest = UUID
			.fromString("00008a21-0000-1000-8000-00805f9b34fb");
	public final static UUID  charDataUUIDRelise = UUID
			.fromString("6BDF2D74-CC73-4269-B85F-6E0445DB53BD");
	public final static UUID  charTimeUUID = UUID
			.fromString("00008a81-0000-1000-8000-00805f9b34fb");
	public final static UUID descUUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * This and serviceUUID are overwritten in onServicesDiscovered with whichever release or test
	 * UUID the device exposes.
	 */
	public static UUID charDataUUID = UUID
			.fromString("000078a2-0000-1000-8000-00805f9b34fb");
	public static UUID serviceUUID = UUID
			.fromString("00008a21-0000-1000-8000-00805f9b34fb");

	/**
	 * Scan matching uses this name exactly and DEVICE_NAME_BEETS_BLUE as a substring.
	 */
	private static String DEVICE_NAME = "0203B 00000000"; 
	private static String DEVICE_NAME_BEETS_BLUE = "TorneRen Fat Scale";
	private static boolean isScanning = false;

	static boolean isMale;
	static boolean isAthletic;
	/**
	 * These stay -1 until setParameters runs; with heightM at -1, BMI works out to weightKg
	 * itself, since the two divisions by -1 cancel.
	 */
	static float heightM = -1;
	static float ageYears = -1;

	/**
	 * Set on a Timer thread in connectDevice and read from GATT callbacks and the handler.
	 */
	static BluetoothGatt mBluetoothGatt; 

	private static BluetoothAdapter mBluetoothAdapter;
	private static BluetoothManager mBluetoothManager;
	private static ScaleProcessorCallback mScaleProcessorCallback;

	private static Context context;
	private static ScaleProcessor inctance;

	private static SharedPreferences mSharedPreferences;
	
	/**
	 * Built during static initialization with no Looper given, so it binds to the looper of the
	 * thread that first loads this class, and every code is handled there.
	 */
	static Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				connectDevice((BluetoothDevice) msg.obj);
			} else if (msg.what == 1) {
				BluetoothGatt gatt = (BluetoothGatt) msg.obj;
				// After close this gatt cannot be reused; reconnecting goes through connectDevice
				// again.
				gatt.disconnect();
				gatt.close();
				Log.i("strat", "gatt.disconnect();");
				mScaleProcessorCallback.onDisconnect();
			} else if (msg.what == 2) {
				mScaleProcessorCallback.onConnect();
			} else if (msg.what == 3) {
				mScaleProcessorCallback.onDataRecive((MeasureData) msg.obj);
			}	
			return false;
		}
	});

	@SuppressLint("SimpleDateFormat")
	private static BluetoothGattCallback callback = new ScaleGattCallback();

	/**
	 * Looks up charDataUUID in serviceUUID and registers for its changes locally. The client
	 * configuration descriptor is written only when isEnable is true, and then with the indication
	 * value. Returns quietly while the adapter or gatt is still null.
	 */
	static void enableNotification(boolean isEnable) {
		Log.i("strat", "enableHRNotification");
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
			return;
		BluetoothGattService mHRP = mBluetoothGatt.getService(serviceUUID);
		BluetoothGattCharacteristic characteristic = mHRP.getCharacteristic(ScaleProcessor.charDataUUID);
		Log.w("strat", ScaleProcessor.serviceUUID.toString());
		Log.w("strat", ScaleProcessor.charDataUUID.toString());
		Log.d("strat", "$$$$$$$$$ " + characteristic.getUuid().toString());
		mBluetoothGatt.setCharacteristicNotification(characteristic, true);

		// 0x2902 descriptor
		if (isEnable) {
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(descUUID);
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Computes BMI as weight divided by height squared. When r50 is nonzero, it also computes fat,
	 * water, muscle, bone and BMR from one of four linear formula sets, chosen by sex and the
	 * athletic flag. Example: 80 kg and 1.8 m give BMI 80 / 1.8 / 1.8 ≈ 24.69.
	 */
	static MeasureData getParams(float r50, boolean isMale, boolean isAthletic,
			float weightKg, float heightM, float ageYears, long mTime) {

		float fat; 
		float water; 
		float muscle; 
		float bone; 
		float BMR; 
		float bmi = weightKg / heightM / heightM; 
		if (r50 == 0) {return new MeasureData( -1, -1, -1, -1, -1,
														bmi, weightKg,mTime);
		}

		// Values below 0.41 clamp to 3.0; otherwise, for example, r50 = 0.9 gives 0.3 × 0.5 =
		// 0.15.
		float r50Div10 = r50 < 0.41 ? 3.0f : 0.3f * (r50 - 0.4f);

		if (isMale)
		{
			if (isAthletic)
			{
				fat = (0.0003835f * r50Div10 + 1.504f) * bmi + 0.102f * ageYears - 26.565f;
				water = -1.191f * bmi - 0.00768f * r50Div10 + 0.08148f * ageYears + 91.305f;
				
				muscle = -0.819f * bmi - 0.00486f * r50Div10 - 0.382f * ageYears + 77.389f;
				
				bone = -0.0856f * bmi - 0.000525f * r50Div10 - 0.0403f * ageYears + 8.091f;

				BMR = 25.893f * weightKg + 929.104f * heightM - 8.972f * ageYears + 101.828f; 
			} else
			{
				fat = (0.00044f * r50Div10 + 1.479f) * bmi + 0.1f * ageYears - 21.764f;
				water = -1.162f * bmi - 0.00813f * r50Div10 + 0.07594f * ageYears + 87.51f;
				
				muscle = -0.811f * bmi - 0.00565f * r50Div10 - 0.367f * ageYears + 74.627f;
				
				bone = -0.0855f * bmi - 0.000592f * r50Div10 - 0.0389f * ageYears + 7.829f;

				BMR = 21.23f * weightKg + 775.105f * heightM - 10.553f * ageYears + 101.46f; 
			}
		} else
		{
			if (isAthletic)
			{
				fat = (0.0003296f * r50Div10 + 1.511f) * bmi + 0.104f * ageYears - 17.241f;
				water = -1.132f * bmi - 0.0052f * r50Div10 + 0.07152f * ageYears + 80.286f;

				muscle = -0.685f * bmi - 0.00283f * r50Div10 - 0.274f * ageYears + 59.225f;

				bone = -0.0965f * bmi - 0.000402f * r50Div10 - 0.0389f * ageYears + 8.309f;
				
				BMR = 19.532f * weightKg + 433.227f * heightM - 5.724f * ageYears + 1015.802f; 
			} else
			{
				fat = (0.0003908f * r50Div10 + 1.506f) * bmi + 0.1f * ageYears - 12.834f;
				water = -1.148f * bmi - 0.00573f * r50Div10 + 0.06448f * ageYears + 77.721f;
				
				muscle = -0.694f * bmi - 0.00344f * r50Div10 - 0.255f * ageYears + 57.0f;
				
				bone = -0.0973f * bmi - 0.000484f * r50Div10 - 0.036f * ageYears + 7.98f;
				
				BMR = 14.877f * weightKg + 279.277f * heightM - 7.285f * ageYears + 1014.35f; 
			}
		}

		return new MeasureData( fat, water, muscle, BMR, bone, bmi, weightKg,
				mTime);

	}

	/**
	 * Only the first call builds the instance and opens the SAVED_SCALES preferences; later calls
	 * ignore their context.
	 */
	public static ScaleProcessor getInstance(Context context) {
		if (inctance == null) {
			inctance = new ScaleProcessor(context);
			mSharedPreferences = context.getSharedPreferences(SAVED_SCALES, Context.MODE_PRIVATE);
		}
		return inctance;
	}

	/**
	 * Stores the user values that each later getParams call in onCharacteristicChanged reads.
	 */
	public void setParameters(boolean isMale, boolean isAthletic,
			float heightM, float ageYears) {
		ScaleProcessor.isMale = isMale;
		ScaleProcessor.isAthletic = isAthletic;
		ScaleProcessor.heightM = heightM;
		ScaleProcessor.ageYears = ageYears;
	}

	public void setScaleProcessorCallback(ScaleProcessorCallback callback) {
		Log.i("strat", "mScaleProcessorCallback");
		mScaleProcessorCallback = callback;
	}

	private ScaleProcessor(Context context) {
		ScaleProcessor.context = context;
		mBluetoothManager = (BluetoothManager) ScaleProcessor.context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	public void startScanning() {
		// isScanning keeps a second scan from starting with the same callback.
		if (!isScanning) {
			mBluetoothAdapter.startLeScan(mLeScanCallback); 
			isScanning = true;
		}
	}

	public void stopScanning() {
		if (isScanning) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback); // stopping scanning
			isScanning = false;
		}
	}

	public boolean isScanning() {
		return isScanning;
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
				// devices without an advertised name cannot be the scale
				if (device.getName() == null) {
					return;
				}
				Log.e("strat",device.getName());			
				// A match stops the scan first, saves the address for getSavedDevise, then posts
				// code 0 so the handler calls connectDevice.
				if (device.getName().compareTo(DEVICE_NAME) == 0 || device.getName().contains(DEVICE_NAME_BEETS_BLUE)) {
					stopScanning();
					setLastDeviceAddres(device.getAddress());
					Message message = new Message();
					message.obj = device;
					message.what = 0;
					handler.sendMessage(message);
				}
		}
	};

	public static void connectDevice(final BluetoothDevice device) {
		// The connect is deferred 3 s on a one-shot Timer thread; mBluetoothGatt is set there, not
		// when this method returns.
		final Timer mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// autoConnect false makes a direct connection attempt; results go to the shared
				// ScaleGattCallback.
				mBluetoothGatt = device.connectGatt(context, false,callback);	
				mTimer.cancel();
			}
		}, 3000);
	}

	public static void disconnect() {
		if (mBluetoothGatt != null) {
			// Only disconnects; close follows when ScaleGattCallback reports the disconnected
			// state and code 1 reaches the handler.
			mBluetoothGatt.disconnect();
		}
	}

	public static void setLastDeviceAddres(String addres) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// The address is stored under the key SAVED_SCALES in the file of the same name; commit
		// writes synchronously.
		editor.putString(SAVED_SCALES, addres);
		editor.commit();
	}

	public static String getLastDeviceAddres() {
		return mSharedPreferences.getString(SAVED_SCALES, null);
	}
	
	/**
	 * Returns null when no address was saved; otherwise the adapter builds a device for that
	 * address without scanning.
	 */
	public static BluetoothDevice getSavedDevise() {
		BluetoothDevice device = null;
		String addres = getLastDeviceAddres();
		if (addres != null) {
			 device = mBluetoothAdapter.getRemoteDevice(addres);
		}		
		return device;
	}

}
