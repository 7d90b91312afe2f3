package com.torneren;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.OverScroller;

/**
 * Provides access to new {@code OverScroller} methods while providing backward
 * compatibility.
 * 
 */
public class OverScrollerCompat {

	/**
	 * Static helpers only; never instantiated.
	 */
	private OverScrollerCompat() {
	}

	/**
	 * Gets the current velocity of the overScroller. Returns 0 for older
	 * versions.
	 * 
	 * @return {@link OverScroller#getCurrVelocity()}
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static float getCurrVelocity(OverScroller overScroller) {
		// getCurrVelocity exists only from API 14; older devices get 0 instead of the real fling
		// velocity.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? overScroller.getCurrVelocity() : 0;
	}
}
