/*
 * Lets the user pick a height in a dialog with two number pickers, one for whole units and one for
 * hundredths, in metres or feet by the imperial setting, while the persisted value is always
 * metres. onSetInitialValue loads the stored height and the unit setting, onCreateDialogView turns
 * the height into picker values, and onClick reads the pickers back, converts feet to metres and
 * persists the result on a positive close. The summary shows the stored height with two decimals
 * and the unit, and the row is tinted while no height has been stored.
 */
package com.torneren.hrm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.NumberFormat;

public class HeightPreference extends DialogPreference {
	/**
	 * Carries the height across recreation only when the preference is not persistent.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		float heightValue;

		public SavedState(Parcel source) {
			super(source);
			heightValue = source.readFloat();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeFloat(heightValue);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}	

	/**
	 * Multiplied for display and divided when reading the pickers back.
	 */
	public static final float 
	FT_PER_M = 3.28084f;

	private float mHeight;
	private TextView titleView;
	private boolean mUseImperial;
	private NumberPicker mPicker1;
	private NumberPicker mPicker2;
	private TextView mUnits;
	/**
	 * Metres read from the pickers, applied only on a positive close.
	 */
	private float mChangedHeight;

	public HeightPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeightPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A height of 0 means none is set, so the dialog opens at the default.
		if (mHeight == 0.f)
			mHeight = defaultValue();
		
		View view = inflater.inflate(R.layout.view_weight, null);
		mPicker1 = (NumberPicker) view.findViewById(R.id.numberPicker1);
		mPicker2 = (NumberPicker) view.findViewById(R.id.numberPicker2);
		mUnits = (TextView) view.findViewById(R.id.unitsTextView);

		mPicker1.setMinValue(0);
		// The whole-unit picker tops out at 9 ft or 2 m, so the largest choice is 9.99 ft or 2.99
		// m.
		if (mUseImperial)
			mPicker1.setMaxValue(9);
		else
			mPicker1.setMaxValue(2);
		
		mPicker2.setMinValue(0);
		mPicker2.setMaxValue(99);
		
		mUnits.setText(mUseImperial ? R.string.settings_screen_imperial___ft : R.string.settings_screen_metric___m);
		
		float convertedHeight = getConvertedHeight(mHeight, mUseImperial);
		// Rounds to hundredths before splitting: 1.89 m is 6.2008 ft, which gives 620, so the
		// pickers show 6 and 20; in metres they show 1 and 89.
		int hundredths = Math.round(convertedHeight * 100);
		mPicker1.setValue(hundredths / 100);
		mPicker2.setValue(hundredths % 100);
		
		return view;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		// A light red tint marks a height never stored.
		if (getPersistedFloat(0) == 0)
			view.setBackgroundColor(Color.argb(0x33, 255, 0, 0));
	}
	
	private float defaultValue() {
		return 1.89f;
	}
	
	public static float
	getConvertedHeight(float heightInM, boolean isImperial) {
		return isImperial ? heightInM * FT_PER_M : heightInM;
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a string; onSetInitialValue does not apply it.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Without restoreValue the height stays unset; units and summary are refreshed either way.
		if (restoreValue) {
			mHeight = getPersistedFloat(defaultValue());
			setTheHeight(mHeight);
		}
		
		updateUnits(getSharedPreferences());
	}

	@Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.heightValue = mHeight;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match is required, so other state falls through to the base class.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
        
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setTheHeight(myState.heightValue);
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	// Zero readings, such as both pickers at 0, are ignored.
    	if (positiveResult && mChangedHeight > 0)
    		setTheHeight(mChangedHeight);
    }

    private void
    setTheHeight(float value) {
    	setHeight(value);
    	persistHeight(mHeight);
	}

	void
    setHeight(float value) {
    	mHeight = value;
    }

    private void
    persistHeight(float value) {
    	persistFloat(value);
        updateSummary();
    }
    
    void 
    updateSummary() {
    	if (mHeight == 0)
        	setSummary("");
        else {
        	String summary;
        	
        	// Shown in the chosen unit though stored in metres, with exactly two decimals in the
        	// default locale.
        	summary = summaryFormatter().format(getConvertedHeight(mHeight, mUseImperial));
    		summary += " ";
    		summary+= getContext().getResources().
    				getString(mUseImperial ? R.string.settings_screen_imperial___ft : R.string.settings_screen_metric___m);
        	
        	setSummary(summary);
        }
	}
	
	private NumberFormat
	summaryFormatter() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		return nf;
	}

	/**
	 * whole and hundredths are the picker values. The feet result is converted back to metres: 6
	 * and 20 give 6.20 / 3.28084 = 1.890 m.
	 */
	public void onHeightChanged(int whole, int hundredths) {
		mChangedHeight = whole + hundredths / 100.f;
		if (mUseImperial)
			mChangedHeight = mChangedHeight / FT_PER_M;
	}
	
	public float
	getCurrentHeight() {
		// Converts the current picker values to metres, overwriting mChangedHeight.
		onHeightChanged(mPicker1.getValue(), mPicker2.getValue());
		return mChangedHeight;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
  		// Pickers are read before onDialogClosed so it sees the latest choice.
  		onHeightChanged(mPicker1.getValue(), mPicker2.getValue());
        onDialogClosed(which == DialogInterface.BUTTON_POSITIVE);
    }

    public void
    updateUnits(SharedPreferences prefs) {
    	// Re-reads the imperial flag and refreshes the summary; open pickers keep their values.
    	Preferences p = new Preferences(getContext());
		mUseImperial = p.useImperial();
		
		updateSummary();
	}
}
