/*
 * Lets the user choose a target heart rate zone, draws it on the chart and plays repeating beeps
 * while the latest heart rate of the attached HeartRateSeries lies below or above it. A choice
 * travels from ChooseZoneDialogFragment through setZone, which saves it in Preferences, to
 * updateZone, which computes the bounds and sets the chart band. On every series update the
 * observer classifies the last value against those bounds, switches the alert loops on or off, and
 * reports the position to MainActivity. Each alert loop is a Runnable that reposts itself on a
 * Handler until it is cancelled. setSeries pushes the series to the chart only after
 * onActivityCreated has set mCreated.
 */
package com.torneren.hrm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.torneren.InteractiveLineGraphView;

import java.util.Observable;
import java.util.Observer;

public class ZonesFragment extends Fragment {
	private TelephonyManager mTelephonyManager;
	private Preferences mPrefs;
	private Button mTargetZoneButton;
	private TextView mZoneTextView;
	private View mFillProfileView;
	private InteractiveLineGraphView mPlot;
	/**
	 * -1 means no zone selected; mZoneBounds is then null.
	 */
	private int mZone = -1;
	private HeartRateSeries mSeries;
	private MainActivity mMainActivity;
	private boolean mCreated;
	/**
	 * Holds [low, high] from calculateHeartZone, or null when no zone is chosen or the calculation
	 * returns null.
	 */
	private int mZoneBounds[];
	private boolean mAlertBelow;
	private boolean mAlertAbove;

	private Observer mSeriesObserver = new Observer() {

		@Override
		public void update(Observable series, Object arg) {
			// Non-null bounds mean updateZone already ran after initZone, so mPrefs is set before
			// the observer reads it here.
			if (mZoneBounds != null) {
				ZonePosition zp = ZonePosition.InZone;
				int lastValue = mSeries.getLastValue();
				// A reading of 0 is never counted as below, so a missing reading raises no below
				// alert. With bounds [120, 140], 0 and 130 give InZone, 110 gives BelowZone and
				// 150 gives AboveZone.
				if (lastValue != 0 && lastValue < mZoneBounds[0]) {
					zp = ZonePosition.BelowZone;
				}
				if (lastValue > mZoneBounds[1]) {
					zp = ZonePosition.AboveZone;
				}

				// Being out of zone stops the alert when the user has switched that alert off.
				if (zp == ZonePosition.BelowZone
						&& mPrefs.shouldAlertIfBelowZone()) {
					alertBelow(true);
				} else {
					alertBelow(false);
				}
				if (zp == ZonePosition.AboveZone
						&& mPrefs.shouldAlertIfAboveZone()) {
					alertAbove(true);
				} else {
					alertAbove(false);
				}

				if (mMainActivity != null) {
					mMainActivity.setZonePosition(zp);
				}
			} else {
				// With no zone chosen, both loops are stopped and NoZone is reported.
				if (mMainActivity != null) {
					mMainActivity.setZonePosition(ZonePosition.NoZone);
				}
				ZonesFragment.this.alertBelow(false);
				ZonesFragment.this.alertAbove(false);
			}
		}
	};

	enum ZonePosition {
		InZone, BelowZone, AboveZone, NoZone
	};

	private Handler mAlertHandler = new Handler();

	private Runnable mAlertBelowTask = new Runnable() {
		private MediaPlayer mPlayer;

		@Override
		public void run() {
			// Once the fragment is detached, the task stops reposting itself and the loop ends.
			if (getActivity() != null) {
				// The beep is skipped during a call, but the loop keeps reposting, so beeping
				// resumes once the call ends.
				if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					// The player is created on the first beep and reused for every later one from
					// this task.
					if (mPlayer == null) {
						mPlayer = MediaPlayer.create(getActivity(),
								R.raw.beep_below);
					}
					mPlayer.start();
				}
				mAlertHandler.postDelayed(mAlertBelowTask, 3000);
			}
		}
	};

	private Runnable mAlertAboveTask = new Runnable() {
		private MediaPlayer mPlayer;

		@Override
		public void run() {
			if (getActivity() != null) {
				if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					if (mPlayer == null) {
						mPlayer = MediaPlayer.create(getActivity(),
								R.raw.beep_above);
					}
					mPlayer.start();
				}
				// Above-zone beeps repeat every 2 seconds, while below-zone beeps repeat every 3.
				mAlertHandler.postDelayed(mAlertAboveTask, 2000);
			}
		}
	};

	public static class ChooseZoneDialogFragment extends DialogFragment {

		public static ChooseZoneDialogFragment newInstance() {
			return new ChooseZoneDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setItems(R.array.zones_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity activity = ((MainActivity) getActivity());
									// Item 0 maps to -1, which clears the zone, and item n maps to
									// zone n - 1, matching zones[which + 1] in setZone.
									activity.getZonesFragment()
											.setZone(which - 1);
								}
							}).create();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_zones, container,
				false);
	}

	@Override
	public void onDestroyView() {
		// Detaches the series from the chart before the view is torn down.
		mPlot.setSeries(null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any pending beep callbacks so none run after destruction.
		alertAbove(false);
		alertBelow(false);
	}

	protected void setZone(int which) {
		// Clearing is always accepted; choosing a zone is ignored when Karvonen is set and the
		// resting heart rate is 0.
		if (which < 0
				|| (mPrefs.getZonesCalcMethod() != Preferences.CALC_METHOD_KARVONEN || mPrefs.getRestingHR() != 0)) {
			mZone = which;
			mPrefs.setSelectedZone(mZone);

			// The text view is null before onActivityCreated, but the zone is still saved and its
			// bounds computed.
			if (mZoneTextView != null) {
				final String[] zones = getResources().getStringArray(
						R.array.zones_items);
				if (mZone < 0) {
					mZoneTextView.setText(R.string.zones_items_no);
				} else {
					mZoneTextView.setText(zones[which + 1]);
				}
			}
			updateZone();
		}
	}

	void updateZone() {
		if (mZone >= 0) {
			mZoneBounds = HeartRateSeries.calculateHeartZone(
					mPrefs.getZonesCalcMethod(), mZone,
					mPrefs.getUserMaxHeartRate(), mPrefs.getRestingHR());
			if (mZoneBounds != null) {
				if (mPlot != null) {
					mPlot.setZone(mZoneBounds[0], mZoneBounds[1]);
				}
			}
		} else {
			mZoneBounds = null;
			if (mPlot != null) {
				// A zero-width range is passed to the chart when no zone is selected.
				mPlot.setZone(0, 0);
			}
		}
	}

	void initZone(Context c) {
		// mPrefs must be set here before setZone, which reads the calculation method and resting
		// heart rate.
		mPrefs = new Preferences(c);
		int selected_zone = mPrefs.getSelectedZone();
		setZone(selected_zone);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Activity act = getActivity();
		mTelephonyManager = (TelephonyManager) act
				.getSystemService(Context.TELEPHONY_SERVICE);

		mTargetZoneButton = (Button) act.findViewById(R.id.chooseZoneButton);
		mTargetZoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment dlg = ChooseZoneDialogFragment
						.newInstance();
				dlg.show(getFragmentManager(), "zones_dialog");
			}
		});

		mZoneTextView = (TextView) act.findViewById(R.id.targetZoneValue);
		mFillProfileView = act.findViewById(R.id.fillProfileView);

		mPlot = (InteractiveLineGraphView) act.findViewById(R.id.chart);
		// mCreated is set before setSeries so that a series stored before the view existed now
		// reaches the chart.
		mCreated = true;
		setSeries(mSeries);

		initZone(getActivity());
		// The chart's Y axis runs from 0 to the user's maximum heart rate.
		mPlot.setMaxY(0, mPrefs.getUserMaxHeartRate());

		Switch switchAbove = (Switch) act.findViewById(R.id.switchAbove);
		// Each switch writes straight to preferences, and the observer reads those flags on each
		// update, so a change takes effect at the next sample.
		switchAbove.setChecked(mPrefs.shouldAlertIfAboveZone());
		switchAbove
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mPrefs.setAlertIfAboveZone(isChecked);
					}
				});

		Switch switchBelow = (Switch) act.findViewById(R.id.switchBelow);
		switchBelow.setChecked(mPrefs.shouldAlertIfBelowZone());
		switchBelow
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mPrefs.setAlertIfBelowZone(isChecked);
					}
				});

		Switch switchNoData = (Switch) act.findViewById(R.id.switchNoData);
		switchNoData.setChecked(mPrefs.shouldAlertIfNoData());
		switchNoData
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mPrefs.setAlertIfNoData(isChecked);
					}
				});

		updateUiState();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		mMainActivity = (MainActivity) activity;
		super.onAttach(activity);
	}

	/**
	 * Stops both alerts, then moves the observer from the old series to the new one. A null series
	 * leaves no observer registered.
	 */
	public void setSeries(HeartRateSeries series) {
		alertAbove(false);
		alertBelow(false);

		if (mSeries != null) {
			mSeries.deleteObserver(mSeriesObserver);
		}
		mSeries = series;
		if (mCreated) {
			mPlot.setSeries(series);
		}
		if (mSeries != null) {
			mSeries.addObserver(mSeriesObserver);
		}
	}

	protected void alertBelow(boolean alertBelow) {
		// The flag guard keeps repeated true calls from starting a second loop. run() beeps at
		// once and then reposts itself, and false removes the pending post.
		if (mAlertBelow != alertBelow) {
			mAlertBelow = alertBelow;
			if (mAlertBelow) {
				mAlertBelowTask.run();
			} else {
				mAlertHandler.removeCallbacks(mAlertBelowTask);
			}
		}
	}

	protected void alertAbove(boolean alertAbove) {
		if (mAlertAbove != alertAbove) {
			mAlertAbove = alertAbove;
			if (mAlertAbove) {
				mAlertAboveTask.run();
			} else {
				mAlertHandler.removeCallbacks(mAlertAboveTask);
			}
		}
	}

	/**
	 * Stops both alerts, then shows the zone controls only when the profile is filled. The isAdded
	 * check skips view updates while the fragment is detached.
	 */
	public void updateUiState() {
		alertBelow(false);
		alertAbove(false);

		if (isAdded()) {
			if (mPrefs.isProfileFilled()) {
				mFillProfileView.setVisibility(View.INVISIBLE);
				mTargetZoneButton.setVisibility(View.VISIBLE);
				mZoneTextView.setVisibility(View.VISIBLE);
			} else {
				mFillProfileView.setVisibility(View.VISIBLE);
				mTargetZoneButton.setVisibility(View.INVISIBLE);
				mZoneTextView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
