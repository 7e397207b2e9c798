/*
 * Cancels a page's JavaScript confirm when the dialog's cancel button is clicked, so the script's
 * confirm() call returns false.
 */
package com.lorrazo.common.webview;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmCancelListener implements DialogInterface.OnClickListener {
	
	private final JsResult result; 
	JsConfirmCancelListener(ShowWebChromeClient wc, JsResult result) {
		super();
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		result.cancel();
	}

}
