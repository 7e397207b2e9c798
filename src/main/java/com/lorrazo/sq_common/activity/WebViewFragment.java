/*
 * Hosts a WebView in a fragment and links the loaded page to the app. Links using app schemes are
 * passed to UserApp, and other links get query parameters added and are resolved against the
 * server before loading here. Page scripts call in through the JsBridge registered as "UseNative".
 * Answers go back by loading "javascript:" URLs that call native_login_callback,
 * native_share_callback or pause_video, each wrapped in try/catch so a page lacking the function
 * ignores it. Login is a round trip: loginReceiver is registered, the login screen is opened,
 * LOGIN_SUCCESS pushes tokens and cookies to the page, and onResume unregisters the receiver.
 */
package com.lorrazo.sq_common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.fragment.CtFragment;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.share.LifeCircleShareItem;
import com.lorrazo.sq_common.util.CookieHelper;
import com.lorrazo.sq_common.util.OrgPrefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host activities must call setListener to get page events and handleBackPress for back
 * navigation. The fields below are shared by the receivers, JsBridge, FullscreenChromeClient and
 * the lifecycle methods, so each is read and written from several places.
 */
public class WebViewFragment extends CtFragment {
    public WebView webView;
    /**
     * Used for request code 1 in onActivityResult, which delivers one Uri or null and then clears
     * it so it fires once.
     */
    public ValueCallback<Uri> filePathCallback;
    /**
     * Used for request code 2 in onActivityResult, which always delivers an array (never null) and
     * then clears it.
     */
    public ValueCallback<Uri[]> filePathCallbacks;
    private ProgressBar progressBar;
    /**
     * Set to true whenever loginReceiver is registered, so onResume unregisters it exactly once
     * and resets the flag.
     */
    private boolean loginReceiverRegistered = false;
    /**
     * Starts false and changes only through JsBridge.checkSharePossibility(boolean); shareReceiver
     * reports share results to the page only while it is true.
     */
    private boolean sharePossible = false;
    /**
     * Fallback text used by shareContent when the page passes no "desc" or an empty one.
     */
    private String shareDescription;

    private FrameLayout videoContainer;
    /**
     * Non-null exactly while a fullscreen view is shown; hasCustomView and both
     * FullscreenChromeClient methods depend on this.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FullscreenChromeClient chromeClient;
    /**
     * May be null; every caller checks before use.
     */
    private WebViewListener listener;

    public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = null;

    /**
     * Registered only after a login request, from needUserLogin or the login dialog's positive
     * button. On LOGIN_SUCCESS it hands the token and open id to the page only if the current host
     * passes CookieHelper.isTrustedHost, but it syncs login cookies for the current URL in either
     * case.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LOGIN_SUCCESS".equals(intent.getAction())) {
                if (webView != null) {
                    if (isTrustedPage()) {
                        JSONObject obj = new JSONObject();
                        try {
                            // Concatenating with "" turns a missing map entry into the text "null"
                            // instead of dropping the key.
                            obj.put("access_token", "" + UserApp.getInstance().getUserInfoMap().get("WISQTOKEN"));
                            obj.put("open_id", "" + UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // obj.toString() is a JSON object literal, which is also a valid
                        // JavaScript expression, so it is passed straight in as the argument.
                        webView.loadUrl("javascript:try{native_login_callback(" + obj.toString() + ");}catch(ex){}");
                    }
                    CookieHelper.syncLoginCookies(UserApp.getInstance(),webView.getUrl());
                }
            }
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy, so it covers the fragment's whole
     * life. The page call is posted to the UI thread because WebView methods must run there.
     */
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if ("SHARE_SUCCESS".equals(intent.getAction())) {
                if (webView != null && sharePossible && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The app's platform codes are numbers and go to the page as such; any other text goes as a quoted string.
                            String platform = intent.getStringExtra("platform");
                            // Example: platform "3" produces native_share_callback(3), while "wx"
                            // produces native_share_callback("wx").
                            webView.loadUrl("javascript:try{native_share_callback(" + (platform != null && platform.matches("\\d+") ? platform : JSONObject.quote(platform)) + ");}catch(ex){}");
                        }
                    });
                }
            }
        }
    };

    public void setShareDescription(String shareDescription) {
        this.shareDescription = shareDescription;
    }

    /**
     * Returns false when there is no WebView or no page has loaded yet; otherwise the decision
     * rests on CookieHelper.isTrustedHost.
     */
    private boolean isTrustedPage() {
        String pageUrl = webView == null ? null : webView.getUrl();
        return pageUrl != null && CookieHelper.isTrustedHost(pageUrl);
    }

    /**
     * Swaps the page for the video's fullscreen view inside videoContainer. Orientation and
     * WebView visibility change before the duplicate check, so a second request made while one
     * view is showing is declined through its own callback and leaves the screen unchanged.
     */
    public class FullscreenChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            webView.setVisibility(View.INVISIBLE);

            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            videoContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            videoContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            // Returns early when nothing is shown, so calling it twice, for example from
            // hideCustomView after the WebView already hid the view, does nothing.
            if (customView == null)
                return;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            customView.setVisibility(View.GONE);
            videoContainer.removeView(customView);
            customView = null;
            videoContainer.setVisibility(View.GONE);
            // Tells the WebView its fullscreen view is gone, only after the view has been detached
            // and the field cleared.
            customViewCallback.onCustomViewHidden();
            webView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Page scripts call these as UseNative.<method>. WebView runs them on a background thread
     * rather than the UI thread, which is why most of them post their work with runOnUiThread.
     */
    public class JsBridge {

        /**
         * Does nothing; it exists so pages can call it without a script error.
         */
        @JavascriptInterface
        public void onVideoStateChange(boolean playing) {
        }

        @JavascriptInterface
        public void checkSharePossibility() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSharePossibleChanged(true);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void checkSharePossibility(final boolean possibility) {
            // Written on the bridge thread before the listener is told on the UI thread.
            sharePossible = possibility;
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSharePossibleChanged(possibility);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void passShareParams(final String paramsString) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> params = DataUtil.toMap(paramsString);
                        shareContent(params);
                    }
                });
            }
        }

        @JavascriptInterface
        public void needUserLogin() {
            // The flag is set before registering so that onResume, which runs when the user comes
            // back from the login screen, unregisters the receiver.
            loginReceiverRegistered = true;
            try {
                getActivity().registerReceiver(loginReceiver, new IntentFilter("LOGIN_SUCCESS"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (getActivity() != null)
                UserApp.gotoUrlCtx(getActivity(), "app://login/?needBroadcast=1");
        }

        @JavascriptInterface
        public void needUserToken() {
            if (!UserApp.getInstance().isLoggedIn() || UserApp.getInstance().getUserInfoMap().get("WISQTOKEN") == null || UserApp.getInstance().getUserInfoMap().get("WISQTOKEN").toString().length() <= 0) {
                showLoginDialog();
            } else {
                if (getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isTrustedPage()) {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("access_token", "" + UserApp.getInstance().getUserInfoMap().get("WISQTOKEN"));
                                    obj.put("open_id", "" + UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
                                    obj.put("open_id", "" + UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                webView.loadUrl("javascript:try{native_login_callback(" + obj.toString() + ");}catch(ex){}");
                            }
                            CookieHelper.syncLoginCookies(UserApp.getInstance(),webView.getUrl());
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void shareApp() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareApp2();
                    }
                });
            }
        }
    }

    /**
     * Builds the share sheet from page parameters. The appid, access_token and open_id parameters,
     * which initWebView and navigateTo may add to page URLs, are removed from the link that gets
     * shared. Organisation ids and the org name come from OrgPrefs and are sent together with the
     * page's image, title and description.
     */
    private void shareContent(Map<String, Object> params) {
        if (getActivity() != null) {
            com.lorrazo.share.model.ShareContent shareContent = new com.lorrazo.share.model.ShareContent();
            String url = DataUtil.toStr(params.get("url"));
            String image = DataUtil.toStr(params.get("img"));
            String description = DataUtil.toStr(params.get("desc"));
            String title = DataUtil.toStr(params.get("title"));
            String clickUrl = NetUtil.removeUrlParam(NetUtil.removeUrlParam(url,"appid"),"access_token");
            clickUrl = NetUtil.removeUrlParam(clickUrl,"open_id");
            // A null or empty page description falls back to shareDescription; if that was never
            // set, it stays null.
            if (description == null || description.length() == 0) {
                description = shareDescription;
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("qid", OrgPrefs.getCurSqPId());
            paramsMap.put("sqid", OrgPrefs.getCurSqId());
            paramsMap.put("groupId", OrgPrefs.getCurGroupId());
            paramsMap.put("clicklink", clickUrl);
            paramsMap.put("imgurl", image);
            paramsMap.put("title", title);
            paramsMap.put("content", description);
            paramsMap.put("sqtitle", OrgPrefs.getXqOrgName(getActivity()));
            shareContent.setParams(paramsMap);
            shareContent.setExtra(image);
            shareContent.setUrl(clickUrl);
            shareContent.setTitle(title);
            shareContent.setExtra(LifeCircleShareItem.getInstance());
            ShareHelper.share(getActivity(), "share", "分享", description, shareContent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exceptions are printed, not rethrown, so a failed registration leaves shareReceiver
        // inactive without stopping the fragment.
        try {
            getActivity().registerReceiver(shareReceiver, new IntentFilter("SHARE_SUCCESS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_sq_webview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initWebView needs getView(), so it can only run once the view has been created.
        initWebView();
    }

    /**
     * getView() is non-null only after onCreateView; calling this earlier throws.
     */
    private void findViews() {
        webView = (WebView) getView().findViewById(R.id.webview);
        videoContainer = (FrameLayout) getView().findViewById(R.id.video_fullView);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressbar);
    }

    /**
     * Sets the client, settings and JS bridge before the first load, so the first page already has
     * the bridge and user agent. The starting URL comes from the fragment's arguments.
     */
    protected void initWebView() {
        findViews();
        WebSettings settings = webView.getSettings();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith("app://") || url.startsWith("cmd://") || url.startsWith("act://")) {
                    if (getActivity() != null)
                        UserApp.gotoUrlNoView(getActivity(), url);
                } else if (url.toLowerCase().startsWith("aishequ://wisq/") || url.toLowerCase().startsWith("sqguanjia://wisq/")) {
                    // A wisq link is only a wrapper: its target comes from _APP_CLICK_URL, or else
                    // app_click_url, and is opened only if it uses an app scheme; any other target
                    // is dropped.
                    String voUrl = NetUtil.getUrlParam(url, "_APP_CLICK_URL");
                    if (voUrl == null)
                        voUrl = NetUtil.getUrlParam(url, "app_click_url");
                    if (voUrl != null && (voUrl.startsWith("app://") || voUrl.startsWith("cmd://") || voUrl.startsWith("act://"))) {
                        if (getActivity() != null)
                            UserApp.gotoUrlNoView(getActivity(), voUrl);
                    }
                } else if (url.toLowerCase().startsWith("tel:")) {
                    if (getActivity() != null)
                        UserApp.gotoUrlNoView(getActivity(), "cmd://dialing/?to=" + url.substring(4));
                } else if (url.toLowerCase().startsWith("mailto:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    if (getActivity() != null)
                        startActivity(intent);
                } else {
                    // URLs whose host passes the check get appid=isqaz; every URL is then resolved
                    // and loaded in this same WebView, and the listener is notified.
                    if (CookieHelper.isTrustedHost(url)) {
                        url = NetUtil.setUrlParam(url, "appid", "isqaz");
                    }
                    url = resolveUrl(url);
                    UserApp.logDebug("sqweb nav to: " + url);
                    webView.loadUrl(url);
                    if (listener != null) {
                        listener.onUrlNavigated(webView, url);
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onPageLoaded(view, url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling means a page with a certificate error does not load.
                handler.cancel();
            }
        });
        chromeClient = new FullscreenChromeClient();
        webView.setWebChromeClient(chromeClient);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The mixed-content setting exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Lets media start without a user tap, so pages can autoplay.
        if (Build.VERSION.SDK_INT >= 17) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        String userAgent = settings.getUserAgentString();
        // The suffix is added to the default agent string, so the server and page scripts can see
        // it while keeping the standard identification.
        userAgent += " misqazbrowser";
        settings.setUserAgentString(userAgent);
        webView.addJavascriptInterface(new JsBridge(), "UseNative");
        Bundle b = getArguments();
        if (b != null) {
            // "url" is preferred, and "webUrl" is used when it is missing or empty.
            String url = b.getString("url");
            if (url == null || url.length() == 0)
                url = b.getString("webUrl");
            if (url != null && url.length() > 0) {
                if (CookieHelper.isTrustedHost(url)) {
                    url = NetUtil.setUrlParam(url, "appid", "isqaz");
                }
                // Only when a logged-in user opens a fresh WebView (no history) with a URL that
                // contains needSqUserLogin=1 and whose host passes the check are the token and
                // open id put into the query.
                if(CookieHelper.isTrustedHost(url) && !webView.canGoBack() && url.contains("needSqUserLogin=1")&&UserApp.getInstance().isLoggedIn()){
                    url=NetUtil.setUrlParam(url, "appid", "isqaz");
                    url=NetUtil.setUrlParam(url, "access_token", ""+UserApp.getInstance().getUserInfoMap().get("WISQTOKEN"));
                    url=NetUtil.setUrlParam(url, "open_id", ""+UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
                }
                url = resolveUrl(url);
                UserApp.logDebug("sqweb nav to: " + url);
                webView.loadUrl(url);
            } else {
                // Without a URL nothing is loaded and the WebView stays blank.
                UserApp.logDebug("sqweb nav to: null");
            }
        }
    }

    /**
     * Null or empty input is returned unchanged. Otherwise the URL goes through
     * CtActEnvHelper.checkSpecValueEx and is then made absolute. For example, "/a/b" becomes
     * getServerRoot() + "/a/b", "page.html" becomes getServerBaseUrl() + "page.html", and anything
     * containing "://" stays as it is.
     */
    public String resolveUrl(String url){
        if (url == null || url.length() == 0) {
            return url;
        }
        // Falls back to the application context while the fragment is not attached to an activity.
        ContextWrapper context = getActivity();
        if (context == null) {
            context = UserApp.getInstance();
        }
        url = CtActEnvHelper.checkSpecValueEx(context, url, null, null, true);
        if (url.startsWith("/")) {
            url = UserApp.getServerRoot() + url;
        } else if(!url.contains("://")){
            url = UserApp.getServerBaseUrl() + url;
        }
        return url;
    }

    /**
     * Public entry point for callers outside the page. It routes app schemes and wisq links
     * (reading only _APP_CLICK_URL) and loads anything else itself; unlike
     * shouldOverrideUrlLoading it has no tel or mailto handling and does not notify the listener.
     */
    public void navigateTo(String url) {
        if (url == null) {
            UserApp.logDebug("sqweb nav to: null");
            return;
        }
        if (url.startsWith("app://") || url.startsWith("cmd://") || url.startsWith("act://")) {
            if (getActivity() != null)
                UserApp.gotoUrlNoView(getActivity(), url);
        } else if (url.toLowerCase().startsWith("aishequ://wisq/") || url.toLowerCase().startsWith("sqguanjia://wisq/")) {
            String voUrl = NetUtil.getUrlParam(url, "_APP_CLICK_URL");
            if (voUrl != null && (voUrl.startsWith("app://") || voUrl.startsWith("cmd://") || voUrl.startsWith("act://"))) {
                if (getActivity() != null)
                    UserApp.gotoUrlNoView(getActivity(), voUrl);
            }
        } else {
            if (CookieHelper.isTrustedHost(url)) {
                url = NetUtil.setUrlParam(url, "appid", "isqaz");
                // canGoBack() being false means this is the WebView's first page, the only case in
                // which credentials are added to the query.
                if(!webView.canGoBack() && url.contains("needSqUserLogin=1")&&UserApp.getInstance().isLoggedIn()){
                    url=NetUtil.setUrlParam(url, "access_token", ""+UserApp.getInstance().getUserInfoMap().get("WISQTOKEN"));
                    url=NetUtil.setUrlParam(url, "open_id", ""+UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
                }
            }
            url = resolveUrl(url);
            UserApp.logDebug("sqweb nav to: " + url);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The steps run in order inside one try, so an exception from any of them skips the
            // rest. pause_video must be sent before destroy, because a destroyed WebView cannot
            // run scripts.
            getActivity().unregisterReceiver(shareReceiver);
            webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each registration of loginReceiver is undone here once, when the user comes back from
        // the login screen or dialog.
        if (loginReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(loginReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loginReceiverRegistered = false;
        }
        webView.onResume();
        // resumeTimers affects the timers of every WebView in the process, not only this one.
        webView.resumeTimers();
        // Portrait is forced unless the activity is in landscape, which FullscreenChromeClient
        // sets during fullscreen video.
        if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Returns true when the back press was used: it first leaves fullscreen video, then goes back
     * in page history. It returns false when there is no WebView or no history, so the activity
     * handles the press.
     */
    public boolean handleBackPress() {
        if (webView != null) {
            if (hasCustomView()) {
                hideCustomView();
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pages that define no pause_video are unaffected, because of the try/catch.
        webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
    }

    /**
     * Kept so a second request does not stack another dialog while one is showing.
     */
    AlertDialog loginDialog;

    /**
     * Does nothing while a dialog is already showing or the fragment is detached. The positive
     * button registers loginReceiver and opens login exactly as needUserLogin does; the negative
     * button only closes the dialog.
     */
    private void showLoginDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            return;
        }
        if (getActivity() != null) {
            loginDialog = UserApp.createAlertBuilder((Context) getActivity())
                    .setTitle("尚未登录")
                    .setMessage("此功能需要登录后才能使用，请先执行登录操作")
                    .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            loginReceiverRegistered = true;
                            try {
                                getActivity().registerReceiver(loginReceiver, new IntentFilter("LOGIN_SUCCESS"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            UserApp.gotoUrlCtx(getActivity(), "app://login/?needBroadcast=1");
                        }
                    })
                    .setNegativeButton("取消", null).create();
            UserApp.showDialog(loginDialog);
        }
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    /**
     * onUrlNavigated fires only from shouldOverrideUrlLoading's load branch,
     * onSharePossibleChanged from JsBridge on the UI thread, and onPageLoaded from onPageFinished.
     */
    public interface WebViewListener {
        void onUrlNavigated(WebView webView, String url);

        void onSharePossibleChanged(boolean sharePossible);

        void onPageLoaded(WebView webView, String url);
    }

    public boolean hasCustomView() {
        return customView != null;
    }

    /**
     * Forces portrait even when no fullscreen view is shown; handleBackPress checks hasCustomView
     * before calling it.
     */
    public void hideCustomView() {
        chromeClient.onHideCustomView();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * Shares a fixed app invite rather than the current page: the logo bitmap as extra, a fixed
     * link, a title built from the app name, and invite text that includes a code derived from the
     * user id.
     */
    public void shareApp2() {
        com.lorrazo.share.model.ShareContent shareContent = new com.lorrazo.share.model.ShareContent();
        shareContent.setExtra(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.logo_square_corner));
        String url = "http://app.community.example:82/ba_life/ct/utf8cv.nx?cvId=710945&itemId=1";
        shareContent.setUrl(url);
        shareContent.setTitle("分享" + UserApp.getAppName() + "APP");
        String inviteText = "Hi，一起加入" + UserApp.getAppName() + "大家庭，邀请码：" + (UserApp.getInstance().getUserId() + 13241);
        ShareHelper.share(getActivity(), "share", "分享", inviteText, shareContent);
    }

    /**
     * Only request codes 1 and 2 are handled; any other result is ignored. Each callback is
     * cleared after it fires, so the page gets one answer per picker launch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (null != filePathCallback) {
                Uri result = null;
                // A cancelled picker or missing intent gives null here; for request code 2 that
                // becomes an empty array instead of null.
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
        } else if (requestCode == 2) {
            if (null != filePathCallbacks) {
                Uri data = null;
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    data = intent.getData();
                }
                Uri result[];
                if (data != null) {
                    result = new Uri[]{data};
                } else {
                    result = new Uri[0];
                }
                filePathCallbacks.onReceiveValue(result);
                filePathCallbacks = null;
            }
        }
    }

}
