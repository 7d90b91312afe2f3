/*
 * Shows how to use the scales and tells the caller how it was dismissed. The don't-show button
 * clears the show flag in preferences and returns DONT_SHOW. The close button returns RESULT_OK.
 */
package com.torneren.hrm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class HowToUseScalesActivity extends Activity {
	
	/**
	 * A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
	 * can tell the two buttons apart.
	 */
	public static final int DONT_SHOW = 10982;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_how_to_use_scales);	
	    
	    Button dontShow = (Button)findViewById(R.id.dont_show_button);
	    dontShow.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Preferences prefs = new Preferences(HowToUseScalesActivity.this);
				prefs.setNeedToBeShown(false);
				Intent result = new Intent();
				setResult(DONT_SHOW, result);
				finish();
			}
		});
	    
	    
	    Button close = (Button)findViewById(R.id.close_button);
	    close.setOnClickListener( new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent result = new Intent();
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
	
	
}
