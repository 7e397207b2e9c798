/*
 * A Gallery that limits horizontal fling speed before passing the fling to the standard handling.
 */
package com.lorrazo.common.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Gallery;

import com.lorrazo.ba.app.UserApp;

public class WelcomeGallery extends Gallery
{

	public WelcomeGallery(Context context)
	{
		super(context);
		initFlingLimit();
	}

	public WelcomeGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initFlingLimit();
	}

	public WelcomeGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initFlingLimit();
	}

	/**
	 * Defaults to 1024 and is set to twice the screen width during construction. Each fling then
	 * recomputes it from the view width.
	 */
	private int maxFlingSpeed = 1024;

	private void initFlingLimit()
	{
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		maxFlingSpeed = metrics.widthPixels*2;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// For example, a gallery 720 px wide gets a cap of 1800, so a fling of -5000 is passed on
		// as -1800 and a fling of 900 is passed on unchanged.
		maxFlingSpeed = (int)Math.round(getWidth() * 2.5);
		if (velocityX < -maxFlingSpeed)
			velocityX = -maxFlingSpeed;
		else if (velocityX > maxFlingSpeed)
			velocityX = maxFlingSpeed;
		UserApp.logDebug("Welcome flip: " + velocityX);
		return super.onFling(e1, e2, velocityX, velocityY);
	}

}
