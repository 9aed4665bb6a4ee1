/*
 * Starts TimerService whenever this receiver gets any broadcast, without looking at the incoming
 * intent's action or extras.
 */
package com.ixnetro.com.localpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("TimerService","========= OnReceive start");
		Intent serviceIntent = new Intent(context, TimerService.class);
		serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(serviceIntent);
	}

}
