/*
 * On each tap of the clicked view, navigates through UserApp to the fixed URL given at
 * construction, with the page as context.
 */
package com.lorrazo.common.webview;

import android.view.View;

import com.lorrazo.ba.app.UserApp;

class UrlClickListener implements View.OnClickListener {
	private ShowWebView owner;
	private final String url;
	UrlClickListener(ShowWebView view, String url) {
		super();
		this.owner = view;
		this.url = url;
	}
	@Override
	public void onClick(View v) {
		UserApp.gotoUrl(owner, v, url);
	}

}
