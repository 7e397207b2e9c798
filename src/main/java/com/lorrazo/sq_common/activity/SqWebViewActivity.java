/*
 * Hosts a WebViewFragment under a native title bar and acts as its WebViewListener, updating the
 * title, share and close buttons as pages load and navigate. Command URLs from both the activity's
 * tag UI and the fragment go to handleUrlCommand, which maps return, close, refresh and share to
 * back navigation, finishing, reloading or JavaScript calls on the fragment's WebView.
 */
package com.lorrazo.sq_common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.R;

public class SqWebViewActivity extends CtFragmentActivity implements WebViewFragment.WebViewListener{
	private WebViewFragment webFragment;
	private TextView titleView;
	private ImageView shareButton;
	private ImageView closeButton;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_webview);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);

		initViews();
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View sender, String cmdUrl) {
			return handleUrlCommand(sender, cmdUrl);
		}
	};

	protected void initViews() {
		titleView = (TextView) findViewById(R.id.middle_title);
		shareButton = (ImageView) findViewById(R.id.iv_share);
		closeButton = (ImageView) findViewById(R.id.iv_close);
		String title = getIntent().getStringExtra("title");
		if(title!=null)titleView.setText(title);
		// A fragment is created only when none is held or none is registered under the tag; it
		// receives the intent extras as arguments and the same command handler the activity uses.
		if (webFragment == null || getCtFragmentByTag("frg_webview") == null) {
			webFragment = new WebViewFragment();
			webFragment.setArguments(getIntent().getExtras());
			webFragment.setListener(this);
			replaceFragment(R.id.layout_frg, webFragment, "frg_webview");
			webFragment.urlExecEvent = urlExecEvent;
		}
	}

	public boolean handleUrlCommand(View sender, String cmdUrl) {
		// Return and the back key behave alike: the fragment gets the first chance, and the share
		// button is hidden when it handles the press; otherwise the activity finishes.
		if (cmdUrl.startsWith("cmd://return/")) {
			if (webFragment!=null&&webFragment.handleBackPress()) {
				shareButton.setVisibility(View.GONE);
			}else {
				  finish();
			}
		} else if (cmdUrl.startsWith("cmd://close/")) {
			// The script is wrapped in try/catch so that pages without pause_video raise no script
			// error, and it is issued before finishing.
			webFragment.webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
			  finish();
		} else if (cmdUrl.startsWith("cmd://refresh/")) {
			webFragment.webView.reload();
		} else if (cmdUrl.startsWith("cmd://share/")) {
			webFragment.webView.loadUrl("javascript:try{use_native_share();}catch(ex){}");
		}else
			return false;
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed to the app-wide dispatcher in place of the superclass handling.
		UserApp.getInstance().onActivityResultDispatch(this,requestCode,resultCode ,data);
	}
	@Override
	protected void onPause() {
		TitleBarHelper.pauseActivity(this);
		super.onPause();
	}
	@Override
	public void onBackPressed() {
		if(webFragment!=null&&webFragment.handleBackPress()){
			shareButton.setVisibility(View.GONE);
		}else {
			super.onBackPressed();
		}
	}
	@Override
	public void onSharePossibleChanged(boolean enabled) {
		shareButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
	@Override
	public void onUrlNavigated(WebView view,String url) {
		shareButton.setVisibility(View.GONE);
	}

	@Override
	public void onPageLoaded(WebView view, String url) {
		WebView webView= view;
		titleView.setText(webView.getTitle());
		// The close button is shown only while the WebView has back history, and the title follows
		// the loaded page.
		if(webView.canGoBack()){
			closeButton.setVisibility(View.VISIBLE);
		}else {
			closeButton.setVisibility(View.GONE);
		}
	}
}
