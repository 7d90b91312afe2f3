/*
 * Shows a splash layout and checks for Bluetooth LE GATT support, first with the platform class,
 * then with an alternative class. If the check passes, it posts a callback that finishes after
 * SLEEP_TIME seconds with RESULT_OK. The result carries a "useSamsungApi" extra saying which class
 * was found. A key press cancels that wait and finishes at once. If the check fails, a dialog that
 * cannot be dismissed by other means lets the user finish with RESULT_CANCELED.
 */
package com.torneren.hrm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

public class SplashActivity extends Activity {

	/**
	 * Converted to milliseconds when posted, so 1 gives a 1000 ms delay.
	 */
	public static final int SLEEP_TIME = 1; // seconds
	private Handler mHandler;
	private Runnable mFinishCallback;
	/**
	 * Written only by checkBLE. It is false when the platform GATT class loads and true when only
	 * the alternative class loads.
	 */
	private boolean mUseSamsungApi;
	
	/**
	 * The Handler binds to the looper of the thread that builds the activity, so delayed callbacks
	 * run on that thread.
	 */
	public SplashActivity() {
		mHandler = new Handler();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.acivity_splash);

		// checkBLE has to run before any finish, because it sets the mUseSamsungApi value that
		// finishSplashActivity puts in the result.
		if (checkBLE()) {
			mFinishCallback = new Runnable() {

				@Override
				public void run() {
					finishSplashActivity();
				}
			};
			
			mHandler.postDelayed(mFinishCallback, SLEEP_TIME * 1000);
		} else {
			AlertDialogFragment dlg = AlertDialogFragment.newInstance();
			dlg.show(getFragmentManager(), "alert_dialog");
		}
	}
	
	/**
	 * Returns RESULT_OK with the chosen GATT flag. It is reached from the delayed callback or from
	 * a key press.
	 */
	private void finishSplashActivity() {
		Intent data = new Intent();
		data.putExtra("useSamsungApi", mUseSamsungApi);
		setResult(RESULT_OK, data);
        finish();
	}

	/**
	 * Yields true only if the platform class loads and the LE feature is reported, or if the
	 * platform class is missing and the alternative class loads. If neither class is found, the
	 * result stays false.
	 */
	private boolean checkBLE() {
		boolean res = false;
		try {
			Class.forName("android.bluetooth.BluetoothGatt");
			PackageManager pm = getPackageManager();
			// When the platform class exists but the feature is absent, the result is false and
			// the alternative class is not tried.
			res = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			mUseSamsungApi = false;
		} catch (ClassNotFoundException e) {
			try {
				Class.forName("com.samsung.android.sdk.bt.gatt.BluetoothGatt");
				res = true;
				mUseSamsungApi = true;
			} catch (ClassNotFoundException cnfe) {
				cnfe.printStackTrace();
			}
		}
		return res;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If user presses a key (other than the Home button), cancel pending message handlers
		mHandler.removeCallbacks(mFinishCallback);
		finishSplashActivity();
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Static nested, so the framework can rebuild it after recreation with its public no-argument
	 * constructor.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		
		public static AlertDialogFragment newInstance() {
            AlertDialogFragment frag = new AlertDialogFragment();
            // Back presses and outside touches can't dismiss it, so the OK button is the only
            // exit.
            frag.setCancelable(false);
            return frag;
        }
		
		 @Override
	     public Dialog onCreateDialog(Bundle savedInstanceState) {
			 return new AlertDialog.Builder(getActivity())
	                .setIconAttribute(android.R.attr.alertDialogIcon)
	                .setTitle(R.string.launch_screen_pop_up___alert_dialog_wrong_device_title)
	                .setMessage(R.string.launch_screen_pop_up___alert_dialog_wrong_device_message)
	                .setPositiveButton(R.string.launch_screen_pop_up___popup_ok,
	                        new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	// Sets RESULT_CANCELED before finishing the hosting activity, so the
	                    	// caller can tell a failed check from a finished splash.
	                    	getActivity().setResult(RESULT_CANCELED);
	                        getActivity().finish();
	                    }
	                }
	                )
	                .create();
	     }		
	}	
}
