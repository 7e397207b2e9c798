/*
 * Static methods forward activity lifecycle and result events to the UserApp singleton. The
 * instance side stores an activity and its application, then runs an overridable hook.
 */
package com.lorrazo.ba.util.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.ba.app.UserApp;

public class ActivityHelper {
	public Activity activity;
	public Application application;

	/**
	 * Both fields are set before onAttach runs, so subclasses can use them inside that hook.
	 */
	public void attach(Activity ac) {
		activity = ac;
		application = activity.getApplication();
		onAttach();
	}
	public void onAttach() { }

	/**
	 * Start maps to onActivityResume, stop to onActivityPause and destroy to onActivityStop.
	 */
	public static void onStart(Activity activity) {
		UserApp.getInstance().onActivityResume(activity);
	}

	public static void onStop(Activity activity) {
		UserApp.getInstance().onActivityPause(activity);
	}

	public static void onDestroy(Activity activity) {
		UserApp.getInstance().onActivityStop(activity);
	}

	public static void onActivityResult(final Activity context, int requestCode, int resultCode, Intent data) {
		UserApp.getInstance().onActivityResultDispatch(context,requestCode, resultCode, data);
	}

	public static void launchPage(Context context, String type, String id, int mode) {
		UserApp.getInstance().dispatchAppEvent(context, type, id, mode);
	}
}
