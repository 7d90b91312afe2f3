/*
 * Keeps an integer setting that is edited in a dialog with a NumberPicker bounded by the minValue
 * and maxValue XML attributes. The current value lives in mValue, and setTheValue stores it,
 * persists it and shows it as the summary. The picker is read only when a dialog button is
 * clicked. Its value is staged in mChangedValue and applied if the positive button was pressed.
 * When the preference is not persisted, the value survives activity recreation through SavedState.
 */
package com.torneren.hrm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

public class NumberPreference extends DialogPreference {

	/** number picker */
	private NumberPicker mNumberPicker;
	
	/**
	 * Both stay 0 unless the XML sets them, and they bound the picker each time the dialog view is
	 * built.
	 */
	private int mMinValue;
	private int mMaxValue;

	/** save value */
	private int mValue;

	/**
	 * Carries the picker's value from onClick to onDialogClosed, where 0 means nothing to apply.
	 */
	private int mChangedValue;

	public NumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs, 0);
	}

	public NumberPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs, defStyle);
	}

	void initAttrs(AttributeSet attrs, int defStyle) {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
				R.styleable.NumberPreference, defStyle, defStyle);
		
		try {
			// The fields' current values, 0 at construction, serve as fallbacks for absent
			// attributes.
			mMinValue = a.getInteger(R.styleable.NumberPreference_minValue, mMinValue);
			mMaxValue = a.getInteger(R.styleable.NumberPreference_maxValue, mMaxValue);
		} finally {
			// Recycling in finally releases the TypedArray even if reading an attribute throws.
			a.recycle();
		}
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater =
				        (LayoutInflater)getContext().getSystemService
				                         (Context.LAYOUT_INFLATER_SERVICE);
		// A new view and picker are built for each dialog and preset to the saved mValue.
		View v = inflater.inflate(R.layout.view_number, null);
		mNumberPicker = (NumberPicker) v.findViewById(R.id.numberPicker1);
		mNumberPicker.setMinValue( mMinValue );
		mNumberPicker.setMaxValue( mMaxValue );
		mNumberPicker.setValue(mValue);
		return v;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default arrives as a string and is parsed in onSetInitialValue, so it must be a
		// decimal integer such as "70", or parseInt throws.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// With nothing to restore, the XML default is taken and written.
		if (restoreValue) {
			// Reads the stored value with 70 as fallback, and the XML default is not consulted on
			// this path.
			mValue = getPersistedInt(defaultValue());
			setTheValue(mValue);
		} else {
			setTheValue(Integer.parseInt((String) defaultValue));
		}
	}

	/**
	 * Saves state when activity is saved (i.e. screen rotation)
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		// A persisted value is already stored in the preferences, so only the superclass state
		// needs saving.
		if (isPersistent()) {
			return super.onSaveInstanceState();
		} else {
			SavedState sis = new SavedState(super.onSaveInstanceState());
			sis.value = mValue;
			return sis;
		}
	}

	/**
	 * Restores value after activity recreation e.g. when screen was rotated
	 * when the dialog was open
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Null and any state of another class go straight to the superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
		} else {
			SavedState s = (SavedState)state;
			super.onRestoreInstanceState(s.getSuperState());
			// Restoring goes through setTheValue, so the value is also persisted and the summary
			// refreshed.
			setTheValue(s.value);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only a picked value above 0 is applied. For example, with the picker at 85 and OK
		// pressed, mValue becomes 85 and the summary shows "85".
		if (positiveResult && mChangedValue>0) {
			setTheValue(mChangedValue);
		}
	}

	private void setTheValue(int value) {
		setValue(value);
		persistValue(value);
	}

	/**
	 * Sets preference value
	 * 
	 * @param value
	 *            int
	 */
	private void setValue(int value) {
		mValue = value;
	}

	/**
	 * Saves value and updates preference UI
	 * 
	 * @param value
	 *            int
	 */
	private void persistValue(int value) {
		persistInt(value);
		updateSummary();
	}

	/**
	 * Updates preference summary view
	 */
	void updateSummary() {
		setSummary(Integer.toString(mValue));
	}

	/**
	 * Default value for this pref
	 * 
	 * @return int
	 */
	private int defaultValue() {
		// Returned by getPersistedInt when no int is stored under this preference's key.
		return 70;
	}

	/**
	 * Stores the value picked in the dialog
	 * 
	 * @param value
	 *            picked value
	 */
	public void onValueChanged(int value) {
		mChangedValue = value;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// The picker is read before the close is handled, so the staged value is what the dialog
		// showed at the moment of the click.
		onValueChanged(mNumberPicker.getValue());
		onDialogClosed( which==DialogInterface.BUTTON_POSITIVE );
	}

	/**
	 * Preference state class
	 * 
	 */
	private static class SavedState extends Preference.BaseSavedState {
		/**
		 * value
		 */
		int value;

		/**
		 * Reads in the order writeToParcel writes: superclass state first, then the int.
		 */
		public SavedState(Parcel p) {
			super(p);
			value = p.readInt();
		}

		public SavedState(Parcelable p) {
			super(p);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.preference.Preference.BaseSavedState#writeToParcel(android
		 * .os.Parcel, int)
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}

		/**
		 * Standard creator object
		 */
		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<NumberPreference.SavedState>() {
			// Used to rebuild SavedState from a parcel when instance state is restored.
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
