/*
 * Routes each link the page tries to open and tracks page loads for ShowWebView. Navigation
 * checks, in order: the owner's interceptUrl, the app's cmd, act and app schemes, rtsp video, wtai
 * and tel dialing, then showInNewWindow=1. Any other URL returns false and loads in the same
 * WebView. Page start and finish drive the progress bar and call the owner's hooks.
 */
package com.lorrazo.common.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.common.video.PlayVideoActivity;

class ShowWebViewClient extends WebViewClient {
	private ShowWebView owner;
	ShowWebViewClient(ShowWebView view) {
		super();
		this.owner = view;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A true result from the owner's interceptUrl skips all routing below.
		if (owner.interceptUrl(url)) return true;
        if (url.toLowerCase().startsWith("cmd://") || url.toLowerCase().startsWith("act://") || url.toLowerCase().startsWith("app://")) {
            UserApp.gotoUrl(owner, view, url);
            return true;
        } else
        if (url.toLowerCase().startsWith("rtsp://")) {
        	Intent intent = new Intent();
        	Bundle bundle = new Bundle();
        	bundle.putString("vedioUrl", url);
        	intent.setClass(owner, PlayVideoActivity.class);
        	intent.putExtras(bundle);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	owner.startActivity(intent);
            return true;
        } else
        if (url.toLowerCase().startsWith("wtai:")) {
        	String pn;
        	if (url.toLowerCase().startsWith("wtai://wp/mc;")) pn = url.substring(13);
        	else pn = url.substring(5);
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + pn));
			owner.startActivity(i);
            return true;
        } else
        if (url.toLowerCase().startsWith("tel:")) {
        	String pn = url.substring(4);
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + pn));
			owner.startActivity(i);
            return true;
        } else if ("1".equals(NetUtil.getUrlParam(url, "showInNewWindow")) && owner.currentUrl != null) {
        	Intent intent = new Intent();
        	intent.putExtra("url", url);
        	intent.setClass(owner, ShowWebView.class);
        	owner.startActivity(intent);
        	return true;
        } else
        return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Each page start shows the bar again at 5; finishing fills it to maxProgress and hides
		// it.
		owner.progressBar.setVisibility(View.VISIBLE);
		owner.progressBar.setProgress(5);
        owner.onPageStarted(url);
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		owner.progressBar.setProgress(ShowWebView.maxProgress);
		owner.progressBar.setVisibility(View.GONE);
        owner.onPageFinished(url);
		super.onPageFinished(view, url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
        owner.onLoadResource(url);
		super.onLoadResource(view, url);
	}
}
