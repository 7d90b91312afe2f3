/*
 * Shows the settings screen and keeps each entry's summary text in step with stored values. The
 * first onResume loads the preference XML, fills the summaries, guards the zone method choice and
 * shows the app version. Every onResume registers this fragment as the shared-preference listener,
 * which onPause removes, and retitles the scale and heart-rate-monitor entries by whether a device
 * is known. onSharedPreferenceChanged refreshes the changed summary and, when units change, the
 * weight and height entries too.
 */
package com.torneren.hrm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import com.example.beetsbluescalelibrary.ScaleProcessor;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

	private String PREF_UNITS_KEY;
	private String PREF_WEIGHT_KEY;
	private String PREF_HEIGHT_KEY;
	/**
	 * Guards the one-time setup in onResume so the preference XML is not added again on later
	 * resumes.
	 */
	private boolean isFirst = true;

    MainActivity mMainActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("strat", "onCreate(Bundle savedInstanceState)");
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Kept for the monitor entry, which reads and clears the sensor through the activity.
		mMainActivity = (MainActivity)activity;
	    super.onAttach(activity);
	}
    
	@Override
    public void onResume() {
		
        super.onResume();
        
        if (isFirst) {
        	Log.d("strat", "onResume()(Bundle savedInstanceState)");
        	
        	Preferences prefs = new Preferences(getActivity());
        	prefs.setUseImperial(prefs.useImperial());
    		
	    	// Keys compared in onSharedPreferenceChanged; set on the first resume, before the
	    	// listener is first registered.
	    	PREF_UNITS_KEY = getResources().getString(R.string.pref_units_key); 
    		PREF_WEIGHT_KEY = getResources().getString(R.string.pref_weight_key);
    		PREF_HEIGHT_KEY = getResources().getString(R.string.pref_height_key);
        	
			// Load the preferences from an XML resource
	        addPreferencesFromResource(R.xml.preferences);
            // Walks the top-level entries; initSummary descends into categories.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++){
                initSummary(getPreferenceScreen().getPreference(i));
            }  
            
            // calc method
            Preference prefCalcMeth = getPreferenceManager().findPreference(getString(R.string.pref_zones_calc_meth_key));
            prefCalcMeth.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isOkSelected = true;
                    String calcMethod = (String)newValue;
					// Karvonen needs a resting heart rate. Returning false rejects the choice
					// and the stored value stays. A non-numeric value would make parseInt throw.
					if (Integer.parseInt(calcMethod) == Preferences.CALC_METHOD_KARVONEN) {
						if (new Preferences(getActivity()).getRestingHR() == 0) {
							Toast.makeText(getActivity(), R.string.settings_screen_ZoneCalcMethodKarvonen___enter_resting_hr,
										   Toast.LENGTH_LONG).show();
							isOkSelected = false;
						}
					}
					return isOkSelected;
				}
			});

			try {
	        	PackageInfo pinfo = getActivity().getPackageManager()
                                            .getPackageInfo(getActivity().getPackageName(), 0);
	        	// Shows the installed version name as the summary of the version entry.
	        	findPreference("app_version").setSummary(pinfo.versionName);
	        	
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

        }
        // Registered on each resume and removed in onPause, so changes are tracked only while the
        // screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        

           
            // for preference scale screen
		ScaleProcessor.getInstance(getActivity());
		Preference customPref = findPreference("scale");
        // The title shows whether a scale address is remembered: a buy entry when none, otherwise
        // an entry that forgets it.
        if (ScaleProcessor.getLastDeviceAddres() == null) {
        	customPref.setTitle(R.string.scales_buy); 
		} else {
        	customPref.setTitle(R.string.scales_break); 
		}
	    customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (ScaleProcessor.getLastDeviceAddres() == null) {
					String url = "http://short-link.example/buy-scales-android";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} else {
            		// Forgets the scale and retitles the entry so the next click opens the shop.
            		ScaleProcessor.setLastDeviceAddres(null);
            		preference.setTitle(R.string.scales_buy); 
				}
				// Returning false reports the click as not consumed after the action has run.
				return false;
			}
		});

        // for monitor purchase
        String sensor = mMainActivity.getSensor();
        Preference customPrefPuls = findPreference("pulsator");

        if (sensor == null) {
            customPrefPuls.setTitle(R.string.pulsator_buy);
        } else {
            customPrefPuls.setTitle(R.string.pulsator_break);
        }
        customPrefPuls.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mMainActivity.getSensor() == null) {
                    String url = "http://shop.example/monitor";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else {
                    // Forgets the monitor and retitles the entry so the next click opens the shop.
                    mMainActivity.clearSensor();
                    preference.setTitle(R.string.pulsator_buy);
                }
                return false;
            }
        });

        isFirst = false;
	}
	
    @Override
    public void onPause() {
        super.onPause();
        Log.d("strat", "onPause()(Bundle savedInstanceState)");
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A key not on this screen gives null; updatePrefSummary then does nothing because
		// instanceof is false for null.
		Preference pref = findPreference(key);
		updatePrefSummary(pref);
		// A units change refreshes both weight and height so they show in the new units; a weight
		// or height change refreshes only its own entry.
		if(key.equals(PREF_UNITS_KEY) || key.equals(PREF_WEIGHT_KEY)) {
			WeightPreference wp = (WeightPreference)findPreference(PREF_WEIGHT_KEY);
        	wp.setWeight(new Preferences(getActivity()).getWeight());
			wp.updateUnits(sharedPreferences);
		}
		
		if(key.equals(PREF_UNITS_KEY) || key.equals(PREF_HEIGHT_KEY)) {
			HeightPreference hp = (HeightPreference)findPreference(PREF_HEIGHT_KEY);
			hp.setHeight(new Preferences(getActivity()).getHeight());
			hp.updateUnits(sharedPreferences);
		}
    	
    }
    
    /**
     * Recurses only into PreferenceCategory; any other preference, including a nested screen, just
     * gets its own summary updated.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceCategory)
        {
            PreferenceCategory pCat = (PreferenceCategory)p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++)
            {
                initSummary(pCat.getPreference(i));
            }
        } 
        else
        {
        	updatePrefSummary(p);
        }
    }
    
    private void updatePrefSummary(Preference p)
    {
        // List entries show the chosen label rather than the stored value, edit-text entries show
        // their text, and other types keep their summary.
        if (p instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference)
        {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        }
    }

}
