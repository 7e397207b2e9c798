/*
 * Holds the splash animation state that WelcomeAnimTicker reads and changes: the eight frame
 * views, the current frame, the tick count and the running flag. attach must run before
 * startAnimation, because startAnimation looks up the frame views through the attached activity.
 * startAnimation resets the counters and schedules the first tick after 200 ms; stopAnimation
 * clears the flag and removes any pending tick.
 */
package com.lorrazo.common.welcome;

import android.os.Handler;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.common.R;

public class WelcomeAnimator
{
	/**
	 * The ticker counts ticks against this number: with auto login on, it may leave once loading
	 * ends after this many ticks.
	 */
	public static int frameCount = 8;
	public static int maxTicks = 23;
	public static boolean autoLoginEnabled = true;

	public WelcomeActivity activity;
	Handler handler = new Handler();
	/**
	 * The ticker checks this flag both before working and before rescheduling, so a tick already
	 * running stops the chain.
	 */
	boolean running = true;
	public ImageView[] frames = null;
	int currentFrame = 0;
	int tick = 0;
	private Runnable ticker = new WelcomeAnimTicker(this);

	public void attach(WelcomeActivity activity)
	{
		this.activity = activity;
		if (autoLoginEnabled)
		{
			UserApp.logDebug("whelcome start auto login...");
			UserApp.gotoUrlDefault("app://auto_login/");
		}
	}

	public void startAnimation()
	{
		UserApp.logDebug("welcome ani starting..");
		running = true;
		// Starts at -1 so that the first tick's increment lands on frame 0, lighting frames 0 and
		// 1.
		currentFrame = -1;
		tick = 0;
		frames = new ImageView[8];
		frames[0] = (ImageView) activity.findViewById(R.id.imgLoadingP0);
		frames[1] = (ImageView) activity.findViewById(R.id.imgLoadingP1);
		frames[2] = (ImageView) activity.findViewById(R.id.imgLoadingP2);
		frames[3] = (ImageView) activity.findViewById(R.id.imgLoadingP3);
		frames[4] = (ImageView) activity.findViewById(R.id.imgLoadingP4);
		frames[5] = (ImageView) activity.findViewById(R.id.imgLoadingP5);
		frames[6] = (ImageView) activity.findViewById(R.id.imgLoadingP6);
		frames[7] = (ImageView) activity.findViewById(R.id.imgLoadingP7);
		handler.postDelayed(ticker, 200);
	}

	public void stopAnimation()
	{
		UserApp.logDebug("welcome ani stopped");
		running = false;
		handler.removeCallbacks(ticker);
	}

}
