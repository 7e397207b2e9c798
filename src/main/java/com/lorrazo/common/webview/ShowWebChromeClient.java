/*
 * Relays browser events from the page's WebView to its ShowWebView owner. Load progress drives the
 * owner's progress bar and its onProgress hook. A received title fills the header unless the
 * intent supplied one. JavaScript alert and confirm calls appear as native dialogs that cannot be
 * dismissed, and their buttons resolve the pending JsResult; prompts keep the default behaviour.
 */
package com.lorrazo.common.webview;

import android.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.common.R;

class ShowWebChromeClient extends WebChromeClient {
	private ShowWebView owner;
	ShowWebChromeClient(ShowWebView view) {
		super();
		owner = view;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		owner.progressBar.setProgress(newProgress);
        owner.onProgress(newProgress);
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		// owner.title is non-null whenever the intent gave a title, "(hidden)" included, so the
		// page title only replaces the loading placeholder.
		if (owner.title == null) {
			TextView titleView = (TextView) owner.findViewById(R.id.middle_title);
			titleView.setText(title);
		}
        owner.onTitleReceived(title);
		super.onReceivedTitle(view, title);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		AlertDialog.Builder alertBuilder = UserApp.createAlertBuilder(owner);
		alertBuilder.setTitle(UserApp.getResString("ba_msg_tip"));
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(android.R.string.ok,new JsAlertOkListener(this, result));
		// Not cancelable, so the only way out is OK, which resolves the result the script is
		// waiting on.
		alertBuilder.setCancelable(false);
		AlertDialog alertDlg = alertBuilder.create();
		UserApp.showDialog(alertDlg);
		// Returning true tells WebView the dialog is handled here, suppressing its own default
		// dialog.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {

		AlertDialog.Builder alertBuilder = UserApp.createAlertBuilder(owner);
		alertBuilder.setTitle(UserApp.getResString("ba_msg_tip"));
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(android.R.string.ok,
				new JsConfirmOkListener(this, result));
		// Cancel resolves the same result through cancel(); either button ends the script's wait.
		alertBuilder.setNeutralButton(android.R.string.cancel,
				new JsConfirmCancelListener(this, result));
		alertBuilder.setCancelable(false);
		AlertDialog alertDlg = alertBuilder.create();
		UserApp.showDialog(alertDlg);
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}
}
