package com.ixnetro.com;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixnetro.com.localpush.TimerService;

/**
 * The game's launcher activity: starts the reminder service and records when the player leaves, so
 * that TimerService can remind them. The game's screens belong to its engine.
 */
public class IxneTro extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked first so that a relaunch sends no second start to a service that is already
		// running.
		if (!TimerService.isServiceRun(this)) {
			startService(new Intent(this, TimerService.class));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Quit time in seconds, as TimerService.getMessage compares it; the stages are re-armed so
		// that this absence gets its own reminders.
		SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
		editor.putString("RFQuitTime", String.valueOf(System.currentTimeMillis() / 1000L));
		editor.putBoolean("RFQuitTime1day", false);
		editor.putBoolean("RFQuitTime3day", false);
		editor.putBoolean("RFQuitTime5day", false);
		editor.putBoolean("RFQuitTime7day", false);
		// commit writes synchronously, so the quit time and reset stages are stored before onStop
		// returns.
		editor.commit();
	}
}
