/*
 * Shows a chart of activity and weight history and runs the flow of reading a weight from a
 * Bluetooth scale. onResume looks up every view, wires the buttons and registers the callback with
 * the shared ScaleProcessor. searchForScales starts a scan or a direct connect, the callback fills
 * the result panel through showScaleLayoutData, and Save writes the held reading and replots. The
 * isRead flag is shared by the buttons, the lifecycle and the callback: false while a search waits
 * for a reading, so a disconnect then reconnects, and true once a reading arrives or the search is
 * cancelled.
 */
package com.torneren.hrm;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.AbstractSeries;
import com.torneren.InteractiveLineGraphView;
import com.example.beetsbluescalelibrary.MeasureData;
import com.example.beetsbluescalelibrary.ScaleProcessor;
import com.example.beetsbluescalelibrary.ScaleProcessorCallback;

import java.text.NumberFormat;
import java.util.Calendar;

public class ReportFragment extends Fragment implements
WeightDialogFragment.WeightDialogFragmentDelegate {
	
	private InteractiveLineGraphView mPlot;
	private Button btnScales, btnWeight, btnHistory, btnCancel, btnSave, btnSearchCansel, btnSearchBuy;
	private int mContainerId;
	private Activity activity;
	private FrameLayout flStatusAndData;
	private RelativeLayout rlScaleStatusAndData;
	private TextView tvScaleStatus, tvWeight, tvFat, tvWeightLable, tvFatLable;
	private ProgressBar pbScale;
	/**
	 * Starts true so no reconnection happens before the first search is started.
	 */
	private boolean isRead = true;
	/**
	 * Set by the guide's result, which comes before onResume, so the search waits for the views and
	 * the processor that onResume sets up.
	 */
	private boolean mSearchOnResume;
	public static final int REQUEST_CODE  = 256874569;
	/**
	 * Used only for the text shown; weightScale keeps the scale's own value, e.g. 80 shows as
	 * 176.4 lb.
	 */
	public static final float POUNDS_PER_KG = 2.2046225f ;

	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("strat", "onCreateView");
		// Kept so the history button can replace this fragment inside the same container.
		mContainerId = container.getId();

		return inflater.inflate(R.layout.fragment_report,
				container, false);
	}

    @Override
    public void onDestroyView() {

        // Drops the three series that updatePlot handed to the plot as the view goes away.
        mPlot.setSeries(0, null);
        mPlot.setSeries(1, null);
        mPlot.setSeries(2, null);

        super.onDestroyView();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("strat", "onActivityCreated");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("strat", "onResume");

		// Views are looked up through the activity, and every listener is built again on each
		// resume.
		activity = getActivity();
		
		mPlot  = (InteractiveLineGraphView)activity.findViewById(R.id.chart);


		Preferences prefs = new Preferences(activity);

		float weight = prefs.getConvertedWeight();
		// Provisional weight axis of ±10% around the stored weight; updatePlot overrides it when
		// the database returns series.
		mPlot.setMaxY(1, (float)(weight*1.1));
		mPlot.setMinY(1, (float)(weight*0.9));

		// add listener
		btnScales = (Button) activity.findViewById(R.id.buttonReadFromScales);
		btnScales.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Preferences pref = new Preferences(activity);
				// The usage guide comes first when the preference asks for it; its result sets
				// mSearchOnResume instead of searching here.
				if (pref.needToBeShown()){
					Intent intent = new Intent(getActivity(), HowToUseScalesActivity.class);
					startActivityForResult(intent, REQUEST_CODE);
				} else {
					searchForScales(pref);
				}
			}
		});
		
		btnWeight = (Button) activity.findViewById(R.id.buttonEnterWeight);
		btnWeight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				WeightDialogFragment dlg = WeightDialogFragment.newInstance(null, true,true,false);
				// The dialog reports back through onWeightChanged, which replots.
				dlg.setDelegate(ReportFragment.this);
				dlg.show(getFragmentManager(), "weight_dialog");
			}
		});

		btnHistory = (Button) activity.findViewById(R.id.buttonShowHistory);
		btnHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WeightHistoryFragment histFragment = new WeightHistoryFragment();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(mContainerId, histFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// Added to the back stack so Back returns to this report.
				ft.addToBackStack(null);
				ft.commit();
			}
		});

        activity.findViewById(R.id.imageViewInfo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(), WeightInfoActivity.class);
                startActivity(i);

            }
        });

		flStatusAndData = (FrameLayout) activity.findViewById(R.id.flScaleStatusAndData); 	
		rlScaleStatusAndData = (RelativeLayout) activity.findViewById(R.id.rlScaleStatusAndData); 	
		tvScaleStatus = (TextView) activity.findViewById(R.id.tvScaleStatus); 	
		tvWeight = (TextView) activity.findViewById(R.id.tvScaleWeight); 
		tvWeightLable = (TextView) activity.findViewById(R.id.tvScaleWeightLable); 
		tvFat = (TextView) activity.findViewById(R.id.tvScaleFat); 
		tvFatLable = (TextView) activity.findViewById(R.id.tvScaleFatLable); 
		pbScale = (ProgressBar) activity.findViewById(R.id.pbScale);
		btnCancel = (Button) activity.findViewById(R.id.btnScaleCansel); 
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the result panel and drops the connection without saving the reading.
				resetScaleLayout() ;
				ScaleProcessor.disconnect();
			}
		});
		
		btnSave = (Button) activity.findViewById(R.id.btnScaleSave); 
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("strat", ">>>" + Calendar.getInstance().getTime());
			    // Saves the reading held in the fields; fat and muscle are fractions here, already
			    // divided by 100 in onDataRecive.
			    new HRMDbHelper().saveWeightAndFat(weightScale, fatScale,muscleScale, Calendar.getInstance());
			    new Preferences(activity).setWeight(weightScale, fatScale, muscleScale);
				resetScaleLayout() ;
				ScaleProcessor.disconnect();
				// Replots so the newly saved weight appears.
				updatePlot();
			}
		});

		btnSearchCansel = (Button) activity.findViewById(R.id.btnScaleSearchCansel); 
		btnSearchCansel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetScaleLayout() ;
				// isRead goes true before the disconnect so onDisconnect does not start a new scan
				// or connection.
				isRead = true;
				mScaleProcessor.stopScanning(); 
				ScaleProcessor.disconnect();
			}
		});

		btnSearchBuy = (Button) activity.findViewById(R.id.btnScaleSearchBuy); 
		btnSearchBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://shop.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		
		
		// The processor is a shared instance; setting the callback on each resume points it back
		// at this fragment.
		mScaleProcessor = ScaleProcessor.getInstance(activity);
		mScaleProcessor.setScaleProcessorCallback(mScaleProcessorCallback);
		
		// update plot
		updatePlot();

		if (mSearchOnResume) {
			mSearchOnResume = false;
			searchForScales(prefs);
		}
	}

	@Override
	public void onStop() {
		// isRead goes true before the disconnect so the callback does not reconnect while the
		// fragment is stopped.
		isRead = true;
		ScaleProcessor.disconnect();
		mScaleProcessor.stopScanning();
		resetScaleLayout() ;
		super.onStop();
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("strat", "onActivityResult");
		// Starts the search, on the resume that follows, whatever resultCode the guide returned.
		if (requestCode == REQUEST_CODE) {
			mSearchOnResume = true;
		}
	}
	
	/**
	 * Does nothing when Bluetooth LE is off. With age and height both non-zero it sends the
	 * profile to the processor, marks a search as pending, connects straight to a saved device or
	 * else scans, and shows the searching panel; otherwise it asks for those values through a
	 * dialog that can open settings.
	 */
	private void searchForScales(Preferences pref){
		MainActivity act = (MainActivity)getActivity();
		if (act.isEnabledBLE())	{
			if (pref.getAge() != 0.0f && pref.getHeight() != 0.0f) {
				mScaleProcessor.setParameters(pref.isMale(),
						pref.isAthletic(),
						pref.getHeight(), 
						pref.getAge());
				
				isRead = false;
			
				// A remembered device skips the scan.
				if (ScaleProcessor.getSavedDevise()== null) {
					mScaleProcessor.startScanning();
					Log.d("strat", "scanning");
				}else{
					ScaleProcessor.connectDevice(ScaleProcessor.getSavedDevise()); 
					Log.d("strat", "direct");
				}
				flStatusAndData.setVisibility(View.VISIBLE);
				rlScaleStatusAndData.setVisibility(View.VISIBLE);
				// The shop button appears only while no scale address is remembered.
				if (ScaleProcessor.getLastDeviceAddres() == null){
					btnSearchBuy.setVisibility(View.VISIBLE);
				}else{
					btnSearchBuy.setVisibility(View.GONE);
				}
			}else{
				EnterHeightAndAgeDialog dialog = new EnterHeightAndAgeDialog();
				dialog.setDelegate(new EnterHeightAndAgeDialog.EnterHeightAndAgeDelegate() {

					@Override
					public void onSettings() {
						MainActivity activity = (MainActivity) getActivity();
						activity.setSettings();
					}
				});
				dialog.show(getFragmentManager(), "enter_dialog");
			}

		}
	}
	
	/**
	 * Returns the panel to its hidden searching state: status text and progress visible, result
	 * fields and Save/Cancel hidden, search-cancel visible, so the next search opens in that
	 * state.
	 */
	private void resetScaleLayout() {
		flStatusAndData.setVisibility(View.GONE);
		rlScaleStatusAndData.setVisibility(View.GONE);
		tvScaleStatus.setVisibility(View.VISIBLE) ;
		tvWeight.setVisibility(View.GONE) ;
		tvWeightLable.setVisibility(View.GONE) ;
		tvFat.setVisibility(View.GONE) ;
		tvFatLable.setVisibility(View.GONE) ;
		pbScale.setVisibility(View.VISIBLE) ;
		btnCancel.setVisibility(View.GONE) ;
		btnSave.setVisibility(View.GONE) ;
		btnSearchCansel.setVisibility(View.VISIBLE) ;
		
	}
	
	/**
	 * Last reading from the scale: weight as reported, fat and muscle as fractions (23.4 % kept as
	 * 0.234).
	 */
	private float weightScale;
	private float fatScale;
	private float muscleScale;
	/**
	 * Switches the panel from searching to result, showing weight in pounds or kilograms by
	 * preference and fat as a percentage.
	 */
	private void showScaleLayoutData(float weight, float fat) {
		Preferences pref = new Preferences(activity);
		if(pref.useImperial()) {
			String weightStr = summaryFormatter().format(weight*POUNDS_PER_KG);
			tvWeight.setText(weightStr + " " 	+ activity.getResources().getString(R.string.settings_screen_imperial___lb));
		} else {
			tvWeight.setText(String.valueOf(weight) +" "+ activity.getResources().getString(R.string.settings_screen_metric___kg));
		}
		tvFat.setText(String.valueOf(fat) +" %");
		tvScaleStatus.setVisibility(View.GONE) ;
		tvWeight.setVisibility(View.VISIBLE) ;
		tvWeightLable.setVisibility(View.VISIBLE) ;
		// Zero stands for no fat value (negative readings were clamped to zero), so its row stays
		// hidden.
		if (fat!= 0) {
			tvFat.setVisibility(View.VISIBLE) ;
			tvFatLable.setVisibility(View.VISIBLE) ;
		}
		pbScale.setVisibility(View.GONE) ;
		btnCancel.setVisibility(View.VISIBLE) ;
		btnSave.setVisibility(View.VISIBLE) ;
		btnSearchCansel.setVisibility(View.GONE) ;
		btnSearchBuy.setVisibility(View.GONE);
	}

	private ScaleProcessor mScaleProcessor;

	/************** ScaleProcessorCallback **************/
	private ScaleProcessorCallback mScaleProcessorCallback = new ScaleProcessorCallback() {

		@Override
		public void onDisconnect() {
			// Reconnects only while a search still waits for a reading; after a reading, a cancel
			// or onStop, isRead is true and the disconnect is final.
			if (isRead == false) {
				if (ScaleProcessor.getSavedDevise() == null) {
					mScaleProcessor.startScanning();
				} else {
					ScaleProcessor.connectDevice(ScaleProcessor
							.getSavedDevise());
				}
			}
		}

		@Override
		public void onDataRecive(MeasureData data) {
            Log.d("strat", data.toString());
            // ignore measurements older than 10 seconds
            if (System.currentTimeMillis() - data.getDate() < 10000) {

                // Ends the pending search so the disconnect that follows does not reconnect.
                isRead = true;
                weightScale = data.getWeight();
                fatScale = data.getFat() ;
                if (fatScale <=0) {
                    fatScale = 0;
                }
                // round fat
                fatScale = (int)(fatScale * 10) / 10f;

                showScaleLayoutData(weightScale,fatScale);

                // The display used the percent; the held value becomes a fraction, e.g. 23.47
                // truncates to 23.4 and is kept as 0.234.
                fatScale = fatScale/100;
                muscleScale = data.getMuscle() ;
                if (muscleScale <=0) {
                    muscleScale = 0;
                }
                // round muscle
                muscleScale = (int)(muscleScale * 10) / 10f;
                muscleScale = muscleScale/100;
            }
		}

		@Override
		public void onConnect() {
		}
	};




	/**
	 * Reads three series from the database, sets the activity axis (0) and weight axis (1) from
	 * their ranges, then hands all three to the plot; nothing changes when the database returns
	 * null.
	 */
	private void updatePlot()
	{
        Log.e("strat", "updatePlot()");
		HRMDbHelper dbHelper = new HRMDbHelper();
		Preferences prefs = new Preferences(getActivity());
		// CALC_METHOD_NONE is passed instead of a zone method when all activity is shown.
		AbstractSeries[] series = dbHelper.getFatBurningSeries(prefs.showOnlyFatBurningActivity()?prefs.getZonesCalcMethod():Preferences.CALC_METHOD_NONE);
		
		if (series != null) {
			float[] actRange = series[0].getYRange();
            // An all-zero activity range gets a top of 3, so the axis reaches 3.6 instead of
            // collapsing.
            if(actRange[1] == 0) {
                actRange[1] = 3f;
            }

			mPlot.setMaxY(0, (float)(1.2*actRange[1]));
			mPlot.setMinY(0, (float)(0.8*actRange[0]));

			float[] weightRange = series[1].getYRange();
			// A flat weight series falls back to the stored weight and the margins then apply
			// twice: 70 gives 63..77, then an axis of 56.7..84.7.
			if(weightRange[0] == weightRange[1]) {
				float weight = prefs.getConvertedWeight();
				weightRange[0] = 0.9f*weight;
				weightRange[1] = 1.1f*weight;
			}

			mPlot.setMaxY(1, (float)(1.1*weightRange[1]));
			mPlot.setMinY(1, (float)(0.9*weightRange[0]));
			Log.d("strat", weightRange[1] + " ---------- " + weightRange[0]);

			mPlot.setSeries(0, series[0]);
			mPlot.setSeries(1, series[1]);
			mPlot.setSeries(2, series[2]);
		}
	}

	/**
	 * Called by the weight dialog after a weight is entered.
	 */
	@Override
	public void onWeightChanged(float weight)
	{
		updatePlot();
	}

	/**
	 * Always exactly one decimal in the default locale, e.g. 176.37 becomes 176.4.
	 */
	private NumberFormat summaryFormatter(){
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);
		return nf;
	}
}
