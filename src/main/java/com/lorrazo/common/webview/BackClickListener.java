/*
 * Sends a click on the title bar's back area to the page's goBackOrFinish logic.
 */
package com.lorrazo.common.webview;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	private ShowWebView owner;
	BackClickListener(ShowWebView view) {
		super();
		owner = view;
	}
	@Override
	public void onClick(View v) {
		owner.goBackOrFinish();
	}

}
