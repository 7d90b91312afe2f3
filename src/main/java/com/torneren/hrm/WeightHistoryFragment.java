/*
 * Lists weight records newest first from a database opened in onCreate and closed in onDestroy.
 * Tapping a row opens a chooser that leads either to WeightDialogFragment for editing or to
 * ConfirmDeletingDialog for deleting. Both paths call updateAdapter, which fetches a fresh cursor,
 * closes the old one and installs a new adapter. Each row shows date, weekday and a time-of-day
 * bucket, weight in kg or pounds, fat and muscle percentages, and a BMI value.
 */
package com.torneren.hrm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WeightHistoryFragment extends ListFragment {


	private WeightItemAdapter dataAdapter;
	private HRMDbHelper mDbHelper;
	private SQLiteDatabase mDb;
	/**
	 * For example, 70 kg times 2.2046225 gives about 154.3 lb.
	 */
	public static final float POUNDS_PER_KG = 2.2046225f;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_weight_history, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(getListView());
		updateAdapter();
		// The close button is looked up in the activity's views, not this fragment's. It pops the
		// fragment back stack.
		getActivity().findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
				
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter returns its shared cursor moved to the tapped row. The callbacks below read
		// from that cursor when they fire, not at this point.
		Cursor cursor = (Cursor) l.getItemAtPosition(position);
		ChoseChangeParameterDialog dialog = new ChoseChangeParameterDialog();
		dialog.setCursor(cursor);
		dialog.setDelegate(new ChoseChangeParameterDialog.ChoseChangeParameterDialogDelegate() {
			
			@Override
			public void onParameterCheck(final boolean showFat, final boolean showWeight,
					final boolean showMuscle, final Cursor cursor) {
				// Column 4 becomes the record date for the edit dialog. Columns 1 to 3 prefill
				// weight, fat and muscle.
				long dateAsLong = cursor.getLong(4);
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(dateAsLong));
				WeightDialogFragment dlg =
						WeightDialogFragment.newInstance(cal, showFat, showWeight, showMuscle);
				dlg.setWeight(cursor.getFloat(1));
				dlg.setFat(cursor.getFloat(2));
				dlg.setMuscle(cursor.getFloat(3));
				dlg.setDelegate(new WeightDialogFragment.WeightDialogFragmentDelegate() {
					
					@Override
					public void onWeightChanged(float currentWeight) {
						
						// Re-queries after a save, so the edited row shows its new values.
						updateAdapter();
					}
				});
				dlg.show(getFragmentManager(), "weight_dialog");
			}

			@Override
			public void onDeleate(Cursor cursor) {
				ConfirmDeletingDialog dialog = new ConfirmDeletingDialog();
				dialog.setCursor(cursor);
				dialog.setDelegate(new ConfirmDeletingDialog.ConfirmDeletingDialogDelegate() {
					
					@Override
					public void onDeleate(Cursor cursor) {
						HRMDbHelper dbHrmDbHelper = new HRMDbHelper();
						// Column 0 is passed as the key of the row to delete.
						dbHrmDbHelper.deleateWeightData(cursor.getLong(0));
						updateAdapter();
					}
				});
				dialog.show(getFragmentManager(), "delete_dialog");
			}
		});
		dialog.show(getFragmentManager(), "chose_change_parameter");
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opens the database once per instance. updateAdapter needs mDbHelper and mDb set, so it
		// must only run after this.
		if (mDbHelper  == null) {
			mDbHelper = new HRMDbHelper();
			mDb = mDbHelper.getReadableDatabase();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dataAdapter != null) {
			// Closes the last adapter cursor before the database it came from.
			dataAdapter.getCursor().close();
		}
		if (mDbHelper != null) {
			mDb.close();
			mDb = null;
			mDbHelper = null;
		}
	}

	/**
	 * The new cursor is fetched before the old one is closed. A fresh adapter then replaces the
	 * old one, rebuilding its WeightPreference and Preferences.
	 */
	private void updateAdapter() {
		Activity activity = getActivity();
		Cursor cursor = mDbHelper.fetchWeightHistoryDESC(mDb);
		if (dataAdapter != null) {
			dataAdapter.getCursor().close();
		}
		dataAdapter = new WeightItemAdapter(activity, cursor, true);
		setListAdapter(dataAdapter);
		dataAdapter.notifyDataSetChanged();

	}

	/**
	 * Weights are stored in kilograms. With useImparial true, 80 becomes about 176.4; with false,
	 * the value is returned unchanged.
	 */
	public static float getConvertedWeight(float weight, boolean useImparial) {
		if (useImparial)
			return weight * POUNDS_PER_KG;
		return weight;
	}
	
	@SuppressLint("SimpleDateFormat")
	class WeightItemAdapter extends CursorAdapter {
		
		private LayoutInflater inflater;
		private WeightPreference weightPref;
		private Preferences pref;

		@SuppressWarnings("deprecation")
		public WeightItemAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			inflater = LayoutInflater.from(context);
			weightPref  = new WeightPreference(context, null);
			weightPref.updateUnits(PreferenceManager.getDefaultSharedPreferences(context));
			pref = new Preferences(context);

		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor) {

			final TextView timeOfDayTV = (TextView) view.findViewById(R.id.timeOfDay);
			final TextView dateTV = (TextView) view.findViewById(R.id.date);
			final TextView dayOfWeekTV = (TextView) view.findViewById(R.id.dayOfWeek);
			final TextView weightTV = (TextView) view.findViewById(R.id.weight);
			final TextView fatTV = (TextView) view.findViewById(R.id.fat);
			final TextView muscleTV = (TextView) view.findViewById(R.id.muscle);
			final TextView bmiTV = (TextView) view.findViewById(R.id.bmi);
			
			final float weight = cursor.getFloat(1);
			// Column 0 feeds the date and weekday, while column 4 feeds only the hour bucket.
			final long dateAsLong = cursor.getLong(0);
			final float fat = cursor.getFloat(2);
			final float muscle = cursor.getFloat(3);
			final long timeStamp = cursor.getLong(4);
			
			weightPref.setWeight(weight);
			weightPref.updateSummary();
			weightPref.getSummary().toString();
			Date dateCurrent = new Date(dateAsLong);
			Date dateCurrentStamp = new Date(timeStamp);
			// SimpleDateFormat uses the default locale and time zone, so month and weekday names
			// follow the device language.
			SimpleDateFormat sdf = new SimpleDateFormat("d MMM yy");
			dateTV.setText(sdf.format(dateCurrent));
			sdf = new SimpleDateFormat("EEEE");
			dayOfWeekTV.setText(sdf.format(dateCurrent));
			sdf  = new SimpleDateFormat("HH");
			// The hour runs from 0 to 23. Hours 0–5 give night, 6–11 morning, 12–17 day and 18–23
			// evening, so hour 14 shows day.
			int hour = Integer.valueOf(sdf.format(dateCurrentStamp));
			if (hour < 6) {
				Log.d("strat", hour + " " + getResources().getString(R.string.night));
				timeOfDayTV.setText(R.string.night);
			}
			else if (hour < 12) {
				Log.d("strat", hour + " " + getResources().getString(R.string.morning));
				timeOfDayTV.setText(R.string.morning);
			}
			else if (hour < 18) {
				Log.d("strat", hour + " " + getResources().getString(R.string.day));
				timeOfDayTV.setText(R.string.day);
			}
			else {
				Log.d("strat", hour + " " + getResources().getString(R.string.evening));
				timeOfDayTV.setText(R.string.evening);
			}
			// The imperial setting is read again for every row. String.format uses the default
			// locale, so the decimal separator may be a comma.
			weightTV.setText(String.format("%.1f", getConvertedWeight(weight,
					new Preferences(getActivity()).useImperial())));
			// Fat is stored as a fraction, so 0.215 shows as 21.5. Zero or negative values leave
			// the cell blank, and muscle works the same way.
			if (fat > 0) {
				fatTV.setText(String.format("%.1f", 100*fat));
			}
			else {
				fatTV.setText("");
			}
			if (muscle > 0) {
				muscleTV.setText(String.format("%.1f", 100*muscle));
			}
			else {
				muscleTV.setText("");
			}
			// BMI uses the stored weight, not the converted one. A height of 0 with a positive
			// weight makes the ratio infinite, which is above 10000, so the cell is left blank.
			if ((weight/Math.pow(pref.getHeight(), 2)) > 10000) {
				bmiTV.setText("");
			}
			else {
				bmiTV.setText(String.format("%.1f", weight/Math.pow(pref.getHeight(), 2)));
			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates an empty row without attaching it; bindView fills it in.
			return inflater.inflate(R.layout.history_item, parent, false);
		}
	}
}
