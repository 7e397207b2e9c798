/*
 * On BACK key-down, steps the web view back and consumes the event when history exists; otherwise
 * returns false so the event continues to other handlers.
 */
package com.lorrazo.common.webview;

import android.view.KeyEvent;
import android.view.View;

class WebKeyListener implements View.OnKeyListener {
	private ShowWebView owner;
	WebKeyListener(ShowWebView view) {
		super();
		owner = view;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {  
            if (keyCode == KeyEvent.KEYCODE_BACK && owner.webView.canGoBack()) { 
                owner.webView.goBack();
                return true;
            }  
        }  
		return false;
	}

}
