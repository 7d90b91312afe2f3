/*
 * Edits weight, fat and muscle either for the user's profile or for one dated history record.
 * newInstance fixes the date and which values are shown, and the setters prefill values for a
 * record. onCreateDialog builds a WeightPreference editor from those fields, falling back to
 * stored values for any not given, and picks a title. On OK it saves to Preferences when there is
 * no date, or otherwise to the database for that date. It then tells the delegate the picker's
 * weight.
 */
package com.torneren.hrm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class WeightDialogFragment extends DialogFragment {

	Calendar mDate;
	WeightPreference mPref; 
	private boolean mShowFat;
	private boolean mShowMuscle;
	private boolean mShowWeight;
	/**
	 * A value of 0 or below counts as unset, and the profile weight from Preferences is used
	 * instead.
	 */
	float mWeight; 
	/**
	 * -1 marks "not given". Unlike weight, a value of 0 is kept as given, so only negatives fall
	 * back to HRMDbHelper.
	 */
	private float mFat = -1; 
	private float mMuscle = -1; 
	WeightDialogFragmentDelegate mDelegate;
	
	/**
	 * A null date makes OK save to the profile instead of to a history record.
	 */
	public static WeightDialogFragment newInstance(Calendar date, 
			boolean showFat, boolean showWeight, boolean showMuscle) {
		
		WeightDialogFragment frag = new WeightDialogFragment(); 
		frag.mDate = date;
		frag.mShowFat = showFat;
		frag.mShowWeight = showWeight;
		frag.mShowMuscle = showMuscle;
        return frag;
	}

	public void setWeight(float weight) {
		mWeight = weight;
	}

	public void setFat(float fat) {
		mFat = fat;
	}

	public void setMuscle(float muscle) {
		mMuscle = muscle;
	}
	
	public void setDelegate(WeightDialogFragmentDelegate d) {
		mDelegate = d;
	}


	/**
	 * The date, the flags and the record's values come back with a rebuilt dialog; the delegate,
	 * a listener object, does not.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("date", mDate);
		outState.putBooleanArray("show", new boolean[] {mShowFat, mShowWeight, mShowMuscle});
		outState.putFloatArray("values", new float[] {mWeight, mFat, mMuscle});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fields are refilled from the keys written in onSaveInstanceState. A fragment rebuilt
		// by the framework otherwise has only the defaults.
		if (savedInstanceState != null) {
			mDate = (Calendar) savedInstanceState.getSerializable("date");
			boolean[] show = savedInstanceState.getBooleanArray("show");
			mShowFat = show[0];
			mShowWeight = show[1];
			mShowMuscle = show[2];
			float[] values = savedInstanceState.getFloatArray("values");
			mWeight = values[0];
			mFat = values[1];
			mMuscle = values[2];
		}
		final Activity act = getActivity();
		mPref  = new WeightPreference(act, null);
		String title = getResources().getString(R.string.report_screen___weight);
		mPref.setWhatShow(mShowFat, mShowWeight, mShowMuscle);
		
		// Each later match overrides the title. Fat alone gives the fat title; fat and muscle give
		// the muscle title. Weight with fat gives the combined title, and weight alone keeps the
		// weight title.
		if (mShowFat) {
			mPref.setFat(mFat >= 0 ? mFat : new HRMDbHelper().getFat());
			title = getResources().getString(R.string.report_screen___fat); 
		}
		if (mShowMuscle) {
			mPref.setMuscle(mMuscle >=0 ? mMuscle : new HRMDbHelper().getMuscle());
			title = getResources().getString(R.string.report_screen___muscle); 
		}
		if (mShowWeight&&mShowFat) {
			title = getResources().getString(R.string.report_screen_popup___weight_and_fat); 
		}
		mPref.updateUnits(PreferenceManager.getDefaultSharedPreferences(act));
		// Uses > 0 here while fat and muscle use >= 0, so a weight of 0 is treated as missing.
		mPref.setWeight(mWeight > 0 ? mWeight : new Preferences(act).getWeight());
		
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setView(mPref.onCreateDialogView())
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no date, the three values go to the profile preferences instead of
						// to a dated record.
						if (mDate == null) {
							new Preferences(act).setWeight(mPref.getCurrentWeight(), mPref.getFat(),
								mPref.getMuscle());
						}
						else {
						
							// A hidden weight picker only holds the weight cut to one decimal, so the
							// day's own weight is kept unless the weight was shown.
							new HRMDbHelper().saveWeightAndFat(mShowWeight ? mPref.getCurrentWeight() : mWeight, mPref.getFat(),
								mPref.getMuscle(), mDate);
							
						}
						// The delegate receives the picker's weight even when the weight picker
						// was hidden.
						if (mDelegate != null) {
							mDelegate.onWeightChanged(mPref.getCurrentWeight());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					// Cancel saves nothing; the dialog just closes.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
	}

	
	/**
	 * Implemented by the caller to refresh after OK.
	 */
	interface WeightDialogFragmentDelegate {
		public void onWeightChanged(float currentWeight);
	}


}
