/*
 * A dialog preference that stores a body weight in kilograms as a persisted float. The user edits
 * it with two pickers, one for the whole part and one for a single decimal, shown in kilograms or
 * pounds according to the imperial flag that updateUnits reads. The weight is restored in
 * onSetInitialValue, converted to display units when the dialog view is built, read back and
 * converted to kilograms in onClick, then stored with a summary refresh in onDialogClosed. setFat,
 * setMuscle and setWhatShow must be called before the dialog view is created, because the optional
 * fat and muscle pickers are bound only when those values are non-negative.
 */
package com.torneren.hrm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.NumberFormat;

public class WeightPreference extends DialogPreference {
	private NumberPicker mPicker1;
	private NumberPicker mPicker2;
	private NumberPicker mFatPicker1;
	private NumberPicker mFatPicker2;
	private NumberPicker mMusclePicker1;
	private NumberPicker mMusclePicker2;
	private TextView mUnits;
	private float mWeight;
	/**
	 * Candidate weight in kilograms read from the pickers; it stays 0 until onWeightChanged runs,
	 * and onDialogClosed stores nothing unless it is above 0.
	 */
	private float mChangedWeight;
	/**
	 * -1 means no fat value: the fat pickers are never bound and getFat returns -1 unchanged.
	 */
	private float mFat = -1;
	private float mMuscle = -1;
	private boolean mShowFat = false;
	private boolean mShowWeight = true;
	private boolean mShowMuscle = false;

	public static final float POUNDS_PER_KG = 2.2046225f;
	private boolean mUseImperial;

	public WeightPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeightPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFat(float fat) {
		mFat = fat;
	}

	public void setMuscle(float muscle) {
		mMuscle = muscle;
	}

	public void setWhatShow(boolean show_fat, boolean show_weight,
			boolean show_muscle) {
		mShowFat = show_fat;
		mShowWeight = show_weight;
		mShowMuscle = show_muscle;
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// A weight of 0 is treated as unset, so the pickers open at the 70 kg default.
		if (mWeight == 0) {
			mWeight = defaultValue();
		}

		View view = vi.inflate(R.layout.view_weight_fat, null);

		if (mShowFat) {
			view.findViewById(R.id.fatLayout).setVisibility(View.VISIBLE);
		}

		if (!mShowWeight) {
			view.findViewById(R.id.weightLayout).setVisibility(View.GONE);
		}

		if (mShowMuscle) {
			view.findViewById(R.id.muscleLayout).setVisibility(View.VISIBLE);
		}

		mPicker1 = (NumberPicker) view.findViewById(R.id.numberPicker1);
		mPicker2 = (NumberPicker) view.findViewById(R.id.numberPicker2);
		mUnits = (TextView) view.findViewById(R.id.unitsTextView);

		mPicker1.setMinValue(0);

		float weight_max = 300;
		// The cap is 300 kg; in pounds, 300 * 2.2046225 = 661.38675, truncated to 661.
		mPicker1.setMaxValue((int) getConvertedWeight(weight_max, mUseImperial));

		mPicker2.setMinValue(0);
		mPicker2.setMaxValue(9);

		mUnits.setText(mUseImperial ? R.string.settings_screen_imperial___lb
				: R.string.settings_screen_metric___kg);

		float converted_weight = getConvertedWeight(mWeight, mUseImperial);
		mPicker1.setValue((int) converted_weight);
		// The cast binds before %, so 70 kg in imperial gives 154.32358 lb, picker1 = 154, and
		// (int) 1543.2358 % 10 = 3.
		mPicker2.setValue((int) (converted_weight * 10) % 10);

		if (mFat >= 0) {
			mFatPicker1 = (NumberPicker) view.findViewById(R.id.numberPickerFat1);
			mFatPicker2 = (NumberPicker) view.findViewById(R.id.numberPickerFat2);

			mFatPicker1.setMinValue(0);
			mFatPicker1.setMaxValue(60);
			mFatPicker2.setMinValue(0);
			mFatPicker2.setMaxValue(9);

			// Fat is a fraction, so 0.25 shows as 25 in the first picker and (int) 250 % 10 = 0 in
			// the second; the maximum shown is 60.9 percent.
			mFatPicker1.setValue((int) (mFat * 100.f));
			mFatPicker2.setValue((int) (mFat * 1000.f) % 10);
		}

		if (mMuscle >= 0) {
			mMusclePicker1 = (NumberPicker) view.findViewById(R.id.numberPickerMuscle1);
			mMusclePicker2 = (NumberPicker) view.findViewById(R.id.numberPickerMuscle2);

			mMusclePicker1.setMinValue(0);
			mMusclePicker1.setMaxValue(60);
			mMusclePicker2.setMinValue(0);
			mMusclePicker2.setMaxValue(9);

			mMusclePicker1.setValue((int) (mMuscle * 100.f));
			mMusclePicker2.setValue((int) (mMuscle * 1000.f) % 10);
		}

		return view;
	}

	public static float getConvertedWeight(float float_value,
			boolean use_imperial) {
		// This converts only from kilograms to display units; onWeightChanged does the reverse
		// division.
		return use_imperial ? float_value * POUNDS_PER_KG : float_value;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// When restore is true, the persisted float is read with 70 kg as fallback and written
		// back through setTheWeight, which also formats the summary. The units are refreshed in
		// both cases.
		if (restore) {
			mWeight = this.getPersistedFloat(defaultValue());
			setTheWeight(mWeight);
		}

		updateUnits(getSharedPreferences());
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent value comes back from SharedPreferences through onSetInitialValue, so only
		// the superclass state is kept.
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.weightValue = mWeight;
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// An exact class match is required; any other state goes whole to the superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setTheWeight(myState.weightValue);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && mChangedWeight > 0) {
			setTheWeight(mChangedWeight);
		}
	}

	/**
	 * The field is set before persisting because updateSummary formats mWeight.
	 */
	private void setTheWeight(float weight) {
		setWeight(weight);
		persistWeight(weight);
	}

	void setWeight(float weight) {
		mWeight = weight;
	}

	private void persistWeight(float weight) {
		persistFloat(weight);
		updateSummary();
	}

	void updateSummary() {
		if (mWeight == 0) {
			setSummary("");
		} else {
			// NumberFormat uses the default locale, so 70 kg in metric becomes "70.0" followed by
			// a space and the kilogram unit string.
			String summary = summaryFormatter().format(
					getConvertedWeight(mWeight, mUseImperial));
			summary += " ";
			summary += getContext().getResources().getString(
					mUseImperial ? R.string.settings_screen_imperial___lb
							: R.string.settings_screen_metric___kg);
			setSummary(summary);
		}
	}

	private NumberFormat summaryFormatter() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);
		return nf;
	}

	private float defaultValue() {
		return 70.0f; // kg
	}

	public void onWeightChanged(int integer, int first_decimal) {
		// For example, 154 and 3 in imperial give 154.3 / 2.2046225 ≈ 69.99 kg, so a 70 kg weight
		// shown in pounds and confirmed unchanged is stored slightly lower.
		mChangedWeight = integer + ((float) first_decimal) / 10;
		if (mUseImperial) {
			mChangedWeight /= POUNDS_PER_KG;
		}
	}

	/**
	 * Needs the dialog view to exist, since it reads the pickers directly.
	 */
	public float getCurrentWeight() {
		onWeightChanged(mPicker1.getValue(), mPicker2.getValue());
		return mChangedWeight;
	}

	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// The pickers are read before onDialogClosed so the confirmed value is current.
		onWeightChanged(mPicker1.getValue(), mPicker2.getValue());
		onDialogClosed(which == DialogInterface.BUTTON_POSITIVE);
	}

	public void updateUnits(SharedPreferences prefs) {
		// The prefs argument is not read; the imperial flag comes from a Preferences object built
		// on the context.
		mUseImperial = new Preferences(getContext()).useImperial();
		updateSummary();
	}

	/**
	 * Parcels the superclass state followed by a single float, and the Parcel constructor reads
	 * them back in that same order.
	 */
	private static class SavedState extends BaseSavedState {
		float weightValue;

		public SavedState(Parcel source) {
			super(source);
			weightValue = source.readFloat();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeFloat(weightValue);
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

	public float getFat() {
		if (mFat >= 0) {
			// Picker values 25 and 3 give 25.3, and dividing by 100 stores 0.253. This needs the
			// fat pickers bound in onCreateDialogView.
			mFat = 0.1f * mFatPicker2.getValue() + mFatPicker1.getValue();
			mFat /= 100.f;
		}
		return mFat;
	}

	public float getMuscle() {
		if (mMuscle >= 0) {
			// Uses the same percent-to-fraction arithmetic as getFat, applied to the muscle
			// pickers.
			mMuscle = 0.1f * mMusclePicker2.getValue() + mMusclePicker1.getValue();
			mMuscle /= 100.f;
		}
		return mMuscle;
	}


}
