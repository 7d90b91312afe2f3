/*
 * Starts the app through AppHarness and checks what the first screen shows, which service is
 * started, that the last tab returns on the next start, and how the splash handles a phone without
 * BLE. The first start flag decides whether BLE is there; without it the splash refuses, and the
 * main activity follows its result.
 */
package com.torneren.hrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the launcher start, through the splash, to the five tabs; and the no-BLE alert. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensFiveTabsWithPulseTabAndBoundService() {
		AppHarness h = new AppHarness().start(true, false);
		// The application context is set once the app has started.
		assertNotNull(HRMApplication.getAppContext());
		TabHost tabs = h.view(android.R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals("pulse", tabs.getCurrentTabTag());
		Button search = h.view(R.id.actionButton);
		assertEquals(h.main.getString(R.string.main_screen_button___title_search), search.getText().toString());
		// On the platform path, the android18 HRPService is the one started.
		Intent bound = shadowOf(h.app).getNextStartedService();
		assertEquals(com.torneren.hrm.android18.HRPService.class.getName(), bound.getComponent().getClassName());
	}

	@Test
	public void reopensTheLastTabUsed() {
		AppHarness h = new AppHarness().start(true, false);
		TabHost tabs = h.view(android.R.id.tabhost);
		// The tab chosen is stored, so a new start of the app opens it; the third tab is history.
		tabs.setCurrentTab(2);
		h.controller.pause().stop().destroy();
		AppHarness again = new AppHarness().start(true, false);
		assertEquals("history", ((TabHost) again.view(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void withoutBleTheSplashAlertsAndOkClosesTheApp() {
		// false: no BLE on this phone.
		AppHarness h = new AppHarness().start(false, false);
		Intent splashIntent = new Intent(h.app, SplashActivity.class);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(0);
		assertTrue(splash.isFinishing());
		// OK on the alert finishes the splash as cancelled; when that result is fed back to the
		// main activity, it finishes too.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).getResultCode());
		shadowOf(h.main).receiveResult(splashIntent, Activity.RESULT_CANCELED, null);
		assertTrue(h.main.isFinishing());
	}
}
