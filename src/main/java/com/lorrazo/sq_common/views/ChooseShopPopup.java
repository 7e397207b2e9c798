package com.lorrazo.sq_common.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * Drop-down menu from a layout whose views carry their commands in their tags; a chosen command
 * closes the menu and goes to the given handler.
 */
public class ChooseShopPopup extends PopupWindow {
	public ChooseShopPopup(Activity activity, final CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent, int layoutRes) {
		super(activity.getLayoutInflater().inflate(layoutRes, null), ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is needed for outside touches to dismiss the popup on older
		// Android versions.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		CtActEnvHelper.createCtTagUIEx(activity, getContentView(), null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity act, View view, String url) {
				// The menu closes before the command is handed on; with no handler the command
				// counts as unhandled.
				dismiss();
				return urlExecEvent != null && urlExecEvent.doExecUrl(act, view, url);
			}
		});
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}
}
