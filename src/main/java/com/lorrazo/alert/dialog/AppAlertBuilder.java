package com.lorrazo.alert.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog builder, themed by the app (WisqApp gives its transparent alert style).
 */
public class AppAlertBuilder extends AlertDialog.Builder {
	public AppAlertBuilder(Context context, int theme) {
		// theme picks the dialog style the alert is built with.
		super(context, theme);
	}
}
