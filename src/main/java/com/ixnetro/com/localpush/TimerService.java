/*
 * Runs a background service that checks, every ten seconds, a saved quit time in the "pref" shared
 * preferences and posts a localized reminder notification once the one, three, five and seven day
 * marks have passed. The Timer fires on its own thread, and each tick starts a further thread that
 * runs getMessage. getMessage passes the chosen text through the Handler to inform, which builds a
 * notification only when this app's package is not the top task. The stage flags it writes to the
 * same preferences stop a reminder from being posted again while they stay true.
 */
package com.ixnetro.com.localpush;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixnetro.com.IxneTro;
import com.ixnetro.com.R;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {

	private static String TAG = "TimerService";
	/**
	 * Used as both the first delay and the repeat period, so the first check runs ten seconds
	 * after onCreate and then every ten seconds.
	 */
	private final int TIMER_DELAY = 10000;
	
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Static and rewritten in onCreate and on each tick, so handleMessage picks its title from the
	 * language read most recently.
	 */
	private static String m_locale = "";
	
	// Korean Strings
	private static String ko_pushLabel = "플라잉 마법 소녀";
	private static String ko_quit1DayMessage = "오늘도 빗자루를 타고 날아 볼까요?";
	private static String ko_quit3DayMessage = "꼬마 마녀가 당신을 기다려요!";
	private static String ko_quit5DayMessage = "호박들이 오고 있어요! 어서 피해요!";
	private static String ko_quit7DayMessage = "하도 날지 않아서 빗자루가 썩고 있어요!";
	
	// English Strings
	private static String en_pushLabel = "Flying Magic Girl";
	private static String en_quit1DayMessage = "Let's go flying with my broomstick!";
	private static String en_quit3DayMessage = "Magic girl is waiting for you!";
	private static String en_quit5DayMessage = "The pumpkins are coming! avoid them!";
	private static String en_quit7DayMessage = "My broomstick is rotting! Come flying!";

	/**
	 * Incremented after each notify so every reminder gets a new id and does not replace an
	 * earlier one still showing.
	 */
	private int m_notificationId = 2313;
	private NotificationManager _nm;
	
	/**
	 * Built in a field initializer, so it binds to the main thread that creates the service; the
	 * worker threads post to it and inform runs there instead of on them.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String pushLabel;
			if ("ko".equals(m_locale)) pushLabel = ko_pushLabel;
			else pushLabel = en_pushLabel;
			
			inform(pushLabel, msg.getData().getString("content"));
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_locale = Locale.getDefault().getLanguage();
		Log.d(TAG,"========= oncreate start");
		
		_nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		//call repeat timer
		mTimer = new Timer();
		// Each run only starts a fresh thread through runGetMessage, so the Timer thread returns
		// at once.
		mTimerTask = new TimerTask() {
			public void run() {
				runGetMessage();
			}
		};
		mTimer.schedule(mTimerTask,TIMER_DELAY,TIMER_DELAY);
	}

	private void runGetMessage() {
		new Thread(new Runnable() {
			public void run() {
				getMessage();
			}
		}).start();
	}

	private void getMessage() {
		String quit1DayMessage, quit3DayMessage, quit5DayMessage, quit7DayMessage;
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		// check current locale 
		m_locale = Locale.getDefault().getLanguage();

		// Read as seconds since the epoch; "-1" skips all checks below, and a value that is not a
		// whole number makes Long.parseLong throw on the worker thread.
		String quitTimer = pref.getString("RFQuitTime","-1");
		Boolean day1PushShowed = pref.getBoolean("RFQuitTime1day", false);
		Boolean day3PushShowed = pref.getBoolean("RFQuitTime3day", false);
		Boolean day5PushShowed = pref.getBoolean("RFQuitTime5day", false);
		Boolean day7PushShowed = pref.getBoolean("RFQuitTime7day", false);
		
		// Converted to seconds to match the unit stored in RFQuitTime.
		long iCurrentTime = System.currentTimeMillis() / 1000L;
		long oneDayinSec = 86400;
		Message msg = new Message();
		
		Log.d(TAG,"curTime:"+iCurrentTime + " / QTime:"+quitTimer);
		
		if ("ko".equals(m_locale)) {
			quit1DayMessage = ko_quit1DayMessage;
			quit3DayMessage = ko_quit3DayMessage;
			quit5DayMessage = ko_quit5DayMessage;
			quit7DayMessage = ko_quit7DayMessage;
		} else {
			quit1DayMessage = en_quit1DayMessage;
			quit3DayMessage = en_quit3DayMessage;
			quit5DayMessage = en_quit5DayMessage;
			quit7DayMessage = en_quit7DayMessage;
		}
		
		long iQuitTimer = Long.parseLong(quitTimer);
		if(iQuitTimer!=-1){
			//check timer
			if(!day1PushShowed) {
				// Strict less-than: at exactly 87400 in the example nothing is sent yet.
				if(iQuitTimer+oneDayinSec<iCurrentTime) { // 하루 지나서 push보낸다. 
					msg.getData().putString("content", quit1DayMessage);
					handler.sendMessage(msg);
					// The flag is written only after sending, so a stage that has not reached its
					// limit is checked again on every tick.
					editor.putBoolean("RFQuitTime1day", true);
					editor.commit();
				}
			} else if (!day3PushShowed) {
				if(iQuitTimer+(oneDayinSec*3)<iCurrentTime) { // 3일 지나서 push보낸다. 
					msg.getData().putString("content", quit3DayMessage);
					handler.sendMessage(msg);
					
					editor.putBoolean("RFQuitTime3day", true);
					editor.commit();
				}				
			} else if (!day5PushShowed) {
				if(iQuitTimer+(oneDayinSec*5)<iCurrentTime) { // 5일 지나서 push보낸다. 
					msg.getData().putString("content", quit5DayMessage);
					handler.sendMessage(msg);
					
					editor.putBoolean("RFQuitTime5day", true);
					editor.commit();				
				}
			} else if (!day7PushShowed) {
				if(iQuitTimer+(oneDayinSec*7)<iCurrentTime) { // 7일 지나서 push보낸다. 
					msg.getData().putString("content", quit7DayMessage);
					handler.sendMessage(msg);
					
					editor.putBoolean("RFQuitTime7day", true);
					editor.commit();				
				}
			}
			
		}
	}

	@SuppressWarnings("deprecation")
	private void inform(String label, String content) {
		// Only notify while the app is not in the foreground.
		if (!isTopActivity(this)){
		    Intent rfIntent = new Intent(this, IxneTro.class);
		    rfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      	
		     
		    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		    // PendingIntent, which opens IxneTro when tapped.
		    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, rfIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		    Notification notification = 
		    	new Notification.Builder(this)
		                 .setSmallIcon(R.drawable.icon)
		                 .setWhen(System.currentTimeMillis())
		                 .setContentTitle(label)
		                 .setContentText(content)
		                 .setContentIntent(contentIntent)
		                 .getNotification();
		    
		    // Auto-cancel clears the notification once it is tapped; defaults are set to sound
		    // alone.
		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    notification.defaults = Notification.DEFAULT_SOUND;

		    _nm.notify(m_notificationId, notification);		
		    m_notificationId++;
		}
	}
	
	protected boolean isTopActivity(Context context) {
        ActivityManager activityManager= (ActivityManager)context.getSystemService(
        		Context.ACTIVITY_SERVICE);
        
 	    // Only the most recent task is fetched; its top activity's package decides the result, and
 	    // an empty list counts as not in front.
 	    List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
 	    String packageName = "com.ixnetro.com";

	    if(tasksInfo.size() > 0) {
	    		if(packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
	    			return true;
	    		}
	    	}

	    return false;
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is cancelled before startService so this instance's ticks stop.
		mTimer.cancel();
		
		Intent serviceIntent = new Intent(this, TimerService.class);
		startService(serviceIntent);			
	}

	
    /**
     * Scans at most 30 running services and matches this class by its fully qualified name, so a
     * service beyond that count is reported as not running.
     */
    public static boolean isServiceRun(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(ACTIVITY_SERVICE);
        
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(30)) {
            if (service.service.getClassName().equals(
                    "com.ixnetro.com.localpush.TimerService")) {
                return true;
            } 
        }
        return false;
    }	
}
