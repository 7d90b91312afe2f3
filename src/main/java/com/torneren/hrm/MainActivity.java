/*
 * Runs a heart-rate monitor screen. A tab host swaps five fragments, and a bound background
 * service talks to a Bluetooth heart-rate sensor. Readings come back through mHandler into a
 * HeartRateSeries, which the fragments and a PebbleKit watch app display. The service is started
 * and bound only after the splash activity returns OK, and the splash result picks one of two
 * service classes. Sensor progress lives in mSensorState and changes through setSensorState, which
 * refreshes the menu and the fragments. A training is a non-null, unpaused series; while its
 * readings stop, a no-data timer and a repeating alarm run on mAlertHandler.
 */
package com.torneren.hrm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import com.torneren.hrm.samsung.HRPService;
import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.GregorianCalendar;

/**
 * While resumed, it also listens for preference changes so it can react to sensor, screen, watch
 * and profile settings.
 */
public class MainActivity extends Activity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "MainActivity";

	// Activity returned with the Bluetooth device address
	private static final int REQUEST_SELECT_DEVICE = 1;
	// Bluetooth enabled/disabled
	private static final int REQUEST_ENABLE_BT = 2;
	// Activity returned by splashscreen
	private static final int REQUEST_CODE_SPLASH = 3;
	// Code of the current state
	private SensorState mSensorState = SensorState.UNPAIRED;

	/**
	 * setSensorState ignores a repeated value, so each real transition causes exactly one menu and
	 * UI refresh.
	 */
	static enum SensorState {
		// Sensor not paired
		UNPAIRED,
		// Sensor paired but not connected
		DISCONNECTED,
		// Sensor is being connected
		CONNECTING,
		// Sensor paired and connected
		CONNECTED,
	}

	/**
	 * A tab host with an extra activation callback, which is used to pop a tab's child back stack.
	 */
	private BBTabHost mTabHost;
	/**
	 * Cleared right after the splash is launched; the splash result is what leads to the service
	 * being bound in onActivityResult.
	 */
	private boolean mStartSplash = true;
	private static final String TAB_ID_PULSE = "pulse";
	private static final String TAB_ID_ZONES = "zones";
	private static final String TAB_ID_HISTORY = "history";
	private static final String TAB_ID_FAT_BURNING = "fat_burning";
	private static final String TAB_ID_PROFILE = "profile";

	// Heart Rate Profile
	private HRPAbstractService mservice = null;
	/**
	 * The paired sensor, where null corresponds to UNPAIRED. It is restored from the stored
	 * address in onCreate or set from the device picker result.
	 */
	private BluetoothDevice mDevice = null;
	// Bluetooth
	private BluetoothAdapter mBtAdapter = null;

	/**
	 * Reset to NoZone with each new series and set by the zones fragment; it decides the colon
	 * markers around the heart rate sent to the watch.
	 */
	private ZonesFragment.ZonePosition mZonePosition;

	private ZonesFragment mZonesFragment;
	private HeartRateFragment mHeartRateFragment;
	private HistoryFragment mHistoryFragment;
	private WeightFragment mWeightFragment;
	private SettingsFragment mProfileFragment;

	private TelephonyManager mTelephonyManager;

	private HeartRateSeries mSeries;

	/**
	 * True between onPause and onResume; it decides whether a Bluetooth-off error is shown at once
	 * or deferred.
	 */
	private boolean mInBackground;

	/**
	 * Holds a message deferred while in the background; onResume shows it, stops training and
	 * clears it.
	 */
	private String mError;

	private Preferences mPrefs;

	/**
	 * Resets the service and the sensor state when the Bluetooth adapter switches off.
	 */
	private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// ERROR is the default when the extra is missing, and it matches no state handled
				// below.
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

				Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED state is "
						+ state);
				// The work moves to the UI thread because it shows toasts and refreshes fragments.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (state == BluetoothAdapter.STATE_OFF) {
							mservice.clear();
							// A training cut off by Bluetooth going off is stopped at once in the
							// foreground, with the message. In the background the message is kept
							// in mError, and onResume shows it and stops the training.
							if (isTrainingActive()) {
								mError = getString(R.string.from_background_btle_off___bluetooth_off_error);
								if (!mInBackground) {
									Toast.makeText(MainActivity.this, mError, Toast.LENGTH_LONG).show();
									mError = null;
									stopTraining();
								}
							}
							// With mDevice set this ends in DISCONNECTED, otherwise in UNPAIRED.
							disconnectSensor();
							setSensorState(mDevice == null ? SensorState.UNPAIRED
									: SensorState.DISCONNECTED);
						}
					}
				});
			}
		}

	};

	/**
	 * Takes the local binder from the service chosen in init and hands that service mHandler, the
	 * path by which sensor events reach this activity.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			mservice = ((HRPAbstractService.LocalBinder) rawBinder)
					.getService();

			Log.d(TAG, "onServiceConnected mService= " + mservice);

			// From here on the service posts its HRP messages to mHandler.
			mservice.setActivityHandler(mHandler);
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mservice = null;
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				// Sensor connecting
				case HRPAbstractService.HRP_CONNECT_MSG: {
					Log.d(TAG, "mHandler.HRP_CONNECT_MSG");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setSensorState(SensorState.CONNECTING);
						}
					});
					break;
				}

				// Sensor disconnected
				case HRPAbstractService.HRP_DISCONNECT_MSG: {
					Log.d(TAG, "mHandler.HRP_DISCONNECT_MSG");
					// After 500 ms the state is shown as DISCONNECTED or UNPAIRED. During an
					// active training a reconnect follows with ensureEnabled false, so a disabled
					// adapter is only logged.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setSensorState(mDevice == null ? SensorState.UNPAIRED
									: SensorState.DISCONNECTED);
							// Reconnect in case of training
							if (isTrainingActive()) {
								connectSensor(false);
							}
						}
					}, 500);
					break;
				}

				// Sensor ready
				case HRPAbstractService.HRP_READY_MSG: {
					Log.d(TAG, "mHandler.HRP_READY_MSG");
					// Handler in UI thread
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								mservice.enableHRNotification(mDevice);
							} catch (RuntimeException exc) {
								String text = exc.getMessage();
								// The message may be null
								Toast.makeText(MainActivity.this, text,
										Toast.LENGTH_LONG).show();
								disconnectSensor();
								if (isTrainingActive())
									connectSensor(false);
							}
						}
					}, 1000);
					break;
				}

				// Heart rate value received
				case HRPAbstractService.HRP_VALUE_MSG: {
					Log.d(TAG, "mHandler.HRP_VALUE_MSG");
					// A missing value reads as 0 and takes the same path as a zero reading.
					final int hrmval = msg.getData().getInt(
							HRPAbstractService.HRM_VALUE, 0);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Readings are ignored when no sensor is paired.
							if (mDevice != null) {
								// Each reading restarts the 5 s no-data countdown.
								scheduleNoData(true);
								// A positive reading creates the series on first use from the
								// profile, marks the sensor CONNECTED and appends the value. For
								// example, a first reading of 72 builds the series, rearms the
								// timer and then adds 72.
								if (hrmval > 0) {
									Log.d(TAG, "Heart rate: " + hrmval);
									if (mSeries == null) {
										setSeries(new HeartRateSeries(
												mPrefs.isMale(),
												mPrefs.getWeight(),
												mPrefs.getAge(),
												mPrefs.getRestingHR()));
										// setSeries cancelled the timer armed above.
										scheduleNoData(true);
									}
									setSensorState(SensorState.CONNECTED);
									// Non-null here after the block above. The watch gets the new
									// value and any beep is stopped.
									if (mSeries != null) {
										mSeries.add(hrmval);
										updateWatchApp();
										beepNoDataWarning(false, false);
									}
								} else if (isTrainingActive()) {
									beepNoDataWarning(true, true);
									mSeries.add(0);
								} else {
									Log.d(TAG, "Calibrating sensor...");
								}
							}
						}
					});
					break;
				}

				default:
					super.handleMessage(msg);
			} // switch
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle toSave) {
	}

	/**
	 * Acts only on a real change. It updates the menu, stores the device on CONNECTED and starts
	 * the watch app if enabled, then refreshes the fragments.
	 */
	private void setSensorState(SensorState state) {
		if (mSensorState != state) {
			Log.d(TAG, "Change sensor state from " + mSensorState + " to "
					+ state);
			mSensorState = state;
			invalidateOptionsMenu();

			switch (mSensorState) {
				case UNPAIRED:
					// Java asserts run only when enabled on the VM; this one expects unpairing to
					// come with mDevice cleared.
					assert mDevice == null;
					break;
				case CONNECTING:
					Log.d(TAG, "State is CONNECTING");
					break;

				case CONNECTED:
					// CONNECTED is first reached on a positive reading, so the stored sensor is
					// the one that delivered data.
					mPrefs.setSensor(mDevice);
					if (mPrefs.usePebble())
						startWatchApp();
					break;

				case DISCONNECTED:
				default:
					break;
			}

			// update ui
			updateUiState();
		}
	}

	/**
	 * Swaps the current series, null included. It stops the beep and the no-data timer, resets the
	 * zone position and hands the series to both fragments before a UI refresh. A caller that
	 * needs the timer running must rearm it afterwards.
	 */
	private void setSeries(HeartRateSeries series) {
		// Close old alerts.
		beepNoDataWarning(false, false);
		scheduleNoData(false);
		mSeries = series;
		mZonePosition = ZonesFragment.ZonePosition.NoZone;
		if (mHeartRateFragment != null) {
			mHeartRateFragment.setSeries(mSeries);
		}
		if (mZonesFragment != null) {
			mZonesFragment.setSeries(mSeries);
		}
		updateUiState();
	}

	/**
	 * Null when no training exists.
	 */
	HeartRateSeries getSeries() {
		return mSeries;
	}

	private void updateUiState() {
		Log.d(TAG, "updateUiState");
		// The pulse fragment is refreshed only while attached, while the zones fragment is
		// refreshed whenever it exists.
		if (mHeartRateFragment.isAdded()) {
			mHeartRateFragment.updateUiState();
		}
		if (mZonesFragment != null) {
			mZonesFragment.updateUiState();
		}
	}

	/**
	 * Set in init and used to stop the service and to tell the device list which service to use.
	 */
	private Class<?> mServiceClass;

	/**
	 * Called once the splash returns OK. It picks the service class, starts and binds that
	 * service, and registers the Bluetooth receiver.
	 */
	private void init(boolean useSamsungApi) {
		Log.d(TAG, "init() mService= " + mservice);

		mServiceClass =
				useSamsungApi ?
						HRPService.class :
						com.torneren.hrm.android18.HRPService.class;

		Intent bindIntent = new Intent(this, mServiceClass);
		// A started service keeps running after unbinding, until stopService in onDestroy.
		startService(bindIntent);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(deviceStateListener, filter);
	}

	/**
	 * Having no series and having a paused series both count as not training.
	 */
	boolean isTrainingActive() {
		return mSeries != null && !mSeries.isPaused();
	}

	/**
	 * It always cancels first, so passing true restarts the 5 s countdown instead of adding a
	 * second one.
	 */
	private void scheduleNoData(boolean schedule) {
		mAlertHandler.removeCallbacks(mNoDataTask);
		if (schedule) {
			mAlertHandler.postDelayed(mNoDataTask, 5000);
		}
	}

	/**
	 * Acts only when mBeepWarning changes, so repeated calls with the same value neither restart
	 * nor stack the beep loop. With delayed true the first beep waits 5 s; with false it sounds at
	 * once.
	 */
	protected void beepNoDataWarning(boolean beepWarning, boolean delayed) {
		if (mBeepWarning != beepWarning) {
			mBeepWarning = beepWarning;
			if (mBeepWarning) {
				if (delayed) {
					mAlertHandler.postDelayed(mBeepWarningTask, 5000);
				} else {
					mBeepWarningTask.run();
				}
			} else {
				// Cancels both a pending first beep and the 2 s repeat, because both post the same
				// runnable.
				mAlertHandler.removeCallbacks(mBeepWarningTask);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate with intent " + getIntent().toString());

		// A launcher start into a task where this activity is not the root finishes the new
		// instance, keeping the running one.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null &&
					intentAction.equals(Intent.ACTION_MAIN)) {
				// Don't re-display the activity when old activity lives.
				Log.w(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}

		setContentView(R.layout.activity_main);
		mPrefs = new Preferences(this);

		mTelephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// The dp sizes are only logged.
		float density = getResources().getDisplayMetrics().density;
		float dpHeight = outMetrics.heightPixels / density;
		float dpWidth = outMetrics.widthPixels / density;

		Log.d(TAG, "Screen size: " + dpHeight + "x" + dpWidth + "  " + density);

		getApplicationContext();

		// Null means the device has no Bluetooth, and the activity ends before any tab or service
		// is set up.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBtAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

		final Resources res = getResources();
		mTabHost = (BBTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// Every tab shares one container view; the content is swapped by fragment transactions in
		// the change listener.
		TabHost.TabContentFactory fact = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		};

		mTabHost.addTab(mTabHost.newTabSpec(TAB_ID_PULSE)
				.setIndicator("", res.getDrawable(R.drawable.ic_heart_rate))
				.setContent(fact));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ID_ZONES)
				.setIndicator("", res.getDrawable(R.drawable.ic_target_zone))
				.setContent(fact));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ID_HISTORY)
				.setIndicator("", res.getDrawable(R.drawable.ic_history))
				.setContent(fact));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ID_FAT_BURNING)
				.setIndicator("", res.getDrawable(R.drawable.ic_weight))
				.setContent(fact));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ID_PROFILE)
				.setIndicator("", res.getDrawable(R.drawable.ic_settings))
				.setContent(fact));

		// One instance of each fragment is kept and reused; the listener adds it on the first
		// visit and reattaches it afterwards.
		mHeartRateFragment = new HeartRateFragment();
		mZonesFragment = new ZonesFragment();
		mHistoryFragment = new HistoryFragment();
		mWeightFragment = new WeightFragment();
		mProfileFragment = new SettingsFragment();

		// Detaches every tab fragment that exists, then adds or reattaches the selected one under
		// its tab id and stores the tab index, 0 to 4, as the last tab.
		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Log.d(TAG, "Tab changed: " + tabId);
				FragmentManager fm = getFragmentManager();
				HeartRateFragment pulseFragment = (HeartRateFragment) fm.findFragmentByTag(TAB_ID_PULSE);
				ZonesFragment zonesFragment = (ZonesFragment) fm.findFragmentByTag(TAB_ID_ZONES);
				HistoryFragment historyFragment = (HistoryFragment) fm.findFragmentByTag(TAB_ID_HISTORY);
				WeightFragment weightFragment = (WeightFragment) fm
						.findFragmentByTag(TAB_ID_FAT_BURNING);
				SettingsFragment profileFragment = (SettingsFragment) fm
						.findFragmentByTag(TAB_ID_PROFILE);

				FragmentTransaction ft = fm.beginTransaction();

				if (pulseFragment != null) {
					ft.detach(pulseFragment);
				}
				if (zonesFragment != null) {
					ft.detach(zonesFragment);
				}
				if (historyFragment != null) {
					ft.detach(historyFragment);
				}
				if (weightFragment != null) {
					ft.detach(weightFragment);
				}
				if (profileFragment != null) {
					ft.detach(profileFragment);
				}

				if (tabId.equalsIgnoreCase(TAB_ID_PULSE)) {
					mPrefs.setLastTab(0);
					if (pulseFragment == null) {
						ft.add(R.id.realtabcontent, mHeartRateFragment,
								TAB_ID_PULSE);
					} else {
						ft.attach(pulseFragment);
					}
				} else if (tabId.equalsIgnoreCase(TAB_ID_ZONES)) {
					mPrefs.setLastTab(1);
					if (zonesFragment == null) {
						ft.add(R.id.realtabcontent, mZonesFragment,
								TAB_ID_ZONES);
					} else {
						ft.attach(zonesFragment);

					}
				} else if (tabId.equalsIgnoreCase(TAB_ID_HISTORY)) {
					mPrefs.setLastTab(2);
					if (historyFragment == null) {
						ft.add(R.id.realtabcontent, mHistoryFragment,
								TAB_ID_HISTORY);
					} else {
						ft.attach(historyFragment);
					}
				} else if (tabId.equalsIgnoreCase(TAB_ID_FAT_BURNING)) {
					mPrefs.setLastTab(3);
					if (weightFragment == null) {
						ft.add(R.id.realtabcontent, mWeightFragment,
								TAB_ID_FAT_BURNING);
					} else {
						ft.attach(weightFragment);
					}
				} else if (tabId.equalsIgnoreCase(TAB_ID_PROFILE)) {
					mPrefs.setLastTab(4);
					if (profileFragment == null) {
						ft.add(R.id.realtabcontent, mProfileFragment,
								TAB_ID_PROFILE);
					} else {
						ft.attach(profileFragment);
					}
				}
				// commit is asynchronous, so the refresh below can run before the fragment is
				// attached; updateUiState checks isAdded for the pulse fragment.
				ft.commit();
				updateUiState();
			}
		};

		mTabHost.setOnTabChangedListener(tabChangeListener);
		getCurrentTabByPref(tabChangeListener);
		mZonesFragment.initZone(this);

		// Activating a tab pops one entry from that fragment's child back stack when it has any.
		mTabHost.setOnTabActivatedListener(new BBTabHost.OnTabActivatedListener() {
			@Override
			public void OnTabActivated(String tabId) {
				Fragment frag = getFragmentManager().findFragmentByTag(tabId);
				FragmentManager cfm = frag.getChildFragmentManager();
				if (cfm.getBackStackEntryCount() > 0) {
					cfm.popBackStack();
				}
			}
		});

		// A stored address restores mDevice and shows DISCONNECTED; no connection is attempted
		// here.
		String sensor = mPrefs.getSensor();
		if (sensor != null) {
			mDevice = mBtAdapter.getRemoteDevice(sensor);
			setSensorState(SensorState.DISCONNECTED);
		}

		updateKeepScreenOn();

		// The splash result decides which service is bound; any result other than OK finishes the
		// activity.
		if (mStartSplash) {
			mStartSplash = false;
			Intent i = new Intent(this, SplashActivity.class);
			startActivityForResult(i, REQUEST_CODE_SPLASH);

		}
	}

	public void setSettings() {
		// Index 4 is the profile tab, the last one added.
		mTabHost.setCurrentTab(4);
	}

	/**
	 * Only index 0 calls the listener by hand, because the host already sits on tab 0 and
	 * selecting it again fires no change. The other indices change the tab and fire the listener,
	 * and any other stored value adds no fragment.
	 */
	private void getCurrentTabByPref(final TabHost.OnTabChangeListener tabChangeListener) {
		switch (mPrefs.getLastTab()) {
			case 0:
				mTabHost.setCurrentTab(0);
				tabChangeListener.onTabChanged(TAB_ID_PULSE);
				break;
			case 1:
				mTabHost.setCurrentTab(1);
				break;
			case 2:
				mTabHost.setCurrentTab(2);
				break;
			case 3:
				mTabHost.setCurrentTab(3);
				break;
			case 4:
				mTabHost.setCurrentTab(4);
				break;
		}
	}

	private void updateKeepScreenOn() {
		// Runs in onCreate and again whenever the keep-screen-on preference changes.
		if (mPrefs.shouldKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Turns off notifications and disconnects through the service when it is bound. It then sets
	 * DISCONNECTED if a device is still paired, or UNPAIRED otherwise, and leaves mDevice as it
	 * is.
	 */
	void disconnectSensor() {
		if (mDevice != null) {
			if (mservice != null) {
				mservice.disableHRNotification(mDevice);
				mservice.disconnect(mDevice);
			}
			setSensorState(SensorState.DISCONNECTED);
		} else {
			setSensorState(SensorState.UNPAIRED);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		beepNoDataWarning(false, false);
		scheduleNoData(false);
		disconnectSensor();
		// Clearing the device first makes the next call land on UNPAIRED.
		mDevice = null;
		setSensorState(SensorState.UNPAIRED);
		// The try absorbs failures when init never ran, for example after a splash that did not
		// return OK: the receiver was then never registered and mServiceClass is null.
		try {
			if (mservice != null) {
				unbindService(mServiceConnection);
			}

			unregisterReceiver(deviceStateListener);
			stopService(new Intent(this, mServiceClass));
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());

		}
		super.onDestroy();
	}

	/**
	 * Clears the background flag and replays a deferred Bluetooth error, which also stops
	 * training. It then refreshes the UI and registers the preference listener and a watch data
	 * receiver whose handler does nothing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		Log.d("strat", "onResume");

		mInBackground = false;
		if (mError != null) {
			Toast.makeText(this, mError, Toast.LENGTH_LONG).show();
			stopTraining();
		}
		mError = null;

		updateUi();

		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);

		sportsDataHandler = new PebbleKit.PebbleDataReceiver(Constants.SPORTS_UUID) {
			@Override
			public void receiveData(Context context, int transactionId,
					PebbleDictionary data) {
			}
		};
		PebbleKit.registerReceivedDataHandler(this, sportsDataHandler);
	}

	/**
	 * Unless background work is allowed, an active training is paused, which disconnects too;
	 * otherwise the sensor is disconnected. The watch receiver from onResume is removed here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		mInBackground = true;

		if (!mPrefs.shouldWorkInbackground()) {
			if (isTrainingActive())
				pauseTraining();
			else
				disconnectSensor();
		}
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		if (sportsDataHandler != null) {
			unregisterReceiver(sportsDataHandler);
			sportsDataHandler = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SELECT_DEVICE:
				// When the DeviceListActivity return, with the selected device
				// address
				if (resultCode == Activity.RESULT_OK && data != null) {
					// The picker returns an address string under EXTRA_DEVICE. It becomes a device
					// and is connected, with a request to enable Bluetooth if needed.
					String deviceAddress = data.getStringExtra(
							BluetoothDevice.EXTRA_DEVICE);
					mDevice = BluetoothAdapter.getDefaultAdapter()
							.getRemoteDevice(deviceAddress);

					Log.d(TAG, "... onActivityResultdevice.address==" + mDevice
							+ "mserviceValue" + mservice);

					connectSensor(true);
				}
				break;

			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					Toast.makeText(this, "Bluetooth has turned on ",
							Toast.LENGTH_SHORT).show();
					// With no paired sensor nothing more happens, so a search that first asked for
					// Bluetooth does not go on to open the picker.
					if (mDevice != null)
						connectSensor(false);
				} else {
					// User did not enable Bluetooth
					Log.d(TAG, "BT not enabled");
					Toast.makeText(this, "Problem in BT Turning ON ",
							Toast.LENGTH_SHORT).show();
				}
				break;

			case REQUEST_CODE_SPLASH:
				// The splash's boolean extra picks the service; without the extra the android18
				// service is used.
				if (resultCode == Activity.RESULT_OK)
					init(data.getBooleanExtra("useSamsungApi", false));
				else
					finish();
				break;

			default:
				Log.e(TAG, "wrong requst Code");
		}
	}


	/**
	 * A visible history or weight fragment can consume Back first; otherwise a quit confirmation
	 * is shown, and Yes finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (mHistoryFragment != null && mHistoryFragment.isVisible() &&
				mHistoryFragment.onBackPressed()) {
			return;
		}
		if (mWeightFragment != null && mWeightFragment.isVisible() &&
				mWeightFragment.onBackPressed()) {
			return;
		}
		new AlertDialog.Builder(this).
				setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.main_screen_quit___popup_title)
				.setMessage(R.string.main_screen_quit___popup_message)
				.setPositiveButton(R.string.main_screen_quit___popup_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								MainActivity.this.finish();
							}
						})
				.setNegativeButton(R.string.main_screen_quit___popup_no, null)
				.show();
	}

	private void updateUi() {
		// runOnUiThread runs the refresh at once when called on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateUiState();
			}
		});
	}

	public SensorState getSensorState() {
		return mSensorState;
	}

	/**
	 * With Bluetooth off this only asks to enable it. Otherwise it opens the device list and
	 * passes the chosen service class name.
	 */
	public void searchSensor() {

		if (!mBtAdapter.isEnabled()) {
			Log.i(TAG, "onClick - BT not enabled yet");
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {
			// Launch the DeviceListActivity to see devices and do scan
			Intent newIntent = new Intent(this, DeviceListActivity.class);
			newIntent.putExtra("serviceName", mServiceClass.getName());
			startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);

		}
	}

	/**
	 * Returns false and asks to enable Bluetooth when the adapter is off; the answer arrives in
	 * onActivityResult with REQUEST_ENABLE_BT.
	 */
	public boolean isEnabledBLE() {
		boolean ble_enabled = true;

		if (!mBtAdapter.isEnabled()) {
			ble_enabled = false;
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		return ble_enabled;
	}

	/**
	 * ensureEnabled decides whether a disabled adapter prompts the user or is only logged. With
	 * Bluetooth on, it marks CONNECTING and asks the service to connect mDevice, and the service's
	 * messages move the state on from there.
	 */
	public void connectSensor(boolean ensureEnabled) {
		if (!mBtAdapter.isEnabled()) {
			Log.i(TAG, "onClick - BT not enabled yet");
			if (ensureEnabled) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				Log.w(TAG, "Cannot connect sensor because BT is disabled");
			}
		} else {
			setSensorState(SensorState.CONNECTING);
			mservice.connect(mDevice, false);
		}
	}

	/**
	 * Only connects; the series is created by the first positive reading in mHandler.
	 */
	public void startTraining() {
		connectSensor(true);
	}

	/**
	 * Pauses the series, silences the alerts and disconnects, so no zeros are recorded while
	 * paused.
	 */
	public void pauseTraining() {
		if (mSeries != null) {
			mSeries.pauseTraining();
		} else {
			Log.d(TAG, "Pause when no Series");
		}
		beepNoDataWarning(false, false);
		scheduleNoData(false);
		disconnectSensor();
	}

	/** With no belt paired, as after unpairing a paused training, a belt is searched for instead. */
	public void continueTraining() {
		// The series restarts before the reconnect, so incoming readings count as training again.
		mSeries.start();
		if (mDevice == null)
			searchSensor();
		else
			connectSensor(true);
	}

	/**
	 * A series that can be saved is paused while the user picks an activity type, and that dialog
	 * either saves it or resumes it. Any other series is stopped and discarded, and the sensor is
	 * disconnected.
	 */
	public void stopTraining() {
		if (mSeries == null) {
			Log.w(TAG, "Stop measure while mSeries == null");
		} else {
			beepNoDataWarning(false, false);
			scheduleNoData(false);
			if (mSeries.canBeSaved()) {
				pauseTraining();
				selectActivityType();
			} else {
				mSeries.stop();
				disconnectSensor();
				clearSeries();
			}
		}
	}

	void clearSeries() {
		setSeries(null);
	}

	/**
	 * type is the index picked from activity_items. The series is stopped, tagged, saved and then
	 * cleared.
	 */
	void saveSeries(int type) {
		assert (getSensorState() == SensorState.DISCONNECTED);
		if (mSeries != null) {
			mSeries.stop();
			mSeries.setActivityType(type);
			mSeries.save(true);
			clearSeries();
		}
	}

	private void selectActivityType() {
		DialogFragment dlg = ChooseActivityTypeDialogFragment.newInstance();
		dlg.show(getFragmentManager(), "activity_dialog");
	}

	public ZonesFragment getZonesFragment() {
		return mZonesFragment;
	}

	/**
	 * Forgets the sensor both in mDevice and in the preferences. While resumed, clearing the
	 * preference also fires onSharedPreferenceChanged, which finds no sensor and runs the same
	 * reset again.
	 */
	public void clearSensor() {
		disconnectSensor();
		mDevice = null;
		mPrefs.clearSensor();
		setSensorState(SensorState.UNPAIRED);
	}

	public String getSensorName() {
		return mPrefs.getSensorName();
	}

	/**
	 * The paired sensor's address, or null when unpaired.
	 */
	public String getSensor() {
		return mDevice != null ? mDevice.getAddress() : null;
	}

	public void cancelConnect() {
		disconnectSensor();
	}

	/**
	 * A weight change is also logged to the database, and profile changes update the running
	 * series' parameters.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only an erased sensor is acted on; a newly stored address is not connected here.
		if (mPrefs.PREF_SENSOR_KEY.equals(key)) {
			String sensor = mPrefs.getSensor();
			if (sensor == null) {
				disconnectSensor();
				mDevice = null;
				setSensorState(SensorState.UNPAIRED);
			}
		}
		if (mPrefs.PREF_KEEP_SCREEN_ON_KEY.equals(key)) {
			updateKeepScreenOn();
		}
		if (mPrefs.PREF_SEND_TO_PEBBLE.equals(key)) {
			// The watch app runs only while sending is enabled and a training is active; any other
			// combination closes it.
			if (mPrefs.usePebble() && isTrainingActive()) {
				startWatchApp();
			} else {
				stopWatchApp();
			}
		}
		if (mPrefs.PREF_WEIGHT_KEY.equals(key)) {
			// Records the new weight with -1 in the fat and muscle fields, stamped with the
			// current time.
			new HRMDbHelper().saveWeightAndFat(mPrefs.getWeight(),
					-1.0f /*fat*/,
					-1.0f /*muscles*/,
					new GregorianCalendar());
			updateCurrentSeries(mPrefs);
		}
		if (mPrefs.PREF_GENDER_KEY.equals(key) ||
				mPrefs.PREF_BIRTHDAY_KEY.equals(key) ||
				mPrefs.PREF_RESTING_HR_KEY.equals(key)) {
			updateCurrentSeries(mPrefs);
		}
	}

	private void updateCurrentSeries(Preferences prefs) {
		if (mSeries != null) {
			mSeries.update(prefs.isMale(),
					prefs.getWeight(),
					prefs.getAge(),
					prefs.getRestingHR());
		}
	}

	/////// SPORTS BAR
	private PebbleKit.PebbleDataReceiver sportsDataHandler = null;
	private int sportsState = 0;

	public void startWatchApp() {
		// Called on connect when watch sending is enabled, and when that preference turns on
		// during training.
		PebbleKit.startAppOnPebble(getApplicationContext(), Constants.SPORTS_UUID);
	}

	public void stopWatchApp() {
		PebbleKit.closeAppOnPebble(getApplicationContext(), Constants.SPORTS_UUID);
	}

	/**
	 * Sends the duration, the latest heart rate and the calories, and sends nothing before the
	 * first value.
	 */
	public void updateWatchApp() {
		if (mSeries != null && mSeries.size() > 0 && mHeartRateFragment != null) {
			String time = mHeartRateFragment.getDurationString();
			String hr = Integer.toString(mSeries.getLastValue());
			// With a value of 72, in zone gives :72:, below gives :72, above gives 72:, and NoZone
			// leaves 72.
			switch (mZonePosition) {
				case InZone:
					hr = ":" + hr + ":";
					break;
				case BelowZone:
					hr = ":" + hr;
					break;
				case AboveZone:
					hr += ":";
					break;
			}
			String addl_data = mSeries.getCaloriesString(false);
			PebbleDictionary data = new PebbleDictionary();
			// The time, distance and data fields carry duration, heart rate and calories, and the
			// label field names the third value.
			data.addString(Constants.SPORTS_TIME_KEY, time);
			data.addString(Constants.SPORTS_DISTANCE_KEY, hr);
			data.addString(Constants.SPORTS_DATA_KEY, addl_data);
			data.addString(Constants.SPORTS_LABEL_KEY, "Calories");
			PebbleKit.sendDataToPebble(getApplicationContext(), Constants.SPORTS_UUID, data);
		}
	}

	/**
	 * Pushes a new duration to the watch, which resends every field.
	 */
	public void updateDuration() {
		updateWatchApp();
	}

	/////// --- SPORTS BAR

	public void setZonePosition(ZonesFragment.ZonePosition pos) {
		mZonePosition = pos;
	}

	///////// ALARM MANAGEMENT ///////////

	private boolean mBeepWarning;
	/**
	 * Created on the UI thread, so the no-data timer and the beep loop share its queue, and
	 * removeCallbacks cancels both delayed and repeating posts.
	 */
	private Handler mAlertHandler = new Handler();

	/**
	 * Fires 5 s after the last reading. It adds a zero, starts beeping at once and adds another
	 * zero every second until a reading or scheduleNoData cancels it, so 8 s of silence gives
	 * zeros at 5, 6, 7 and 8 s. The loop ends once no series exists.
	 */
	private Runnable mNoDataTask = new Runnable() {
		@Override
		public void run() {
			if (mSeries != null) {
				mSeries.add(0);
				beepNoDataWarning(true, false);
				mAlertHandler.postDelayed(mNoDataTask, 1000);
			}
		}
	};

	/**
	 * Every 2 s while the warning is on, it plays the alarm unless alerts are disabled or a call
	 * is in progress, and it reschedules itself either way. The player is created on the first
	 * beep and reused.
	 */
	private Runnable mBeepWarningTask = new Runnable() {
		private MediaPlayer mPlayer;

		@Override
		public void run() {
			if (mPrefs.shouldAlertIfNoData()
					&& mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				if (mPlayer == null) {
					mPlayer = MediaPlayer.create(MainActivity.this,
							R.raw.alarm);
				}
				mPlayer.start();
			}
			mAlertHandler.postDelayed(mBeepWarningTask, 2000);
		}
	};

	///////// ---- ALARM MANAGEMENT ///////////

	public static class ChooseActivityTypeDialogFragment extends DialogFragment {
		/**
		 * Shown by stopTraining. Picking an item saves the series with that index as its type;
		 * Cancel resumes the training.
		 */
		public static ChooseActivityTypeDialogFragment newInstance() {
			return new ChooseActivityTypeDialogFragment();
		}

		/**
		 * Dismissing the dialog with Back or an outside touch resumes the training, the same as
		 * the Cancel button.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			MainActivity act = (MainActivity) getActivity();
			act.continueTraining();
			super.onCancel(dialog);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setItems(R.array.activity_items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity act = (MainActivity) getActivity();
									act.saveSeries(which);
								}
							})
					.setNegativeButton(R.string.main_screen_connecting___cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity act = (MainActivity) getActivity();
									act.continueTraining();
								}
							}).create();
		}
	}
}
