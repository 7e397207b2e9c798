package com.lorrazo.sq_common.util;

import android.app.Activity;
import android.os.Build;

public class StatusBarUtil {
	/** colorRes: a colour resource id. */
	public static void setStatusBarColor(Activity activity, int colorRes) {
		if (Build.VERSION.SDK_INT >= 21)
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
	}

	public static void setColor(Activity activity, int colorRes) {
		setStatusBarColor(activity, colorRes);
	}
}
