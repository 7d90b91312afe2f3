/*
 * Keeps a static reference to the Application as a process-wide Context and starts the Mint
 * session when the process is created.
 */
package com.torneren.hrm;

import android.app.Application;
import android.content.Context;

import com.splunk.mint.Mint;

public class HRMApplication extends Application {
	
	static Context appContext = null;
	
	@Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
    }

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext() {
		return appContext;
	}

}
