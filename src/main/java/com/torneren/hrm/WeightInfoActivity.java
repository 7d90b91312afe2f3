/*
 * Shows the weight info screen with its title text set in code. The close button finishes the
 * activity.
 */
package com.torneren.hrm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class WeightInfoActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weight_info);
		Log.d("strat", "!!!!!!!!!!!!!!!!!");
		((TextView) findViewById(R.id.tvInfoTitle)).setText(R.string.weight_info_title);
		// Finishing returns to whatever screen launched this one.
		Button button = (Button) findViewById(R.id.close_button);
		button.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});
	}

}
