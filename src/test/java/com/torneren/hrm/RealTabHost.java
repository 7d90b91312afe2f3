/*
 * Extends ShadowViewGroup and overrides nothing, so every TabHost call reaches the platform code;
 * the empty nested class leaves TabSpec to the platform in the same way.
 */
package com.torneren.hrm;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Takes TabHost back from Robolectric's legacy ShadowTabHost, which fires the tab listener on
 * every setCurrentTab and keeps no tab widget (with its ShadowTabSpec), so that the platform's own TabHost runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
