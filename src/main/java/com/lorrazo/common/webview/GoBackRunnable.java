/*
 * When run, steps the owning page's web view back one history entry.
 */
package com.lorrazo.common.webview;

class GoBackRunnable implements Runnable {
	private ShowWebView webView;
	GoBackRunnable(ShowWebView wv) {
		super();
		webView = wv;
	}
	@Override
	public void run() {
		webView.webView.goBack();
	}

}
