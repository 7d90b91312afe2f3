/*
 * Stand-in for the Splunk MINT crash-reporting SDK, which is not served here. It keeps the
 * session call that HRMApplication makes and only logs it: no reports are collected or sent.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

	private Mint() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
		// apiKey is ignored here, while real MINT files reports under that key.
		Log.i("Mint", "crash-reporting session started (stand-in, nothing is sent)");
	}
}
