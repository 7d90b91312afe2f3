/*
 * Replacement of the org.bostonandroid DatePreference library, written here (the original is not
 * served). Only what this project uses: a dialog preference with a DatePicker that persists the
 * date as a "yyyy.MM.dd" string, and stringToDate to read it back.
 */
package org.bostonandroid.datepreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePreference extends DialogPreference {
	private static final String FORMAT = "yyyy.MM.dd";
	/** Date the picker opens on while none is stored. */
	private static final String DEFAULT_VALUE = "1970.01.01";

	private String mDateString;
	private DatePicker mPicker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DatePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateDialogView() {
		Calendar c = Calendar.getInstance();
		c.setTime(stringToDate(mDateString != null ? mDateString : DEFAULT_VALUE));
		mPicker = new DatePicker(getContext());
		mPicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return mPicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			mPicker.clearFocus();
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
			String value = formatter().format(c.getTime());
			if (callChangeListener(value)) {
				setDate(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			mDateString = getPersistedString(DEFAULT_VALUE);
			updateSummary();
		} else {
			setDate((String) defaultValue);
		}
	}

	private void setDate(String value) {
		mDateString = value;
		persistString(value);
		updateSummary();
	}

	private void updateSummary() {
		setSummary(DateFormat.getDateInstance().format(stringToDate(mDateString)));
	}

	private static SimpleDateFormat formatter() {
		return new SimpleDateFormat(FORMAT, Locale.US);
	}

	/**
	 * Reads a date stored by this preference ("yyyy.MM.dd").
	 */
	public static Date stringToDate(String dateString) {
		try {
			return formatter().parse(dateString);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
