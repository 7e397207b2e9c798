package com.lorrazo.sq_common.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {

	/**
	 * Width in pixels from the default display's metrics, for example 1080 on a 1080x1920 screen.
	 */
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}
	
	/**
	 * Height of a full-width top image or banner: the screen width divided by 2.4.
	 */
	public static int getBannerHeight(Context context) {
		return (int) (getScreenWidth(context) / 2.4);
	}

}
