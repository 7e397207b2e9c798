/*
 * Confirms a page's JavaScript alert when the dialog's OK button is clicked, so the waiting script
 * continues.
 */
package com.lorrazo.common.webview;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertOkListener implements DialogInterface.OnClickListener {
	private final JsResult result; 
	JsAlertOkListener(ShowWebChromeClient wc, JsResult result) {
		super();
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {	
		result.confirm();
	}   

}
