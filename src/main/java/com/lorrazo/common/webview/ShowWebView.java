package com.lorrazo.common.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.common.R;
import com.lorrazo.common.helpers.TitleBarHelper;

public class ShowWebView extends Activity {
    /**
     * Package-visible so the chrome and view clients can update it while pages load.
     */
    ProgressBar progressBar;
    /**
     * Upper bound for the progress bar, matching WebView's 0 to 100 progress scale; the view
     * client fills the bar to it when a page finishes.
     */
    static int maxProgress = 100;
    protected WebView webView;
    /**
     * Stays null unless the intent gave a non-empty title; the chrome client writes received page
     * titles into the header only while it is null.
     */
    protected String title = null;
    /**
     * Set by loadUrl; the view client opens showInNewWindow links in a new activity only once this
     * is non-null.
     */
    protected String currentUrl = null;
    protected View leftLayout;
    /**
     * Set on BACK key-down and cleared on key-up, so a back action fires only for a press whose
     * key-down reached this activity.
     */
    protected boolean keyPending = false;
    /**
     * Time of the previous goBackOrFinish call in milliseconds, used to detect a quick second back
     * press.
     */
    protected long lastBackTime=0;
    private Runnable goBackRunnable=new GoBackRunnable(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initLayout();
        this.setupViews(this.getIntent().getExtras());
    }

    protected void initLayout() {
        this.setContentView(R.layout.act_comm_show_web_view);
    }

    @SuppressWarnings("deprecation")
	protected void setupViews(Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        String x = extras.getString("title");
        // "(hidden)" hides the whole header yet is kept as the title, so received page titles are
        // never written into it; the header text is then set to null.
        if ("(hidden)".equals(x)) {
            title = x;
            findViewById(R.id.headerLayout).setVisibility(View.GONE);
            x = null;
        } else if (x == null || x.length()<=0) {
            // A missing or empty title shows the loading text until the chrome client receives the
            // page's own title.
            x = UserApp.getResString("ba_msg_loading");
        } else title = x;
        TextView titleView = (TextView) findViewById(R.id.middle_title);
        titleView.setText(x);

        leftLayout = findViewById(R.id.left_layout);
        if (leftLayout != null) {
        	leftLayout.setOnClickListener(new BackClickListener(this));
        }
        String rightcap = extras.getString("btn_cap");
        String rightUrl = extras.getString("btn_url");
        View rightLayout = findViewById(R.id.right_layout);
        if (rightLayout != null) {
            // The right button shows only when btn_url is non-empty; btn_cap, if given, becomes
            // its label, and a click goes to btn_url through UserApp.
            if ( rightUrl != null && rightUrl.length() != 0) {
                rightLayout.setVisibility(View.VISIBLE);
                if (rightcap != null && rightcap.length()>0) {
                    x = "res://id/" + "right_text";
                    int rightTextId = AppUrlManager.getAndroidResourceIdOfURL(x);
                    TextView rightText = (TextView) findViewById(rightTextId);
                    if (rightText != null) rightText.setText(rightcap);
                }
                rightLayout.setOnClickListener(new UrlClickListener(this, rightUrl));
            } else rightLayout.setVisibility(View.GONE);
        }
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setMax(maxProgress);
        // Starts at 5 of 100, the same value the view client sets at each page start.
        progressBar.setProgress(5);
        String url = extras.getString("url");
        String zoom = extras.getString("zoom");
        enableDownload = extras.getString("enableDownload");
        // Without the extra, the app parameter APP_CONFIG.WEBVIEW.enableDownload is used; only the
        // value "0" turns downloads off.
        if (enableDownload==null) enableDownload = UserApp.getInstance().getAppParam("APP_CONFIG.WEBVIEW.enableDownload", null);
        if (url == null) {
            // Without a url the activity is finishing, but setup still runs to the end, so url
            // becomes "" to keep the startsWith check below from failing on null.
            finish();
            url = "";
        }

        webView = (WebView) this.findViewById(R.id.web_view);

        // Relative paths are resolved against the application's base URL
        if (url.startsWith("/")) url = UserApp.getBaseUrl() + url;

        // When debugging is allowed, NetUtil's log is flushed and the resolved URL is written both
        // there and to logcat.
        if (UserApp.isDebugAllowed()) {NetUtil.flushLog(); NetUtil.appendLog("webview_url: " + url); Log.d("webview_url", url);}
        loadUrl(url);
        // The listener consumes long presses and long-clicking is also switched off, so
        // press-and-hold on the page is ignored.
        webView.setOnLongClickListener(new LongClickListener(this));
        webView.setLongClickable(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // 放大缩小
        if (!"0".equals(zoom)) {
            // Zoom and its built-in controls are on unless the zoom extra is exactly "0"; a
            // missing extra enables them.
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
        } else {
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
        }
        // 允许访问文件
        settings.setAllowFileAccess(true);
        webView.setOnKeyListener(new WebKeyListener(this));
        ShowWebViewClient client = new ShowWebViewClient(this);
        webView.setWebViewClient(client);
        // Downloads go to WebDownloadListener unless enableDownload is "0".
        if (enableDownload == null || !"0".equals(enableDownload)) webView.setDownloadListener(new WebDownloadListener());
        ShowWebChromeClient chromeClient = new ShowWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * Loads url, records it as currentUrl and gives the web view focus so that key events reach
     * its key listener.
     */
    protected void loadUrl(String url) {
    	webView.loadUrl(url);
    currentUrl = url;
        webView.setFocusable(true);
        webView.requestFocus();
    }
    private String enableDownload;

    /**
     * Hands every download URL to the system as an ACTION_VIEW intent, ignoring the user agent,
     * content disposition, MIME type and length arguments.
     */
    private class WebDownloadListener implements DownloadListener {
        private ShowWebView owner = ShowWebView.this;
        @Override
        public void onDownloadStart(String url, String arg1, String arg2, String arg3,long arg4) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            owner.startActivity(intent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // BACK is consumed in both directions: key-down only arms keyPending and key-up calls
        // goBackOrFinish, so the default activity back handling never runs; other keys go to the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                keyPending = true;
                return true;
            }else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyPending) {
                    keyPending = false;
                    goBackOrFinish();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    // A second back press within 500 ms closes the page; otherwise go back in the web history after a short delay.
    protected void goBackOrFinish() {
        // Without a left_layout view this method does nothing, because the delayed back step is
        // posted on that view.
        if (leftLayout != null) {
        	// Removing any pending step first lets a second press cancel the earlier go-back
        	// before deciding again.
        	leftLayout.removeCallbacks(goBackRunnable);
        	long nt= System.currentTimeMillis();
        	// Example: presses at 1000 and 1300 ms differ by 300, under 500, so the second press
        	// finishes the activity, and the go-back queued by the first was just removed.
        	if (nt-lastBackTime<500) finish();
        	else if (!webView.canGoBack()) finish();
        	else {
        		// The back step runs 150 ms later through GoBackRunnable, leaving time for a
        		// second press to cancel it and close the page.
        		leftLayout.postDelayed(goBackRunnable, 150);
        	}
        	// Updated on every call, so the 500 ms window is measured from the latest press.
        	lastBackTime = nt;
        }
    }
    /**
     * These hooks do nothing here; the view and chrome clients call them on each event, and an
     * interceptUrl returning true stops the view client's own routing.
     */
    protected void onTitleReceived(String title) { }
    protected void onProgress(int prog) { }
    protected void onLoadResource(String resUrl) { }
    protected void onPageFinished(String url) {	}
    protected void onPageStarted(String url) {	}
    protected boolean interceptUrl(String url) { return false; }

    @Override
    public void onResume() {
        super.onResume();
        TitleBarHelper.resumeActivity(this);
    }
    @Override
    protected void onPause() {
    	TitleBarHelper.pauseActivity(this);
        super.onPause();
    }
     @Override
    public void onStop() {
        super.onStop();
    }
    public static class ShowWebUrlParser implements AppUrlParserIntf {
        public ShowWebUrlParser() {
        }
        @Override
        public String getParserName() {
        	return "ShowWebUrlParser";
        }
        @Override
        public boolean gotoUrl(Context context, String url) {
            if (this.isMyUrl(url)) {
                Intent intent = new Intent(context, ShowWebView.class);
                AppUrlManager.putUrlParamToIntent(url, intent);
                context.startActivity(intent);
                return true;
            }
            return false;
        }
        @Override
        public boolean isMyUrl(String url) {
        	// Prefix matching here is case-sensitive, unlike the lowercased scheme checks in the
        	// view client.
        	return url.startsWith(getUrlProtocol()) || url.startsWith("act://showweb/");
        }
        @Override
        public String getUrlProtocol() {
            return "app://showweb/";
        }
		@Override
		public String getDescribe() {
			return "浏览器展示URL，可传url用于打开一个嵌入式浏览器页面";
		}
		@Override
		public String getSampleUrl() {
			return "app://showweb/?title=机场大巴&url=http://wap.portal.example/smtf/phone/IG/airbus/index.vm";
		}
    }


}
