/*
 * Wraps the app's default SharedPreferences, giving typed getters with fallback defaults for the
 * sensor, user profile, heart-rate zone, alert, unit and UI-state settings. Most keys are read
 * from string resources once in the constructor, while a few are fixed literals. Setters write
 * through an editor and call commit, which writes synchronously. Some getters derive values rather
 * than returning them as stored: age from the birthday string, the zone method from a resource
 * array, custom zones from a '|'-separated string, and display weight converted to imperial units.
 * setWeight also records the weight in the database.
 */
package com.torneren.hrm;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.bostonandroid.datepreference.DatePreference;

public class Preferences {	
	String PREF_SENSOR_KEY;
	String PREF_GENDER_KEY;
	String PREF_CONSTITUTION_KEY;
	String PREF_WEIGHT_KEY;
	String PREF_HEIGHT_KEY;
	String PREF_BIRTHDAY_KEY;
	private String PREF_ZONES_CALC_METH_KEY;
	String PREF_RESTING_HR_KEY;
	String PREF_KEEP_SCREEN_ON_KEY;
	private String PREF_CUSTOM_ZONES_KEY;
	private String PREF_WORK_IN_BACKGROUND_KEY;
	private String PREF_ALERT_IF_ABOVE_KEY;
	private String PREF_ALERT_IF_BELOW_KEY;
	/**
	 * Unlike the resource-based keys above, these keys are fixed literals, so they stay the same
	 * whatever the string resources contain.
	 */
	private static final String PREF_ALERT_IF_NO_DATA = "alert_if_no_data";
	public String PREF_SEND_TO_PEBBLE;
	private String PREF_SHOW_ONLY_FAT_BURNING;
	private String PREF_LAST_TAB;
	private static final String PREF_SENSOR_NAME = "sensor_name";
	private static final String PREF_SHOW_HOW_TO_USE = "how_to_use";
	/**
	 * Kept so that getZonesCalcMethod and the unit methods can look up resources after
	 * construction.
	 */
	private Context mContext;

	private SharedPreferences mPrefs;

	public static final int CALC_METHOD_SIMPLE = 0;
	public static final int CALC_METHOD_KARVONEN = 1;
	public static final int CALC_METHOD_ZOLADZ = 2;
	public static final int CALC_METHOD_CUSTOM = 3;
	public static final int CALC_METHOD_NONE = -1;

	/**
	 * Resolves every resource-based key before any getter runs, so a Preferences object can be
	 * used as soon as it is constructed.
	 */
	public Preferences(Context context) {
		Resources res = context.getResources();
		PREF_SENSOR_KEY = res.getString(R.string.pref_sensor_key);
		PREF_GENDER_KEY = res.getString(R.string.pref_gender_key);
		PREF_CONSTITUTION_KEY = res.getString(R.string.pref_constitution_key);
		PREF_WEIGHT_KEY = res.getString(R.string.pref_weight_key);
		PREF_HEIGHT_KEY = res.getString(R.string.pref_height_key);
		PREF_BIRTHDAY_KEY = res.getString(R.string.pref_birthday_key);
		PREF_ZONES_CALC_METH_KEY = res.getString(R.string.pref_zones_calc_meth_key);
		PREF_RESTING_HR_KEY = res.getString(R.string.pref_resting_hr_key);
		PREF_KEEP_SCREEN_ON_KEY = res.getString(R.string.pref_keep_screen_on_key);
		PREF_CUSTOM_ZONES_KEY = res.getString(R.string.pref_custom_zones_key);
		PREF_WORK_IN_BACKGROUND_KEY = res.getString(R.string.pref_work_in_background_key);
		PREF_ALERT_IF_ABOVE_KEY = res.getString(R.string.pref_alert_if_above_key);
		PREF_ALERT_IF_BELOW_KEY = res.getString(R.string.pref_alert_if_below_key);
		PREF_SEND_TO_PEBBLE = res.getString(R.string.pref_pebble);
		PREF_SHOW_ONLY_FAT_BURNING = res.getString(R.string.pref_only_fat_burning);
		PREF_LAST_TAB = res.getString(R.string.pref_last_tab);
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	public String getSensor() {
		return mPrefs.getString(PREF_SENSOR_KEY, null);
	}
	public String getSensorName() {
		return mPrefs.getString(Preferences.PREF_SENSOR_NAME, null);
	}
	
	public boolean shouldKeepScreenOn() {
		return mPrefs.getBoolean(PREF_KEEP_SCREEN_ON_KEY, true);
	}
	
	public boolean shouldWorkInbackground() {
		return mPrefs.getBoolean(PREF_WORK_IN_BACKGROUND_KEY, true);
	}

	/**
	 * Stores both the address and the name in one commit; device must be non-null or getAddress
	 * throws.
	 */
	public void setSensor(BluetoothDevice device) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(PREF_SENSOR_KEY, device.getAddress());
		editor.putString(Preferences.PREF_SENSOR_NAME, device.getName());
		editor.commit();
	}
	public float getWeight() {
		return mPrefs.getFloat(PREF_WEIGHT_KEY, 0);
	}
	public float getHeight() {
		return mPrefs.getFloat(PREF_HEIGHT_KEY, 0);
	}
	public boolean usePebble() {
		return mPrefs.getBoolean(PREF_SEND_TO_PEBBLE, false);
	}
	/**
	 * The preference commit happens before the database write, so the stored weight is updated
	 * even if saveWeightAndFat fails; fat and muscle go only to the database, stamped with the
	 * current time.
	 */
	public void setWeight(float value, float fat, float muscle) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putFloat(PREF_WEIGHT_KEY, value);
		editor.commit();
		HRMDbHelper dbHelper = new HRMDbHelper();
		dbHelper.saveWeightAndFat(value, fat, muscle, Calendar.getInstance());
	}

    public int getSelectedZone() {
        // Returns -1 when no zone has been selected yet.
        return mPrefs.getInt("selected_zone", -1);
    }

    public void setSelectedZone(int selectedZone) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("selected_zone", selectedZone);
        editor.commit();
    }
	public void clearSensor() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove(PREF_SENSOR_KEY);
		editor.commit();
	}

	public boolean isMale() {
		// Gender is stored as a string; a missing value or "1" counts as male, and any other value
		// counts as female.
		String gender = mPrefs.getString(PREF_GENDER_KEY, "1");
		return gender.equals("1");

	}
	
	public boolean isAthletic() {
		// The test is inverted: a missing value or "1" means not athletic, and any other value
		// means athletic.
		String constitution = mPrefs.getString(PREF_CONSTITUTION_KEY, "1");
		return !constitution.equals("1");
	}
	
	/**
	 * Returns whole completed years as a float, or 0 when no birthday is stored.
	 */
	public float getAge() {
		String birthdayString;
		birthdayString = mPrefs.getString(PREF_BIRTHDAY_KEY, "");
		float age = 0;
		if (birthdayString.length() > 0) {
			Date birthday = DatePreference.stringToDate(birthdayString);
			Calendar cBirthday = Calendar.getInstance();
			cBirthday.setTime(birthday);

			Calendar today = Calendar.getInstance();

			// The year difference is reduced by one if this year's birthday is still ahead. For
			// example, born 10 June 1990 and today 5 June 2024: 2024-1990 = 34, the months are
			// equal and 5 < 10, so the result is 33.
			age = today.get(Calendar.YEAR) - cBirthday.get(Calendar.YEAR);
			if (today.get(Calendar.MONTH) < cBirthday.get(Calendar.MONTH)) {
				age--;
			} else if (today.get(Calendar.MONTH) == cBirthday
					.get(Calendar.MONTH)) {
				if (today.get(Calendar.DAY_OF_MONTH) < cBirthday
						.get(Calendar.DAY_OF_MONTH)) {
					age--;
				}
			}
		}
		return age;
	}
	/**
	 * The stored value is compared by string equality with each entry of zones_calc_meth_values,
	 * and its position is returned.
	 */
	public int getZonesCalcMethod() {
		String[] zoneValues = mContext.getResources().getStringArray(R.array.zones_calc_meth_values);
		String zoneValue = mPrefs.getString(PREF_ZONES_CALC_METH_KEY, "0");	
		// Stays -1 (same as CALC_METHOD_NONE) when the stored value matches no entry.
		int res = -1;
		for (int i=0; i<zoneValues.length; ++i) {
			if (zoneValue.equals(zoneValues[i])) {
				res = i;
				break;
			}
		}
		return res;
	}
	public int getRestingHR() {
		return mPrefs.getInt(PREF_RESTING_HR_KEY, 0);
	}
	public int getUserMaxHeartRate() {
		return (int)HeartRateSeries.getUserMaxHeartRate(isMale(), getAge());
	}
	public int[] getCustomZones() {
		// When nothing is stored, the value from CustomZonesPreference.defaultValue() is parsed
		// instead.
		String zonesString = mPrefs.getString(PREF_CUSTOM_ZONES_KEY, CustomZonesPreference.defaultValue());
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
		splitter.setString(zonesString);
		// Holds exactly five slots. Fewer parts leave trailing zeros, more than five throw
		// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException. For
		// example, "100|120|140|160|180" gives {100, 120, 140, 160, 180}.
		int []values = new int[5];
		int i=0;
		for (String zone : splitter) {
			values[i++] = Integer.parseInt(zone);
		}
		return values;
	}
	public boolean shouldAlertIfAboveZone() {
		return mPrefs.getBoolean(PREF_ALERT_IF_ABOVE_KEY, false);
	}
	
	public void setAlertIfAboveZone(boolean value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(PREF_ALERT_IF_ABOVE_KEY, value);
		editor.commit();
	}
	public boolean shouldAlertIfBelowZone() {
		return mPrefs.getBoolean(PREF_ALERT_IF_BELOW_KEY, false);
	}
	
	public void setAlertIfBelowZone(boolean value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(PREF_ALERT_IF_BELOW_KEY, value);
		editor.commit();
	}
	public boolean shouldAlertIfNoData() {
		return mPrefs.getBoolean(PREF_ALERT_IF_NO_DATA, true);
	}
	
	public void setAlertIfNoData(boolean value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(PREF_ALERT_IF_NO_DATA, value);
		editor.commit();
	}
	public boolean isProfileFilled() {
		// Only checks that some birthday string is present, even an empty one, and that the stored
		// weight is positive.
		return mPrefs.getString(PREF_BIRTHDAY_KEY, null) != null && getWeight()>0;
	}
    /**
     * Supplies the default for useImperial when no unit choice is stored: "1" (imperial) for the
     * listed country codes, otherwise "0".
     */
    private static String getDefaultUnitLocale() {
		Locale defLocale = Locale.getDefault();
		String countryCode = defLocale.getCountry();
		if ("US".equals(countryCode)) { //USA
			return "1"; //Imperial units
		} else if ("LR".equals(countryCode)) { //Liberia
			return "1"; //Imperial units
		} else if ("MM".equals(countryCode)) { //Burma
			return "1"; //Imperial units
		} else {
			return "0";
		}
    }
    public boolean useImperial() {
		Resources res = mContext.getResources();
		// The key comes from resources on each call; it is not cached like the keys set in the
		// constructor.
		String unitString = mPrefs.getString(res.getString(R.string.pref_units_key), getDefaultUnitLocale());
		return unitString.equals("1");
    }
    public void setUseImperial(boolean use) {
		SharedPreferences.Editor editor = mPrefs.edit();
		// Writes "1" or "0", the same strings useImperial compares against.
		editor.putString(mContext.getResources().getString(R.string.pref_units_key), use ? "1":"0");
		editor.commit();    	
    }
    /**
     * getWeight returns the stored value unchanged; only this method converts it, and only when
     * imperial units are selected.
     */
    public float getConvertedWeight() {
    	float res = getWeight();
    	if (useImperial()) {
    		res = WeightPreference.getConvertedWeight(res, true);
    	}
    	return res;
    }
  
	public boolean showOnlyFatBurningActivity() {
		return mPrefs.getBoolean(PREF_SHOW_ONLY_FAT_BURNING, true);
	}
	public void setLastTab(int lastTab) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(PREF_LAST_TAB, lastTab);
		editor.commit();
	}
	public int getLastTab() {
		// Defaults to 0, so the first tab is used until another one is saved.
		return  mPrefs.getInt(PREF_LAST_TAB, 0);
	}
	
	public boolean needToBeShown() {
		// Defaults to true, so the how-to-use screen keeps appearing until setNeedToBeShown(false)
		// is called.
		return mPrefs.getBoolean(PREF_SHOW_HOW_TO_USE, true);
	}
    
	public void setNeedToBeShown(boolean isNeed) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(PREF_SHOW_HOW_TO_USE, isNeed);
		editor.commit();
	}
}
