/*
 * Lists stored heart-rate series from a cursor and lets the user open or delete one. onCreate
 * opens a readable database held for the fragment's life. onActivityCreated builds the adapter
 * from fetchAllSeries, and onDestroy closes the cursor and then the database. A tap replaces this
 * list with HistoryChartFragment on the back stack. A long-press deletes the series and rebuilds
 * the adapter with a fresh cursor.
 */
package com.torneren.hrm;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torneren.hrm.HRMContract.SeriesEntry;

public class HistoryListFragment extends ListFragment {
	
	private HRMDbHelper mDbHelper;
	private SQLiteDatabase mDb;	
	private int mContainerId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Remembered so onListItemClick can replace this list inside the same parent view.
		mContainerId = container.getId();
		return inflater.inflate(R.layout.fragment_history_list, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The guard keeps a repeated call from opening a second database while one is still held.
		if (mDbHelper == null) {
		    mDbHelper = new HRMDbHelper();
		    mDb = mDbHelper.getReadableDatabase();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dataAdapter != null) {
			// The adapter's cursor is closed before the database it reads from.
			dataAdapter.getCursor().close();
		}
		if (mDb != null) {
		    mDb.close();
		    mDb = null;
		    mDbHelper = null;
		}
	}
	
	
	/**
	 * Fills rows of the platform two-line layout: the first line joins activity type, duration and
	 * average heart rate with its unit, and the second shows the start time.
	 */
	class HistoryItemAdapter extends CursorAdapter {

	    LayoutInflater inflater;
	    private String hrUnits;
	
	    public HistoryItemAdapter(Context context, Cursor c, boolean autoRequery) {
		    super(context, c, autoRequery);
		    inflater = LayoutInflater.from(context);
		    hrUnits = context.getResources().getString(R.string.main_screen_active___hr_unit);
	    }
	
	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	    	TextView tv1 = (TextView)view.findViewById(android.R.id.text1);
	    	TextView tv2 = (TextView)view.findViewById(android.R.id.text2);
	    	// Column 0 of the cursor is taken as the series id, and the series is reloaded for
	    	// each bound row.
	    	HeartRateSeries serie = new HRMDbHelper().loadSerie(cursor.getLong(0), false);
	    	String actType = getResources().getStringArray(R.array.activity_items)[ serie.getActivityType() ];
	    	String duration = serie.getDurationString(getActivity());
	    	String hr = serie.getAverageHeartRateString();
	    	// For "Running", "30:00" and "140" the first line reads "Running, 30:00 , 140 "
	    	// followed by the unit string.
	    	tv1.setText(actType +", " +duration + " " +", " +hr +" "+ hrUnits);
	    	tv2.setText(serie.getStartTimeString());
	    }
	
	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
	    }
	
	}	
	
	private HistoryItemAdapter dataAdapter = null; 

	
	/**
	 * Fetches a new cursor over the series chosen by the host activity's getSeries, closes the old
	 * adapter's cursor and installs a new adapter. The cast requires the host to be MainActivity,
	 * and mDb must be open.
	 */
	private void updateAdapter() {
		MainActivity activity = (MainActivity)getActivity();
		Cursor cursor = mDbHelper.fetchAllSeries(mDb, activity.getSeries());
		if (dataAdapter != null) {
			// Closing the previous cursor keeps each rebuild from leaving an open cursor behind.
			dataAdapter.getCursor().close();
		}
		dataAdapter = new HistoryItemAdapter(activity, cursor, true);
		setListAdapter(dataAdapter);
		dataAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Registering the list is what lets a long-press open the delete context menu.
		registerForContextMenu(getListView());		
		updateAdapter();
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v == getListView()) {
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The row position is stored as the menu item id, and onContextItemSelected reads it
			// back to find the row.
			menu.add(0, mi.position, 0, R.string.history_screen_LongTap_workout___deleteHistoryItem).setIcon(android.R.drawable.ic_menu_delete);
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}
	
	
	


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// The adapter returns its cursor moved to that row, so the id column is read from the
		// chosen series.
		Cursor cursor = (Cursor) dataAdapter.getItem(position);
		long serieId = cursor.getLong( cursor.getColumnIndex(SeriesEntry._ID) );
		HRMDbHelper dbHelper = new HRMDbHelper();
		dbHelper.deleteSeries(serieId);		
		// Rebuilding with a new cursor makes the deleted row disappear.
		updateAdapter();
		return true;
	}

		
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// move to item details new fragment
		HistoryChartFragment histFragment = new HistoryChartFragment();
		
		Bundle args = new Bundle();
		Cursor cursor = (Cursor) l.getItemAtPosition(position);
		long serieId = cursor.getLong( cursor.getColumnIndex(SeriesEntry._ID) );
		args.putLong("serieId", serieId);
		histFragment.setArguments(args);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		// Recording the replace on the back stack is what lets the chart's close button and
		// HistoryFragment.onBackPressed return to this list.
		ft.replace(mContainerId, histFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();

		getListView().setItemChecked(position, true);
		
		super.onListItemClick(l, v, position, id);
	}
	
	
	
	
}
