/*
 * Drives the launcher activity under Robolectric and checks its two jobs: starting TimerService on
 * a fresh launch unless the activity manager already lists it as running, and, when the activity
 * stops, storing the quit time in seconds and clearing the four stage flags in the "pref" file.
 * That preferences file is the state shared with the activity, so the tests write to it or to the
 * activity manager's shadow before calling launch, where onCreate reads them.
 */
package com.ixnetro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixnetro.com.localpush.TimerService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Also the README's start command: launches the game as the launcher does, then leaves it. */
@RunWith(RobolectricTestRunner.class)
public class IxneTroTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Looking the class up through the package's launch intent tests whatever activity the
	 * manifest marks as launcher; setup() then runs create, start and resume in order.
	 */
	private ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.ixnetro.com");
		Class<? extends Activity> activity =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	@Test
	public void launchStartsServiceAndLeavingRecordsQuitTime() throws Exception {
		SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// The flags start true and are later read with a default of true, so only an explicit
		// write of false by onStop passes.
		pref.edit().putBoolean("RFQuitTime1day", true).putBoolean("RFQuitTime3day", true)
				.putBoolean("RFQuitTime5day", true).putBoolean("RFQuitTime7day", true).commit();
		ActivityController<? extends Activity> game = launch();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TimerService.class.getName(), started.getComponent().getClassName());

		// Both bounds are divided by 1000 the same way as the stored value, so a quit time written
		// during the stop falls inside this window of whole seconds.
		long before = System.currentTimeMillis() / 1000L;
		// Pause must come before stop, as in a real lifecycle.
		game.pause().stop();
		// The "-1" default fails the range check, so a missing quit time is caught.
		long quit = Long.parseLong(pref.getString("RFQuitTime", "-1"));
		assertTrue(quit >= before && quit <= System.currentTimeMillis() / 1000L);
		for (String day : new String[] {"1day", "3day", "5day", "7day"}) {
			assertFalse(pref.getBoolean("RFQuitTime" + day, true));
		}
	}

	@Test
	public void launchLeavesRunningServiceAlone() throws Exception {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, TimerService.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// With TimerService now reported as running, the launch is expected to start nothing.
		shadowOf(am).setServices(Collections.singletonList(running));
		launch();

		// A null here means no startService call was recorded during the launch.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
