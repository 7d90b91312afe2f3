/*
 * Shows one stored heart-rate series. Its id comes from the "serieId" argument, and the series is
 * loaded through HRMDbHelper once the activity exists. It is then handed to the graph view and
 * summarised in text views, and detached from the graph when the view is torn down. The close
 * button and the delete menu item both leave by popping the fragment manager's back stack, so this
 * screen relies on having been added with addToBackStack, as HistoryListFragment does.
 */
package com.torneren.hrm;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneren.InteractiveLineGraphView;

public class HistoryChartFragment extends Fragment
{
	private InteractiveLineGraphView mPlot;
	private long mSerieId;

	/**
	 * Returns to the previous screen by undoing the back-stack transaction that showed this
	 * fragment.
	 */
	class OnCloseListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			getFragmentManager().popBackStack();
		}	   
	}	
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Activity activity = getActivity();
		// Views are looked up through the activity, not this fragment's root view, so they are
		// found only while the inflated layout is attached to that activity.
		mPlot = (InteractiveLineGraphView) activity.findViewById(R.id.chart);
		TextView durationTextView = (TextView)activity.findViewById(R.id.activityDuration);
		TextView caloriesTextView = (TextView)activity.findViewById(R.id.caloriesBurned);
		TextView heartRateTextView = (TextView)activity.findViewById(R.id.heartRate);
		TextView heartRateAfter5MTextView = (TextView)activity.findViewById(R.id.heartRateFromStart);
		TextView heartRateBefore5MTextView = (TextView)activity.findViewById(R.id.heartRateBeforeEnd);
		TextView activityTypeTextView = (TextView)activity.findViewById(R.id.activityType);
		TextView startTimeTextView = (TextView)activity.findViewById(R.id.startTimeLabel);
		
		activity.findViewById(R.id.buttonClose).setOnClickListener(new OnCloseListener());
		
	    // Kept in a field because the delete menu item needs the same id later.
	    mSerieId = getArguments().getLong("serieId");
	    
		HRMDbHelper dbHelper = new HRMDbHelper();
		
		// The full series is loaded here with true as second argument, while list rows load with
		// false.
		HeartRateSeries serie = dbHelper.loadSerie(mSerieId, true);
		
		mPlot.setSeries(serie);
		Preferences prefs = new Preferences(getActivity());
		mPlot.setMaxY(0, prefs.getUserMaxHeartRate());
				
		durationTextView.setText(serie.getDurationString(getActivity()));
		caloriesTextView.setText(serie.getCaloriesString(true));
		heartRateTextView.setText(serie.getAverageHeartRateString());
		heartRateAfter5MTextView.setText( serie.getAverage5MinsAfterStartHeartRateString());
		heartRateBefore5MTextView.setText( serie.getAverage5MinsBeforeEndHeartRateString());
		// The stored activity type is used as an index into the activity_items array, so it must
		// lie within that array's bounds.
		activityTypeTextView.setText( getResources().getStringArray(R.array.activity_items)[ serie.getActivityType() ]);
		startTimeTextView.setText(serie.getStartTimeString());
		
		dbHelper.close();				
		// Needed for onCreateOptionsMenu to be called, which is what adds the delete item.
		setHasOptionsMenu(true);
		
		super.onActivityCreated(savedInstanceState);
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_history_chart, container, false);
	}
	
	@Override
	public void onDestroyView() {
		mPlot.setSeries(null);
		super.onDestroyView();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.history_chart, menu);	
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuDeleteRecord) {
			HRMDbHelper dbHelper = new HRMDbHelper();
			// Deletes the shown series by the id read from the arguments, then leaves, since the
			// screen would otherwise show a removed record.
			dbHelper.deleteSeries(mSerieId);
			getFragmentManager().popBackStack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
