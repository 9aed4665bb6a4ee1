/*
 * Tests the reminder service under Robolectric. Each test writes the quit time into the shared
 * "pref" file, creates the service, then pumps the main looper while polling the notification
 * manager's shadow, checking each reminder's title, text and tap target and the stage flags left
 * behind. Other cases check the Korean texts, posting nothing without a quit time or while the
 * game's activity is on top, a restart when destroyed, and a start on the boot broadcast. tearDown
 * destroys the service and restores the locale so neither carries into the next test.
 */
package com.ixnetro.com.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixnetro.com.IxneTro;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

	/**
	 * Captured when the test instance is built, before any test changes the default, so tearDown
	 * can put it back.
	 */
	private final Locale locale = Locale.getDefault();
	private Application app;
	private SharedPreferences pref;
	private ServiceController<TimerService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		// The service stays null in tests that never assign it, such as the restart and boot
		// tests.
		if (service != null) service.destroy();
		Locale.setDefault(locale);
	}

	private void quitDaysAgo(int days) {
		// The 86400L makes the product a long; for 8 days the quit time is now minus 691,200
		// seconds, stored as a decimal string like the one the activity writes.
		long quit = System.currentTimeMillis() / 1000L - days * 86400L;
		pref.edit().putString("RFQuitTime", String.valueOf(quit)).commit();
	}

	/** Runs the main looper until count notifications are posted, or 15 s (past one tick) pass. */
	private List<Notification> awaitNotifications(int count) throws InterruptedException {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		long deadline = System.currentTimeMillis() + 15000;
		// The loop sleeps in real time so the service's timers can fire; it returns whatever was
		// posted even if fewer than count, so callers can assert zero.
		while (shadowOf(nm).size() < count && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			// Runs the tasks queued on the main looper so far, letting work the service posts
			// there reach the notification manager.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(nm).getAllNotifications();
	}

	private static void assertReminder(Notification n, String label, String text) {
		assertEquals(label, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void remindsAtEachStageOnce() throws Exception {
		// Eight days ago is past every stage, yet only one reminder is expected per tick, the
		// first-stage text first.
		quitDaysAgo(8);
		service = Robolectric.buildService(TimerService.class).create();

		List<Notification> posted = awaitNotifications(1);
		assertEquals(1, posted.size());
		assertReminder(posted.get(0), "Flying Magic Girl", "Let's go flying with my broomstick!");
		// The shadow exposes the intent saved in the PendingIntent; it must target IxneTro so that
		// tapping the reminder reopens the game.
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(IxneTro.class.getName(), tap.getComponent().getClassName());
		assertTrue(pref.getBoolean("RFQuitTime1day", false));

		String[] later = {"Magic girl is waiting for you!", "The pumpkins are coming! avoid them!",
				"My broomstick is rotting! Come flying!"};
		for (int i = 0; i < later.length; i++) {
			// Each round waits for one more notification: with i = 0 it expects 2 posted and
			// checks the one at index 1.
			posted = awaitNotifications(i + 2);
			assertEquals(i + 2, posted.size());
			assertReminder(posted.get(i + 1), "Flying Magic Girl", later[i]);
		}
		// Once the fourth reminder is posted, the last stage flag is expected to be set.
		assertTrue(pref.getBoolean("RFQuitTime7day", false));
	}

	@Test
	public void remindsInKoreanUnderKoreanLocale() throws Exception {
		Locale.setDefault(Locale.KOREAN);
		// Two days ago is past only the first stage, whose text is expected in Korean.
		quitDaysAgo(2);
		service = Robolectric.buildService(TimerService.class).create();

		List<Notification> posted = awaitNotifications(1);
		assertEquals(1, posted.size());
		assertReminder(posted.get(0), "플라잉 마법 소녀", "오늘도 빗자루를 타고 날아 볼까요?");
	}

	@Test
	public void noReminderWithoutQuitTime() throws Exception {
		service = Robolectric.buildService(TimerService.class).create();

		// With no quit time stored, the full wait must end with nothing posted.
		assertEquals(0, awaitNotifications(1).size());
	}

	@Test
	public void noReminderWhileGameIsOnTop() throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, IxneTro.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// With IxneTro reported on top of the only task, no reminder may be posted, yet the first
		// stage flag is still expected to be set, so that stage counts as used.
		shadowOf(am).setTasks(Collections.singletonList(task));
		quitDaysAgo(2);
		service = Robolectric.buildService(TimerService.class).create();

		assertEquals(0, awaitNotifications(1).size());
		assertTrue(pref.getBoolean("RFQuitTime1day", false));
	}

	@Test
	public void restartsWhenDestroyed() {
		// Destroying right after creating is expected to record a new start of TimerService.
		Robolectric.buildService(TimerService.class).create().destroy();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TimerService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void bootStartsService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast to the registered receiver, which is
		// expected to start the service.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TimerService.class.getName(), started.getComponent().getClassName());
	}
}
