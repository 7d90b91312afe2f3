package com.torneren;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

/**
 * Provides access to new {@code ScaleGestureDetector} methods while providing
 * backward compatibility.
 */
public class ScaleGestureDetectorCompat {

	/**
	 * Static helpers only; never instantiated.
	 */
	private ScaleGestureDetectorCompat() {
	}

	/**
	 * Returns the current event's scaling span on the X axis. For older
	 * versions, returns {@link ScaleGestureDetector#getCurrentSpan()}.
	 * 
	 * @return {@link ScaleGestureDetector#getCurrentSpanX()}
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static float getCurrentSpanX(ScaleGestureDetector scaleGestureDetector) {
		// getCurrentSpanX needs API 11; before that only the combined span exists, so both axes
		// fall back to the same value.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? scaleGestureDetector.getCurrentSpanX() : scaleGestureDetector.getCurrentSpan();
	}

	/**
	 * Returns the current event's scaling span on the Y axis. For older
	 * versions, returns {@link ScaleGestureDetector#getCurrentSpan()}.
	 * 
	 * @return {@link ScaleGestureDetector#getCurrentSpanY()}
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static float getCurrentSpanY(ScaleGestureDetector scaleGestureDetector) {
		// Same fallback: below API 11 this equals getCurrentSpanX, so X and Y scaling cannot
		// differ.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? scaleGestureDetector.getCurrentSpanY() : scaleGestureDetector.getCurrentSpan();
	}
}
