/*
 * Edits five rising heart-rate zone limits with NumberPickers and stores them as one '|'-joined
 * string. mZones feeds the pickers, updatePickers chains each picker's minimum to the previous
 * picker's value, and every picker change writes back into mZones and reruns that chain. A button
 * click reads all pickers into a new string; a positive result parses it through setZones, which
 * also persists it and clears the summary. A non-persistent preference carries the string through
 * SavedState instead.
 */
package com.torneren.hrm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Dialog preference with five number pickers for the heart rate zone limits,
 * stored as a '|'-separated string.
 */
public class CustomZonesPreference extends DialogPreference implements NumberPicker.OnValueChangeListener {
	private static final int numZones = 5;

	// our NumberPickers:
	private NumberPicker[] mPickers;
	/**
	 * mZonesString is the last applied string; mChangedZonesString is built from the pickers on a
	 * button click and stays null until then.
	 */
	private String mZonesString, mChangedZonesString;
	private int[] mZones;

	public CustomZonesPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomZonesPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateDialogView() {

		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_custom_zones, null);

		// init NumerPickers:
		mPickers = new NumberPicker[numZones];
		// Index i of pickerIds fixes which picker edits mZones[i].
		int[] pickerIds = { R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3, R.id.numberPicker4, R.id.numberPicker5 };
		for (int i = 0; i < numZones; i++) {
			mPickers[i] = (NumberPicker) view.findViewById(pickerIds[i]);
			mPickers[i].setOnValueChangedListener(this);
		}

		// set initial values:
		if (mZones == null)
			setZones(defaultValue());

		updatePickers();
		return view;
	}

	/**
	 * Dynamic min values, so that each zone's minimum is the previous zone's
	 * value
	 */
	void updatePickers() {
		final int absoluteMin = 49; // absolute minimum for zone1
		final int absoluteMax = 240; // maximum for all zones
		int zoneMin = absoluteMin;
		int zoneMax = absoluteMax;
		// With the defaults, picker 1 gets range 49 to 240 and value 90, and picker 2 gets minimum
		// 90 and keeps 110; had zone 2 held 80, it would show max(80, 91) = 91. mZones is not
		// updated here.
		for (int i = 0; i < numZones; i++) {

			mPickers[i].setMinValue(zoneMin);
			mPickers[i].setMaxValue(zoneMax);

			// use current zone value, but at least one above the minimum:
			mPickers[i].setValue(Math.max(mZones[i],zoneMin+1));

			// The next floor is the value this picker actually shows, which keeps the limits
			// strictly rising.
			zoneMin = mPickers[i].getValue();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {

		// When restore is false nothing is loaded, and mZones stays null until the dialog view
		// falls back to defaultValue().
		if (restore) {
			// restore persisted value
			mZonesString = getPersistedString(defaultValue());
			setZones(mZonesString);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so only the superclass state is
		// kept.
		if (isPersistent()) {
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		myState.zones = mZonesString;
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// Nothing was set before the state was saved: the dialog starts from the defaults.
		if (myState.zones != null)
			setZones(myState.zones);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		// Cancelling, or closing before any click has built a string, leaves the stored zones as
		// they were.
		if (positiveResult && mChangedZonesString != null) { // changed:
			setZones(mChangedZonesString);
		}
	}

	/**
	 * Fills five slots from the split parts. Fewer parts leave trailing zeros, which updatePickers
	 * lifts above the previous zone. More than five parts overflow the array. A non-numeric part
	 * throws NumberFormatException before anything is stored.
	 */
	private void setZones(String zones) {
		TextUtils.StringSplitter pipe = new TextUtils.SimpleStringSplitter('|');
		pipe.setString(zones);

		int[] zonesArray = new int[numZones];
		int i = 0;
		for (String s : pipe) {
			zonesArray[i++] = Integer.parseInt(s);
		}

		setZones(zonesArray);
		mZonesString = zones;
		persistZones(zones);
	}

	private void setZones(int[] zones) {
		mZones = zones;
	}

	private void persistZones(String zones) {
		// update string:
		persistString(zones);

		updateSummary();
	}

	/**
	 * Clears the summary.
	 */
	void updateSummary() {
		String summary = "";
		setSummary(summary);
	}

	static String defaultValue() {

		int[] questionableDefaults = { 90, 110, 120, 130, 140 };
		String defaults = "";
		for (int i = 0; i < questionableDefaults.length; i++) {

			// A separator goes before every value except the first, which gives
			// "90|110|120|130|140".
			if (defaults != "")
				defaults += "|";

			defaults += Integer.toString(questionableDefaults[i]);
		}

		return defaults;
	}

	/**
	 * Builds the '|'-separated string of the changed zones.
	 */
	public void onZonesChanged(int[] newValues) {
		// newValues needs at least numZones entries.
		mChangedZonesString = Integer.toString(newValues[0]);
		for (int i = 1; i < numZones; i++) {
			mChangedZonesString += "|";
			mChangedZonesString += Integer.toString(newValues[i]);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		super.onClick(dialog, which);

		int[] newValues = new int[numZones];
		for (int i = 0; i < numZones; i++)
			newValues[i] = mPickers[i].getValue();

		onZonesChanged(newValues);

		// The positive flag comes from the clicked button, and the string just built is applied.
		onDialogClosed(which == DialogInterface.BUTTON_POSITIVE);
	}

	// update our zones object when user changes field
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Only the matching slot is written, and updatePickers then resets every picker: raising
		// zone 2 to 125 moves zone 3 from 120 to max(120, 126) = 126.
		for (int i = 0; i < numZones; i++) {
			if (picker == mPickers[i]) {
				mZones[i] = picker.getValue();
				break;
			}
		}

		// and update the edit range:
		updatePickers();
	}

	private static class SavedState extends Preference.BaseSavedState {
		String zones;

		public SavedState(Parcel p) {
			super(p);
			zones = p.readString();
		}

		public SavedState(Parcelable p) {
			super(p);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// Written after the superclass state, in the same order the Parcel constructor reads
			// it.
			out.writeString(zones);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
