package com.lorrazo.sq_common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {
	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void hideSoftInput(View view) {
		hideKeyboard(view);
	}

	public static void hideKeyboard(Activity activity) {
		View v = activity.getCurrentFocus();
		hideKeyboard(v != null ? v : activity.getWindow().getDecorView());
	}
}
