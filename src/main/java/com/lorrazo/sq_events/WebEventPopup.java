/*
 * Builds a small popup window whose content is inflated from a layout. Actions inside it report
 * URLs through the caller's OnCtViewUrlExecEvent. All setup runs once, in the constructor.
 */
package com.lorrazo.sq_events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActEnvHelper.OnCtViewUrlExecEvent;

/**
 * 基于Web功能的PopupWindow展示
 */

public class WebEventPopup extends PopupWindow
{
	private Activity activity;
	private OnCtViewUrlExecEvent urlExecEvent;

	public WebEventPopup(Activity activity, OnCtViewUrlExecEvent urlExecEvent){
		super(activity);
		this.activity = activity;
		this.urlExecEvent = urlExecEvent;
		initContentView();
	}

	private void initContentView(){
		@SuppressLint("InflateParams")
		View view = LayoutInflater.from(activity).inflate(R.layout.popup_web_event, null);
		// Hands the inflated view and the caller's callback to CtActEnvHelper, so URL actions in
		// the popup reach the caller.
		CtActEnvHelper.createCtTagUIEx(activity, view, null, urlExecEvent);
		setContentView(view);
		
		setWidth(DataUtil.dipToPx(activity, 150));
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes key input such as the back key while shown.
		setFocusable(true);
		// Gives the window a fully transparent background drawable, so only the layout's own
		// drawing shows.
		setBackgroundDrawable(new ColorDrawable(0x00000000));	
	}
	
}
