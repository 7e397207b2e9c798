/*
 * Consumes every long click on the web view by returning true, so its default long-press handling
 * does not run.
 */
package com.lorrazo.common.webview;

import android.view.View;

class LongClickListener implements View.OnLongClickListener {

	LongClickListener(ShowWebView view) {
		super();
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}

}
