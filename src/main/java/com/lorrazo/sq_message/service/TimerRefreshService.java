/*
 * Keeps one repeating task on a Handler that, every 60 seconds while a user is logged in, bumps
 * the WXCHAT update counter and stores the current time as REFRESH_TIME_MILLIS. Screens that
 * compare the counter on resume then reload. schedule starts the service, and each start restarts
 * the countdown. The task re-posts itself after every run, and onDestroy removes it.
 */
package com.lorrazo.sq_message.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.lorrazo.ba.app.UserApp;

/**
 * 定时刷新消息：登录后每隔一段时间增加WXCHAT计数，让聊天列表重新加载，并记下刷新时间REFRESH_TIME_MILLIS
 */
public class TimerRefreshService extends Service {
	/**
	 * In milliseconds: 60 * 1000 = 60000, one minute.
	 */
	public static final long REFRESH_INTERVAL = 60 * 1000;
	private Handler handler = new Handler();
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			if (UserApp.getInstance().isLoggedIn()) {
				UserApp.getInstance().incrementUpdateCounter("WXCHAT");
				UserApp.getInstance().setAppParam("REFRESH_TIME_MILLIS", "" + System.currentTimeMillis());
			}
			// The task re-posts itself even when nobody is logged in, so refreshing begins by
			// itself after a later login.
			handler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	public static void schedule(Context context) {
		context.startService(new Intent(context, TimerRefreshService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing first leaves a single pending run even when schedule is called many times.
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, REFRESH_INTERVAL);
		// START_STICKY asks the system to recreate the service after it is killed, which restarts
		// the timer.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(refreshTask);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
