/*
 * Provides the app's HTTP layer: it turns relative urls or urls with ${...} values into server
 * urls, sends GET, form POST and multipart requests through HttpURLConnection, and returns the
 * response as text or as an in-memory stream. JSON loading sits on top of this: loadJsonWithCache
 * chooses between a cached copy and a network fetch by cacheMode, and requestJsonWithRetry runs it
 * once more after an automatic re-login. Each connection that doRequest opens is kept in a static
 * registry so other threads can abort it, and while debugging is on the request's url, headers and
 * body go into a shared text log. Session cookies move from Set-Cookie headers into UserApp, go
 * back out as Cookie headers on same-site requests, and reach the WebView cookie store through a
 * delayed CookieSyncTask. The url helpers read, set and parse query parameters, including values
 * wrapped in [[...]] that may contain '&'.
 */
package com.lorrazo.ba.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.login.DataLoaderHolder;
import com.lorrazo.ba.util.ArrayMap;
import com.lorrazo.ba.util.CtRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and shared by every calling thread; the connection registry methods are
 * static synchronized, so they all lock on the NetUtil class.
 */
public class NetUtil {
	/**
	 * Finished request logs, oldest first; flushLog keeps the list to at most 101 entries and
	 * getLogText reads it newest first.
	 */
	public static List<String> logHistory = new ArrayList<String>();
    /**
     * Encoding used by doRequest to turn a form POST body into bytes; response text is decoded
     * with a charset worked out per response instead.
     */
    public static String charset = "UTF-8";
    /**
     * Text of the request now being logged; doRequest calls flushLog at the start of each parsed
     * request, which moves this text into logHistory.
     */
    public static String logBuffer = "";
    public static boolean debugEnabled = true;

    public static boolean isDebugEnabled() {
        // Either flag turns logging on; every appendLog call in doRequest and in the error paths
        // is guarded by this check.
        return debugEnabled || UserApp.debugAllowed;
    }
    /**
     * Each entry is ended with a newline, so several calls build one multi-line block that
     * flushLog later stores as a single history item.
     */
    public static void appendLog(String logInfo) {
        synchronized (logBuffer) {
            logBuffer += logInfo + "\n";
        }
    }

    /**
     * Old entries are dropped before the new one is added, so with 105 entries five are removed,
     * the buffer is appended and 101 remain; an empty buffer adds nothing but is still reset.
     */
    public static void flushLog() {
        synchronized (logBuffer) {
            while (NetUtil.logHistory.size() > 100)
                NetUtil.logHistory.remove(0);
            if (logBuffer.length() > 0)
                logHistory.add(logBuffer);
            logBuffer = "";
        }
    }

    /**
     * Drops both the stored history and the request now being logged.
     */
    public static void clearLog() {
        synchronized (logBuffer) {
            logHistory.clear();
            logBuffer = "";
        }
    }

    /**
     * A running request that can be aborted.
     */
    public static class ConnectionEntry {
        /**
         * The url as doRequest registered it, after resolution and the beforeNetRequest hook;
         * abortConnectionsByUrl compares against this exact string.
         */
        String url;
        Object connection;
        /**
         * The thread that runs the request, interrupted on abort so a wait in that thread is also
         * broken.
         */
        Thread thread;

        /**
         * Only HttpURLConnection entries are acted on; disconnect closes the connection under the
         * request thread, whose doRequest call then fails through its own error handling.
         */
        public void abort() {
            if (connection instanceof HttpURLConnection) {
                Log.d("ba_net", "kill http " + url);
                ((HttpURLConnection) connection).disconnect();
                thread.interrupt();
            }
        }
    }

    /**
     * Filled by doRequest just before connect and emptied by unregisterConnection once the request
     * ends or fails; every method that touches it is static synchronized.
     */
    private static List<ConnectionEntry> activeConnections = new ArrayList<ConnectionEntry>();

    /**
     * Entries are matched by object identity, so registering the same connection twice keeps the
     * first url and thread and adds nothing.
     */
    public static synchronized void registerConnection(String url, Object connection, Thread thread) {
        int idx = -1;
        for (int i = 0; i < activeConnections.size(); i++) {
            if (activeConnections.get(i).connection == connection) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            ConnectionEntry ce = new ConnectionEntry();
            ce.url = url;
            ce.connection = connection;
            ce.thread = thread;
            activeConnections.add(ce);
        }
    }

    /**
     * Removes at most one entry, found by identity; an unknown connection, such as one already
     * cleared by abortAllConnections, is ignored.
     */
    public static synchronized void unregisterConnection(Object connection) {
        int idx = -1;
        for (int i = 0; i < activeConnections.size(); i++) {
            if (activeConnections.get(i).connection == connection) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            activeConnections.remove(idx);
        }

    }

    /**
     * A failure in one abort is swallowed so the rest are still aborted; the list is cleared
     * afterwards, so the aborted requests' later unregister calls find nothing to remove.
     */
    public static synchronized void abortAllConnections() {
        try {
            for (ConnectionEntry ce : activeConnections) {
                try {
                    ce.abort();
                } catch (Throwable t) {
                }
            }
            activeConnections.clear();
        } catch (Throwable t) {
        }
    }

    /**
     * The url must equal the registered url exactly; matching entries are aborted but stay in the
     * list until their own request unregisters them.
     */
    public static synchronized void abortConnectionsByUrl(String urlFilter) {
        try {
            for (int i = 0; i < activeConnections.size(); i++) {
                if (activeConnections.get(i).url.equals(urlFilter)) {
                    try {
                        activeConnections.get(i).abort();
                    } catch (Throwable t) {
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Prints the full stack trace into memory and returns it, decoded with the platform default
     * charset, for the debug log.
     */
    public static String stackTraceToString(Throwable t) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        t.printStackTrace(ps);
        return new String(baos.toByteArray());
    }

    /**
     * Signs the query part of the url through the native library.
     */
    public static String jniSignQuery(String readyUrl) {
        // Resolving first means a relative url is checked and split in its full server form.
        String queryString = NetUtil.resolveUrl(readyUrl, null);
        // The 4000 limit applies to the whole resolved url including scheme and host, before the
        // query part is cut out.
        if (queryString.length() >= 4000)
            throw new CtRuntimeException("BaJni: url is too long");
        BaJni baJni = BaJni.getBaJni();
        // Only the text after the first '?' is signed: "/api/list?a=1&b=2" resolves to the server
        // url and "a=1&b=2" is passed on; a url with no '?' is passed whole.
        int pos = queryString.indexOf('?');
        if (pos >= 0)
            queryString = queryString.substring(pos + 1);
        return baJni.jniCall("1", queryString);
    }

    /**
     * Returns "" when there is no connectivity service, no active network, a type other than
     * mobile or wifi, or any exception.
     */
    public static String getNetworkType(Context context) {
        String netType = "";
        try {
            ConnectivityManager connMgr;
            connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null)
                return netType;
            NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
            if (nwInfo != null) {
                if (nwInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // For mobile data the lowercased extra info of the network is used, or the
                    // fixed fallback name when the network reports none.
                    netType = nwInfo.getExtraInfo() != null ? nwInfo.getExtraInfo().toLowerCase() : "3gwap";
                } else if (nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = "wifi";
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return netType;
    }

    /**
     * Delegates each check to the default HttpsURLConnection verifier looked up at verify time, so
     * it follows whatever default is installed then.
     */
    static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public static String requestString(String url, Map<String, Object> params, UserApp appInst) {
        // With asStream false, doRequest returns the decoded body text, hence the cast.
        return (String) requestData(url, params, appInst, false);
    }

    /**
     * The params map only becomes the form body; it is not passed on, so none of its keys act as
     * headers or as REQUEST./RESPONSE. options, which only requestDataWithBody can supply.
     */
    public static Object requestData(String url, Map<String, Object> params, UserApp appInst, boolean asStream) {
        String postData = "";
        if (params != null)
            try {
                // Encoding errors are logged with their stack trace and rethrown as
                // CtRuntimeException before any connection is opened.
                postData = encodeParams(params);
            } catch (Throwable t) {
                if (NetUtil.isDebugEnabled()) {
                    NetUtil.appendLog("\u8f93\u5165\u53c2\u6570\u51fa\u9519:");
                    NetUtil.appendLog(stackTraceToString(t));
                }
                throw new CtRuntimeException(UserApp.formatResString("ba_netutil_input_param_error", "\u8f93\u5165\u53c2\u6570\u51fa\u9519: %s", t.getMessage()));
            }
        return requestDataWithBody(url, postData, null, appInst, asStream);
    }

    /**
     * Keys and values are URL-encoded and joined in the map's iteration order, for example {"a":"1
     * 2","b":null} becomes "a=1+2&b="; a null map yields null.
     */
    public static String encodeParams(Map<String, Object> params) {
        if (params == null)
            return null;
        // A map holding only this key sends its string value as the raw body, unencoded.
        if (params.size() == 1 && params.containsKey("REQUEST.POST_DATA_STRING")) {
            return (String) params.get("REQUEST.POST_DATA_STRING");
        }
        String postData = "";
        for (String key : params.keySet()) {
            Object val = params.get(key);
            if (postData.length() > 0) postData += "&";
            if (val == null) {
                postData = postData + urlEncode(key) + "=";
            } else {
                postData = postData + urlEncode(key) + "=" + urlEncode(val.toString());
            }
        }
        return postData;
    }

    /**
     * Here params is the control map read by doRequest (upload parts, extra headers, response
     * options), and parseResult is true so the hook and redirect handling run.
     */
    public static Object requestDataWithBody(String url, String postData, Map<String, Object> params, UserApp userInst, boolean asStream) {
        return doRequest(url, postData, params, userInst, asStream, true);
    }

    /**
     * Null key and trust managers make the TLS context use the platform defaults; the factory
     * becomes the process-wide default for HttpsURLConnections created afterwards, and on failure
     * the previous default stays.
     */
    private static void installDefaultSsl() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends one request per loop pass and returns the body as a String or, with asStream, as a
     * ByteArrayInputStream; a 302 with Location or a response judged to be a gateway page starts
     * another pass. Every failure reaches the caller as a CtRuntimeException passed through
     * UserApp.wrapError with "NETWORK". If params has RESPONSE.NEED_HTTP_CONN "1", the open
     * connection is returned before its body is read; it is then neither disconnected nor
     * unregistered here.
     */
    public static Object doRequest(String url, String postData, Map<String, Object> params, UserApp appInst, boolean asStream, boolean parseResult) {
        // runs again after a redirect or a WAP gateway answer
        while (true) {
            // Falling back to the app instance means the same-site cookie logic below runs even
            // when callers pass null.
            if (appInst == null)
                appInst = UserApp.getInstance();

            Map<String, Object> uploadParams = null;
            Map<String, Object> uploadFiles = null;
            String boundaryStr = null;

            if (params != null) {
                // REQUEST.UPLOAD_FILES switches the request to multipart; a fresh boundary is made
                // only then, and upload params alone do not trigger multipart.
                uploadParams = DataUtil.toMap(params.get("REQUEST.UPLOAD_PARAMS"));
                uploadFiles = DataUtil.toMap(params.get("REQUEST.UPLOAD_FILES"));
                if (uploadFiles != null) {
                    boundaryStr = DataUtil.newBoundary();
                }
            }
            // ${...} values are expanded here even in absolute urls, because resolveUrl expands
            // them only in relative ones.
            String readyUrl = NetUtil.resolveUrl(url.contains("${") ? CtActEnvHelper.checkSpecValueEx(UserApp.getInstance(), url, null, null, true) : url, null);
            // A redirect pass sets postData to null, and treating it as empty turns that pass into
            // a GET.
            if (postData == null) postData = "";
            long startTm = 0;
            String realUrl;
            // The second pass after a gateway response runs with parseResult false, so logging and
            // the beforeNetRequest hook are skipped there.
            if (parseResult) {
                if (NetUtil.isDebugEnabled()) {
                    // Moving the previous request's log into history first keeps each request's
                    // log in its own entry.
                    NetUtil.flushLog();
                    NetUtil.appendLog(DataUtil.currentTimeText() + " getting url data: " + readyUrl);
                    if (UserApp.isDebugAllowed()) {
                        Log.d("net_url", readyUrl);
                        if (postData.length() > 0)
                            Log.d("net_post", postData);
                    }
                    startTm = System.currentTimeMillis();
                }
                // A throwaway map is handed to the hook when there are no params, so the hook can
                // still report RESPONSE.NEW_URL.
                Map<String, Object> hookParams = params == null ? new HashMap<String, Object>() : params;
                // Any non-null hook result is returned as the request's result and no connection
                // is made.
                Object result = UserApp.getInstance().beforeNetRequest(readyUrl, postData, hookParams, asStream);
                if (result != null) {
                    return result;
                }
                // The hook may swap the target url through RESPONSE.NEW_URL; otherwise the
                // resolved url is used.
                realUrl = (String) hookParams.get("RESPONSE.NEW_URL");
                if (realUrl == null)
                    realUrl = readyUrl;
            } else {
                realUrl = readyUrl;
            }
            HttpURLConnection conn = null;
            boolean redirected = false;
            String responseText = null;
            int responseCode = 200;
            ByteArrayInputStream bais = null;
            String location = null;
            // Only requests whose url starts with the server base url carry the Cookie header and
            // have their Set-Cookie headers stored.
            boolean sameSiteReqest = realUrl.startsWith(UserApp.getServerBaseUrl());
            try {
                try {
                    try {
                        URL rUrl = new URL(realUrl);
                        // TLS setup is repeated before every https request, not done once.
                        boolean isHttps = rUrl.getProtocol().toLowerCase().equals("https") ? true : false;
                        if (isHttps) {
                            installDefaultSsl();
                        }
                        // When the trimmed, lowercased APN name equals the fixed value, the
                        // connection goes through a fixed HTTP proxy on port 80; otherwise it
                        // connects directly.
                        if ("cmwapxxee".equals(UserApp.apnName.trim().toLowerCase())) {
                            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress("10.0.0.172", 80));
                            conn = (HttpURLConnection) rUrl.openConnection(proxy);
                        } else
                            conn = (HttpURLConnection) rUrl.openConnection();
                        if (conn instanceof HttpsURLConnection) {
                            ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
                        }
                        // Registering before connect lets abortAllConnections or
                        // abortConnectionsByUrl stop a request still waiting in connect.
                        NetUtil.registerConnection(realUrl, conn, Thread.currentThread());
                        // send the session cookie only to the app's own server
                        if (appInst != null && sameSiteReqest)
                        {
                            // An empty cookie header adds no Cookie header at all.
                            String cookie = UserApp.getInstance().getCookieHeader();
                            if (cookie.length() > 0)
                            {
                              conn.addRequestProperty("Cookie", cookie);
                            }
                        }
                        // Multipart requests are always POST and do not set redirect following
                        // here.
                        if (uploadFiles != null) {
                            conn.setDoOutput(true);
                            conn.setUseCaches(false);
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("connection", "keep-alive");
                            conn.setRequestProperty("Charsert", "UTF-8");
                            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryStr);
                        } else {
                            // A non-empty body makes the request a POST; without one it stays the
                            // default GET.
                            conn.setInstanceFollowRedirects(true);
                            if (postData.length() > 0) {
                            	conn.setDoOutput(true);
                                conn.setRequestMethod("POST");	
                                conn.setUseCaches(false);
                                // A "Content-Type" entry in params replaces the form content type,
                                // and since it has no prefix the loop below sends it as a header.
                                if (params == null || !params.containsKey("Content-Type"))
                                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            }
                        }

                        // Both timeouts come from UserApp, so a change there affects every request
                        // made afterwards.
                        conn.setConnectTimeout(UserApp.connectTimeout);
                        conn.setReadTimeout(UserApp.readTimeout);

                        // params without the RESPONSE./REQUEST. prefix are sent as headers
                        if (params != null) {
                            for (Map.Entry<String, Object> entry : params.entrySet()) {
                                if (!entry.getKey().startsWith("RESPONSE.") && !entry.getKey().startsWith("REQUEST.")) {
                                    // Header values are converted with DataUtil.asString;
                                    // addRequestProperty adds to, rather than replaces, a header
                                    // of the same name set above.
                                    conn.addRequestProperty(entry.getKey(), DataUtil.asString(entry.getValue()));
                                }
                            }
                        }

                        if (NetUtil.isDebugEnabled()) {
                            Map<String, List<String>> reqHeaders = conn.getRequestProperties();
                            NetUtil.appendLog("Request Headers:");
                            for (String key : reqHeaders.keySet()) {
                                List<String> val0 = reqHeaders.get(key);
                                String val = "";
                                // A header with one value is logged bare; one with several is
                                // logged as the list's text, such as "[a, b]".
                                if (val0 == null || val0.size() == 0) {
                                    val = "";
                                } else if (val0.size() == 1)
                                    val = val0.get(0);
                                else
                                    val = val0.toString();
                                NetUtil.appendLog(key + "=" + val);
                            }
                            if (postData.length() > 0) {
                                NetUtil.appendLog("Request Content:");
                                NetUtil.appendLog(postData);
                            }
                        }

                        // Everything until here counts as the connect step, so any failure above,
                        // including bad urls and header errors, is reported as a connect failure.
                        conn.connect();
                    } catch (Throwable t) {
                        // The APN name is reloaded so the next request picks the proxy for the
                        // current network.
                        UserApp.logDebug("catch error in Net connect");
                        if (NetUtil.isDebugEnabled()) {
                            NetUtil.appendLog("\u8fde\u63a5\u5931\u8d25:");
                            NetUtil.appendLog(stackTraceToString(t));
                            t.printStackTrace();
                        }
                        UserApp.getInstance().loadApnName();
                        // A connect timeout gets its own message; every other failure is described
                        // through describeNetError.
                        if (t instanceof SocketTimeoutException)
                            throw new CtRuntimeException(UserApp.getResStringOrDefault("ba_netutil_connect_failed", "\u8fde\u63a5\u5931\u8d25\uff1a \u8fde\u63a5\u670d\u52a1\u5668\u8d85\u65f6\uff0c\u7f51\u7edc\u53ef\u80fd\u8f83\u6162\u8bf7\u7a0d\u540e\u91cd\u8bd5"));
                        throw new CtRuntimeException(UserApp.formatResString("ba_netutil_connect_failed_with_error", "\u8fde\u63a5\u5931\u8d25\uff1a%s", describeNetError(t)));
                    }
                    // The multipart body or the form body is written after connect; a write
                    // failure is reported with its own message.
                    if (uploadFiles != null) {
                        try {
                            writeMultipartBody(conn, boundaryStr, uploadParams, uploadFiles);
                        } catch (Throwable t) {
                            if (NetUtil.isDebugEnabled()) {
                                NetUtil.appendLog("\u4e0a\u4f20\u5185\u5bb9\u51fa\u9519:");
                                NetUtil.appendLog(stackTraceToString(t));
                            }
                            throw new CtRuntimeException(
                                    UserApp.formatResString("ba_netutil_upload_error", "\u4e0a\u4f20\u5185\u5bb9\u51fa\u9519\uff1a%s", NetUtil.describeNetError(t)));
                        }
                    } else {
                        if (postData.length() > 0) {
                            try {
                                DataOutputStream out = new DataOutputStream(
                                        conn.getOutputStream());
                                // The body is encoded with the shared charset field, UTF-8 unless
                                // changed.
                                out.write(postData.getBytes(charset));
                                out.flush();
                                out.close();
                            } catch (Throwable t) {
                                if (NetUtil.isDebugEnabled()) {
                                    NetUtil.appendLog("\u63d0\u4ea4\u6570\u636e\u51fa\u9519:");
                                    NetUtil.appendLog(stackTraceToString(t));
                                }
                                throw new CtRuntimeException(UserApp
                                        .formatResString("ba_netutil_post_data_error", "\u63d0\u4ea4\u6570\u636e\u51fa\u9519\uff1a%s",
                                                describeNetError(t)));
                            }
                        }
                    }

                    // Default charset for decoding, overridden by a charset in
                    // RESPONSE.Content-Type from params and then by the response's own
                    // Content-Type header.
                    String charSet = "utf-8";
                    if (params != null && params.containsKey("RESPONSE.Content-Type")) {
                        String contentType1 = DataUtil.asString(params
                                .get("RESPONSE.Content-Type"));
                        // A value taken from a header list may print as "[...]", so the brackets
                        // are removed before searching.
                        if (contentType1.startsWith("[") && contentType1.endsWith("]")) {
                            contentType1 = contentType1
                                    .substring(1, contentType1.length() - 1);
                        }

                        // The charset runs from just after "charset=" to the next ';' or the end:
                        // "text/html; charset=gbk" gives "gbk", "charset=utf-8; x=1" gives
                        // "utf-8".
                        int pos = contentType1.indexOf("charset=");
                        if (pos >= 0) {
                            int startPos = pos + 8;
                            int endPos = contentType1.indexOf(";", startPos);
                            if (endPos > startPos) {
                                charSet = contentType1.substring(startPos, endPos);
                            } else
                                charSet = contentType1.substring(startPos);
                        }
                    }

                    String contentType = "";
                    InputStream is;
                    try {
                        // 302 keeps the Location header; 200 and -1 copy the headers into params
                        // and handle charset and cookies; 400 is let through so its body is read
                        // and logged before it is raised below; any other code is raised at once.
                        responseCode = conn.getResponseCode();
                        if (responseCode == 302) {
                            location = conn.getHeaderField("Location");
                        } else if (responseCode == 200 || responseCode == -1) {
                            Map<String, List<String>> resHeaders = conn
                                    .getHeaderFields();
                            for (String key : resHeaders.keySet()) {
                                if (params != null) {
                                    // Each header list is turned into text and stripped of
                                    // brackets, so several values end up comma-joined, as in "a,
                                    // b".
                                    String val = resHeaders.get(key).toString();
                                    if (val != null && val.startsWith("["))
                                        if (val.endsWith("]")) {
                                            val = val.substring(1, val.length() - 1);
                                        }
                                    // The caller's map receives the response headers under
                                    // "RESPONSE.<name>", which is how callers read them after the
                                    // call returns.
                                    params.put("RESPONSE." + key, val);
                                }
                                // The header text is lowercased, so the charset taken from it is
                                // lowercase too.
                                if ("content-type".equalsIgnoreCase(key)) {
                                    contentType = resHeaders.get(key).toString()
                                            .toLowerCase();
                                    String contentType1 = contentType;
                                    if (contentType1.startsWith("[")
                                            && contentType1.endsWith("]")) {
                                        contentType1 = contentType1.substring(1,
                                                        contentType1.length() - 1);
                                    }
                                    int pos = contentType1.indexOf("charset=");
                                    if (pos >= 0) {
                                        int startPos = pos + 8;
                                        int endPos = contentType1.indexOf(";", startPos);
                                        if (endPos > startPos) {
                                            charSet = contentType1.substring(startPos,
                                                    endPos);
                                        } else
                                            charSet = contentType1.substring(startPos);
                                    }
                                }
                                // Cookies from other hosts are ignored, so a third-party server
                                // cannot replace the app's session.
                                if ("set-cookie".equalsIgnoreCase(key) && sameSiteReqest) {
                                    String cookie = resHeaders.get(key).toString();
                                    if (UserApp.isDebugAllowed())
                                    	UserApp.logDebug("set-cookie cmd: " + cookie);
                                    if (cookie.startsWith("[") && cookie.endsWith("]")) {
                                        cookie = cookie.substring(1, cookie.length() - 1);
                                    }
                                    if (appInst != null && cookie != null && cookie.length() > 0) {
                                        // Several Set-Cookie values are comma-joined, so commas
                                        // become ';' before splitting: "JSESSIONID=abc; Path=/,
                                        // MX=xyz" yields pairs including JSESSIONID=abc and
                                        // MX=xyz, which are stored under sessionId and
                                        // loginMXCookie.
                                        Map<String, Object> c = DataUtil.splitToMap(cookie.replace(',', ';'), ";");
                                        String JSESSIONID = DataUtil.asString(c.get("JSESSIONID"));
                                        if(JSESSIONID != null && JSESSIONID.length() > 0)
                                            appInst.setCookie("sessionId", JSESSIONID);
                                        String MX = DataUtil.asString(c.get("MX"));
                                        if(MX != null && MX.length() > 0)
                                            appInst.setCookie("loginMXCookie", MX);
                                    }
                                }
                            }
                        } else if (responseCode != 400)
                            throw new Exception(UserApp.formatResString("ba_netutil_response_code_error", "\u54cd\u5e94\u4ee3\u7801\u9519\u8bef: %s", Integer.toString(responseCode)));
                        // the caller reads the open connection itself
                        if (params != null && "1".equals(params.get("RESPONSE.NEED_HTTP_CONN")))
                            return conn;

                        is = conn.getInputStream();
                        // Any failure in the status check or in opening the stream becomes an
                        // open-data error carrying describeNetError's text.
                        if (is == null)
                            throw new Exception(UserApp.getResStringOrDefault("ba_netutil_can_not_get_input_stream", "\u65e0\u6cd5\u83b7\u53d6\u7ed3\u679c\u6d41"));
                    } catch (Throwable t) {
                        if (NetUtil.isDebugEnabled())
                            NetUtil.appendLog(stackTraceToString(t));
                        throw new CtRuntimeException(UserApp.formatResString("ba_netutil_open_data_error", "\u6253\u5f00\u6570\u636e\u5931\u8d25\uff1a%s", describeNetError(t)));
                    }

                    // The whole body is read into memory in 8 KB reads, so memory use grows with
                    // response size.
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int len = is.read(buffer);
                            if (len != -1) {
                                out.write(buffer, 0, len);
                            } else {
                                break;
                            }
                        }
                        responseText = "";
                        boolean isBinaryData = false;
                        final byte[] dataBlock = out.toByteArray();
                        // Streamed responses are not decoded unless debugging is on; responseText
                        // then stays "".
                        if (asStream && !NetUtil.isDebugEnabled()) {
                            isBinaryData = false;
                        } else {
                            // A blank charset falls back to utf-8; otherwise surrounding spaces
                            // are trimmed so String decoding accepts the name.
                            if (charSet == null || charSet.trim().length() == 0)
                                charSet = "utf-8";
                            else
                                charSet = charSet.trim();
                            // look for control bytes in the head of the data
                            int maxCheck = 2048;
                            // Only the first 2048 bytes are checked; a byte widens to -128..127,
                            // so the < 250 test always holds and a byte counts as binary only when
                            // it is 0..31 other than tab, LF and CR, or -5..-1 (0xFB..0xFF); 0x00
                            // marks binary, 0xE4 (-28) does not.
                            for (int i = 0; i < dataBlock.length && i < maxCheck; i++) {
                                int ch = dataBlock[i];
                                if ((ch >= 32 || ch < -5) && ch < 250 || ch == 9 || ch == 10 || ch == 13)
                                    continue;
                                isBinaryData = true;
                                break;
                            }
                            // The body is decoded even when it looks binary; isBinaryData only
                            // keeps such text out of logcat.
                            responseText = responseText + new String(dataBlock, charSet);
                        }

                        // The response log shows the timing, status, size, all headers and, for
                        // text responses, at most the first 1024 characters of the body.
                        if (NetUtil.isDebugEnabled()) {
                            NetUtil.appendLog("Response Time: "
                                    + Long.toString(System.currentTimeMillis() - startTm));
                            NetUtil.appendLog("Response Code: " + responseCode);
                            NetUtil.appendLog("Response Size: " + dataBlock.length);
                            NetUtil.appendLog("Response Header:");
                            Map<String, List<String>> resHeaders = conn
                                    .getHeaderFields();
                            for (String key : resHeaders.keySet()) {
                                String val = resHeaders.get(key).toString();
                                NetUtil.appendLog(key + "=" + val);
                            }
                            if (!asStream) {
                                NetUtil.appendLog("Response Content:");
                                if (responseText.length() < 1024) {
                                    NetUtil.appendLog(responseText);
                                    if (UserApp.isDebugAllowed() && !isBinaryData)
                                        Log.d("net_res", responseText);
                                } else {
                                    NetUtil.appendLog(responseText.substring(0, 1024) + "...");
                                    if (!isBinaryData && UserApp.isDebugAllowed())
                                        Log.d("net_res", responseText.substring(0, 1024) + "...");
                                }
                            }
                            if (isBinaryData || asStream) {
                                if (UserApp.isDebugAllowed())
                                    Log.d("net_res","Data Size: " + dataBlock.length);
                            }
                            NetUtil.appendLog("");
                            NetUtil.appendLog("");
                        }

                        // Both streams are closed only after the debug log is written, since the
                        // log still reads the connection's headers.
                        out.close();

                        if (is != null) {
                            is.close();
                        }

                        // These codes are raised after the body is read, so the server's reply to
                        // a 400 still appears in the debug log.
                        if (responseCode == 400 || responseCode == 500) {
                            throw new Exception(UserApp.formatResString(
                                    "ba_netutil_response_code_error", "\u54cd\u5e94\u4ee3\u7801\u9519\u8bef: %s",
                                    Integer.toString(responseCode)));
                        }
                        // A second pass is needed for a 302, for a content type containing
                        // "wap.wmlc", or for a -1 status with an empty body.
                        if (parseResult) {
                            redirected = responseCode == 302;
                            if (contentType.toLowerCase().contains("wap.wmlc")) {
                                redirected = true;
                            } else if (responseCode == -1 && dataBlock.length == 0) {
                                redirected = true;
                            }
                        } else
                            {
                            // On a pass without parseResult no further pass is started, and an
                            // empty -1 response is raised as an error instead of being retried
                            // again.
                            redirected = false;
                            if (responseCode == -1 && dataBlock.length == 0) {
                                throw new Exception(UserApp.getResStringOrDefault("ba_netutil_response_connect_error", "\u54cd\u5e94\u9519\u8bef: \u65e0\u6cd5\u8fde\u63a5\u5230\u670d\u52a1\u5668"));
                            }
                        }
                        // The hook receives the same stream object that is returned, so a hook
                        // that reads it moves its position.
                        if (asStream && !redirected) {
                            bais = new ByteArrayInputStream(dataBlock);
                            UserApp.getInstance().afterNetRequest(realUrl, postData, params, conn, bais);
                        } else {
                            // Redirected or text responses give the hook the decoded text; a
                            // redirected request returns nothing from this pass.
                            UserApp.getInstance().afterNetRequest(realUrl, postData, params, conn, responseText);
                            bais = null;
                        }
                    } catch (Throwable t) {
                        // Logged without the debug check, so read failures always reach the log
                        // buffer.
                        NetUtil.appendLog("\u83b7\u53d6\u51fa\u9519:");
                        NetUtil.appendLog(stackTraceToString(t));
                        throw new CtRuntimeException(UserApp.formatResString("ba_netutil_data_read_error", "\u83b7\u53d6\u6570\u636e\u51fa\u9519\uff1a%s", describeNetError(t)));
                    }
                } catch (Throwable t) {
                    // Every error passes through wrapError once more; a result that is not a
                    // CtRuntimeException keeps only its message.
                    t = UserApp.getInstance().wrapError(t, "NETWORK");
                    if (t instanceof CtRuntimeException)
                        throw (CtRuntimeException) t;
                    else
                        throw new CtRuntimeException(t.getMessage());
                }
            } catch (Throwable t) {
                // The connection is closed and removed from the registry before any error leaves
                // doRequest.
                if (conn != null) {
                    try {
                        conn.disconnect();
                        NetUtil.unregisterConnection(conn);
                    } catch (Throwable e) {
                    }
                }
                throw t;
            }

            // On success the connection is disconnected once the body is fully buffered, since
            // nothing reads from it afterwards.
            if (conn != null) {
                try {
                    conn.disconnect();
                    NetUtil.unregisterConnection(conn);
                } catch (Throwable e) {
                }
            }

            if (redirected) {
                if (responseCode == 302 && location != null) {
                    if (!location.contains("&isWM="))
                        url = location + "&isWM=1";
                    else
                        url = location;

                    if (NetUtil.isDebugEnabled())
                        NetUtil.appendLog("Redirect to: " + url);
                    postData = null;
                    parseResult = true;
                    continue;
                }
                // A gateway response is retried once at the same url with parseResult false, which
                // skips the hook and stops further passes.
                url = realUrl;
                parseResult = false;
                continue;
            }
            // Only the stream or the text of the final pass is returned; earlier passes' results
            // are discarded.
            if (asStream)
                return bais;
            return responseText;
        }
	}

    /**
     * Turns a relative url into one on the app's server.
     */
    public static String resolveUrl(String curUrl, Context context) {
        // Only non-empty urls without "://" are changed; absolute urls and null or empty input
        // come back as given.
        if (curUrl != null && curUrl.length() != 0 && !curUrl.startsWith("http://") && !curUrl.startsWith("https://") && !curUrl.contains("://")) {
            if (curUrl.contains("${")) {
                if (context == null)
                    context = UserApp.getInstance();
                // ${...} values are expanded before the slash check, because the expansion can
                // decide whether the url is relative.
                curUrl = CtActEnvHelper.checkSpecValueEx(context, curUrl, null, null, true);
            }
            // A leading '/' puts the path under the server root, so "/api/x" becomes
            // getServerRoot()+"/api/x", while "api/x" becomes getServerBaseUrl()+"api/x".
            if (curUrl.startsWith("/"))
                curUrl = UserApp.getServerRoot() + curUrl;
            else if (!curUrl.contains("://")) {
                curUrl = UserApp.getServerBaseUrl() + curUrl;
            }
        }
        return curUrl;
    }

    /**
     * Writes a multipart/form-data body in the form "--boundary", part headers, a blank line,
     * content, CRLF, and ends with "--boundary--"; the output stream is flushed but left open for
     * doRequest.
     */
    protected static void writeMultipartBody(HttpURLConnection conn, String boundaryStr, Map<String, Object> params, Map<String, Object> uploadFiles) throws IOException {
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        // Each text field becomes its own part: for {"k":"v"} and boundary B the bytes start
        // "--B\r\nContent-Disposition: form-data; name=\"k\"\r\n" and end with "\r\nv\r\n".
        if (params != null) {
            StringBuilder strBuf = new StringBuilder();
            for (Map.Entry entry : params.entrySet()) {
                strBuf.append("--");
                strBuf.append(boundaryStr);
                strBuf.append("\r\n");
                strBuf.append("Content-Disposition: form-data; name=\""
                        + entry.getKey() + "\"\r\n");
                strBuf.append("Content-Type: text/plain; charset=" + "UTF-8" + "\r\n");
                strBuf.append("Content-Transfer-Encoding: 8bit\r\n");
                strBuf.append("\r\n");
                strBuf.append(entry.getValue());
                strBuf.append("\r\n");
            }
            // getBytes() with no argument encodes with the platform default charset, although the
            // part headers declare UTF-8.
            out.write(strBuf.toString().getBytes());
        }

        if (uploadFiles != null) {
            for (Map.Entry entry : uploadFiles.entrySet()) {
                StringBuilder strBuf = new StringBuilder();
                // The map key becomes the filename, while every file part uses the field name
                // "file".
                String filename = entry.getKey() + "";
                strBuf.append("Content-Disposition: form-data; name=\"file\"; filename=\"");
                strBuf.append(filename + "\"\r\n");
                strBuf.append("Content-Type: multipart/form-data; charset=" + "UTF-8" + "\r\n");
                String strBody = "--" + boundaryStr + "\r\n" + strBuf.toString() + "\r\n";
                out.write(strBody.getBytes());
                InputStream in = null;
                // A File or java.net.URI must point to an existing file, an InputStream is read as
                // given, an Android Uri is opened through the content resolver, and any other type
                // is refused before any bytes of that file are sent.
                if (entry.getValue() instanceof File) {
                    File f = (File) entry.getValue();
                    if (!f.exists())
                        throw new CtRuntimeException(UserApp.getResStringOrDefault("ba_netutil_upload_src_file_not_found", "\u8981\u4e0a\u4f20\u7684\u6587\u4ef6\u4e0d\u5b58\u5728"));
                    in = new FileInputStream(f);
                } else if (entry.getValue() instanceof InputStream) {
                    in = (InputStream) entry.getValue();
                } else if (entry.getValue() instanceof URI) {
                    File f = new File((URI) entry.getValue());
                    if (!f.exists())
                        throw new CtRuntimeException(UserApp.getResStringOrDefault("ba_netutil_upload_src_file_not_found", "\u8981\u4e0a\u4f20\u7684\u6587\u4ef6\u4e0d\u5b58\u5728"));
                    in = new FileInputStream(f);
                } else if (entry.getValue() instanceof Uri) {
                    Uri u = (Uri) entry.getValue();
                    in = UserApp.getInstance().getContentResolver().openInputStream(u);
                } else {
                    throw new CtRuntimeException(UserApp.getResStringOrDefault("ba_netutil_upload_date_type_not_supported", "\u4e0d\u652f\u6301\u7684\u4e0a\u4f20\u6570\u636e\u6d41\u7c7b\u578b"));
                }
                // File content is copied raw in 1 KB reads, then the source stream is closed,
                // including one passed in by the caller.
                byte[] bufferOut = new byte[1024];
                while (true) {
                    int bytes = in.read(bufferOut);
                    if (bytes == -1)
                        break;
                    out.write(bufferOut, 0, bytes);
                }
                in.close();
                out.write("\r\n".getBytes());
            }

        }

        // The closing boundary has two trailing dashes; it is written even when there are no
        // parts.
        byte[] endData = ("--" + boundaryStr + "--" + "\r\n").getBytes();
        out.write(endData);
        out.flush();

    }

    /**
     * Gives a readable message for a network error.
     */
    public static String describeNetError(Throwable t) {
        // Subclasses come first because ConnectException and NoRouteToHostException are
        // SocketExceptions and all of these are IOExceptions; any other throwable keeps its own
        // message, which may be null.
        String errmsg = t.getMessage();
        if (t instanceof UnknownHostException)
            errmsg = UserApp.getResStringOrDefault("ba_netutil_neterr_unkown_host", "\u65e0\u6cd5\u83b7\u53d6\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
        else if (t instanceof NoRouteToHostException)
            errmsg = UserApp.getResStringOrDefault("ba_netutil_neterr_no_route_to_host", "\u65e0\u6cd5\u8fde\u5230\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
        else if (t instanceof ProtocolException)
            errmsg = UserApp.getResStringOrDefault("ba_netutil_neterr_protocol_error", "\u670d\u52a1\u5668\u54cd\u5e94\u683c\u5f0f\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        else if (t instanceof SocketTimeoutException)
            errmsg = UserApp.getResStringOrDefault("ba_netutil_neterr_socket_timeout", "\u64cd\u4f5c\u8d85\u65f6\uff0c\u7f51\u7edc\u53ef\u80fd\u8f83\u6162\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        else if (t instanceof ConnectException)
            errmsg = UserApp.getResStringOrDefault("ba_netutil_neterr_connect_failed", "\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
        else if (t instanceof SocketException)
            errmsg = UserApp.getResStringOrDefault("ba_netutil_neterr_socket_error", "\u7f51\u7edc\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
        else if (t instanceof IOException)
            errmsg = UserApp.getResStringOrDefault("ba_netutil_neterr_io_failed", "\u6253\u5f00\u7f51\u7edc\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
        return errmsg;
    }

    public static JSONObject requestJson(String url, Map<String, Object> params, UserApp appInst, long cacheExpireTm) {
        // Mode 0 and a fixed cache name: a cached copy is used until it expires, then the network
        // is asked; cacheExpireTm of 0 or less means no cache read or write.
        return requestJsonWithRetry("url_json_data", null, url, params, appInst, cacheExpireTm, 0);
    }

    /**
     * Loads json data; logs in again once and retries when the server asks for a new login.
     */
    public static JSONObject requestJsonWithRetry(String cacheName, String cacheBigName, String url, Map<String, Object> params, UserApp appInst, long cacheExpireTm, int cacheMode) {
        // A null app instance is replaced by the global one, which the retry also uses.
        if (appInst == null)
            appInst = UserApp.getInstance();
        // If a login loader is already running when the call starts, no automatic re-login is
        // tried for this call.
        boolean reloginCompleted = DataLoaderHolder.isActive();
        try {
            return loadJsonWithCache(cacheName, cacheBigName, url, params, appInst, cacheExpireTm, cacheMode);
        } catch (CtRuntimeException ex) {
            // Re-login is tried only when the message holds one of the two relogin markers, the
            // user is logged in, the password was saved ("SAVEPWD" is "1"), and no loader is
            // running now or was running at the start.
            if ((ex.getMessage().contains("\u8bf7\u91cd\u65b0\u767b\u5f55") || ex.getMessage().contains("please relogin")) && UserApp.getInstance().isLoggedIn() && "1".equals(UserApp.getInstance().getUserInfo("SAVEPWD")) && !reloginCompleted && !DataLoaderHolder.isActive()) {
                UserApp.logDebug("auto re-login...");
                // A one-element array lets the callbacks, which may run on another thread, report
                // the result under its lock; "" means no result yet.
                final String[] relogin_res = {""};
                reloginCompleted = false;
                try {
                    final CtDataLoader.OnCtDataEvent onDataEvent = new CtDataLoader.OnCtDataEvent() {
                        @Override
                        public void onDataLoaded(CtDataLoader dataLoader) {
                            synchronized (relogin_res) {
                                relogin_res[0] = "[OK]";
                            }
                        }

                        @Override
                        public void afterFetchData() {
                        }

                        @Override
                        public void onDataError(String errMsg) {
                            synchronized (relogin_res) {
                                relogin_res[0] = "[ERROR]" + errMsg;
                            }
                        }

                        @Override
                        public void onDataCanceled() {
                            synchronized (relogin_res) {
                                relogin_res[0] = "[CANCELED]";
                            }
                        }
                    };
                    // Any running loader is cancelled first, so the new instance of loaderClass is
                    // the only login in progress.
                    DataLoaderHolder.cancel();
                    try {
                        DataLoaderHolder.instance = (DataLoaderHolder) DataLoaderHolder.loaderClass.newInstance();
                    } catch (Exception e) {
                        throw new CtRuntimeException(e);
                    }
                    // Set before begin so the loader is started with this flag already in place.
                    DataLoaderHolder.instance.dontUseAsyncTask = true;
                    DataLoaderHolder.instance.begin(onDataEvent);
                    // wait up to 15 seconds for the login result
                    for (int i = 0; i < 15; i++) {
                        // The inner loop checks every 200 ms and its break only leaves that loop,
                        // so this flag stops the outer one; 15 outer rounds of five 200 ms sleeps
                        // give a wait of at most about 15 seconds.
                        if (reloginCompleted)
                            break;
                        for (int j = 0; j < 5; j++) {
                            Thread.sleep(200);
                            synchronized (relogin_res) {
                                if (relogin_res[0].length() > 0) {
                                    reloginCompleted = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ex1) {
                    // login could not be started or the wait was interrupted
                }
                // Only a successful login leads to one more load; that load calls
                // loadJsonWithCache directly, so its failure propagates without another re-login.
                if (reloginCompleted && "[OK]".equals(relogin_res[0])) {
                    return loadJsonWithCache(cacheName, cacheBigName, url, params, appInst, cacheExpireTm, cacheMode);
                }
            }
            // On a failed, cancelled or timed-out login the original exception is rethrown.
            throw ex;
        }
    }

    /**
     * Loads json data from the cache and/or the network, depending on cacheMode.
     */
    public static JSONObject loadJsonWithCache(String cacheName, String cacheBigName, String url, Map<String, Object> params, UserApp appInst, long cacheExpireTm, int cacheMode) {
        // cacheMode: 0 uses unexpired cache, else network; 1 reads the cache only; 2 treats any
        // cached copy as valid; 3 never reads the cache; 4 always asks the server, sending the
        // cached hash; 5 does that only when the cache has expired and falls back to it on
        // failure.
        String respText = null;
        String cachedText = null;
        JSONObject cachedJson = null;
        JSONObject json;
        boolean cacheGotValue, cacheValid = false;
        // The cache key is the url without its hash and verifyCode values, so requests that differ
        // only in those share one entry.
        String hashUrl = setUrlParam(url, "hash", null);
        // Only a verifyCode after '&' marks the request as signed; such requests are signed again
        // after a new hash is added.
        boolean paramChecked = hashUrl.contains("&verifyCode=");
        if (paramChecked)
            hashUrl = setUrlParam(hashUrl, "verifyCode", null);
        // In debug builds skipCache forces mode 2.
        if (UserApp.isDebugAllowed() && NetUtil.skipCache)
            cacheMode = 2;
        // Nothing is read when cacheExpireTm is 0 or less or in mode 3, so cacheValid stays false
        // and respText null.
        if (cacheExpireTm > 0 && cacheMode != 3) {
            Map<String, Object> cachedData = appInst.getDataManager().getCacheEntry(cacheName, UserApp.getCacheKey(hashUrl));
            if (cachedData == null) {
                cacheValid = false;
                respText = null;
            } else {
                long expireTm = DataUtil.asLong(cachedData.get("expire_time"));
                // An expire time of 0 or less never expires; otherwise the entry is valid until
                // that moment.
                cacheValid = expireTm <= 0 || expireTm >= System.currentTimeMillis();
                if (!cacheValid) {
                    if (UserApp.isDebugAllowed()) {
                        Log.d("net_cache_get", cacheName + "(tm=" + cacheExpireTm + ") " + hashUrl);
                        Log.d("net_cache_res", "cacheExpireTm: " + cacheExpireTm + " - cache expired");
                    }
                }

                if (cacheMode == 2)
                    cacheValid = true;

                // In mode 0 an expired entry is ignored; every other mode still loads its text,
                // which modes 1, 4 and 5 use.
                if (!cacheValid && cacheMode == 0)
                    respText = null;
                else {
                    byte[] bv = (byte[]) cachedData.get("blob_val");
                    if (bv != null)
                        respText = cachedText = (String) BlobCodec.fromBytes(bv);
                }
            }
            // A url with NO_CACHE_LOG=1 loads from cache without writing the cached body to the
            // log.
            if (respText != null && !"1".equals(getUrlParam(url, "NO_CACHE_LOG"))) {
                NetUtil.flushLog();
                NetUtil.appendLog(DataUtil.currentTimeText() + " load url from cache: sz" + Integer.toString(respText.length()) + "  " + url);
                NetUtil.appendLog(respText);
                if (UserApp.isDebugAllowed()) {
                    Log.d("net_url", url);
                    Log.d("net_cache_get", cacheName + "(tm=" + cacheExpireTm + ") " + hashUrl);
                    Log.d("net_cache_res", respText);
                }
            }
        } else
            cacheValid = false;
        // Mode 1 never touches the network and returns null for a missing or expired entry.
        if (cacheMode == 1) {
            // cache only
            if (respText == null || !cacheValid)
                return null;
            cacheGotValue = false;
        } else if (respText == null) {
            // With no cached text every mode except 1 fetches the original url, and the reply will
            // be cached.
            respText = requestString(url, params, appInst);
            cacheGotValue = true;
        } else if (cacheMode == 4) {
            String newHash = "";
            try {
                cachedJson = new JSONObject(respText);
                if (cachedJson.has("hash"))
                    newHash = cachedJson.getString("hash");
            } catch (JSONException e) {
            }
            String hashUrl1 = hashUrl + "&hash=" + newHash;
            if (paramChecked) {
                // The signature covers the url with the new hash, for example "...?a=1&hash=h1",
                // then "&verifyCode=<signature>" is appended.
                String verifyCode = jniSignQuery(hashUrl1);
                hashUrl1 = hashUrl1 + "&verifyCode=" + verifyCode;
            }
            respText = requestString(hashUrl1, params, appInst);
            cacheGotValue = true;
        } else if (cacheMode == 5 && !cacheValid) {
            String newHash = "";
            try {
                cachedJson = new JSONObject(respText);
                if (cachedJson.has("hash"))
                    newHash = cachedJson.getString("hash");
            } catch (JSONException e) {
            }
            String newUrl = hashUrl + "&hash=" + newHash;
            if (paramChecked) {
                String verifyCode = jniSignQuery(newUrl);
                newUrl = newUrl + "&verifyCode=" + verifyCode;
            }
            try {
                respText = requestString(newUrl, params, appInst);
                cacheGotValue = true;
            } catch (Throwable t) {
                // fall back to the expired cache
                t.printStackTrace();
                // A failed refresh in mode 5 returns the expired cached text, and it is not
                // written back, so its expiry stays as it was.
                cacheGotValue = false;
                respText = cachedText;
            }
        } else {
            // Cached text is used as is: modes 0 and 2 with a valid entry, and mode 5 while the
            // entry is unexpired.
            cacheGotValue = false;
        }
        try {
            // A body that UserApp cannot parse becomes a format error passed through wrapError
            // with "NETWORK".
            json = UserApp.getInstance().parseJson(respText);
        } catch (Throwable t) {
            t.printStackTrace();
            CtRuntimeException ex = new CtRuntimeException(UserApp.getResStringOrDefault("ba_netutil_json_data_format_error", "\u5904\u7406\u51fa\u9519: \u7f51\u5173\u8fd4\u56de\u6570\u636e\u683c\u5f0f\u65e0\u6cd5\u8bc6\u522b\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\uff08\u53ef\u80fd\u9700\u8981\u4ece\u7f51\u9875\u767b\u5f55\uff09"));
            Throwable t2 = UserApp.getInstance().wrapError(ex, "NETWORK");
            if (t2 instanceof CtRuntimeException)
                throw (CtRuntimeException) t2;
            else
                throw new CtRuntimeException(t2.getMessage());
        }

        try {
            // A resultCode of "-1" is raised with the reply's errorMsg, or with a generic message
            // naming code -1.
            if (json.has("resultCode") && "-1".equals(json.getString("resultCode"))) {
                if (json.has("errorMsg")) {
                    throw new CtRuntimeException(json
                            .getString("errorMsg"));
                } else {
                    throw new CtRuntimeException(UserApp
                            .formatResString(
                                    "ba_netutil_result_code_error",
                                    "\u8bf7\u6c42\u6267\u884c\u5931\u8d25\uff1a\u9519\u8bef\u4ee3\u7801%s", "-1"));
                }
            }

            // resultCode 55555 on a hash request: keep the cached result
            if ((cacheMode == 4 || cacheMode == 5) && cachedJson != null
                    && json.has("resultCode") && "55555".equals(json.getString("resultCode"))) {
                // The cached text is written again so its expiry is renewed, and the old cached
                // JSON is returned instead of the reply.
                if (cacheExpireTm > 0 && cacheGotValue) {
                    appInst.putDataEx(cacheName, cacheBigName, UserApp
                            .getCacheKey(hashUrl), cachedText, cacheExpireTm);
                }
                json = cachedJson;
            } else if (cacheExpireTm > 0 && cacheGotValue) {
                if (UserApp.isDebugAllowed())
                    Log.d("net_cache_set", cacheName + "(tm=" + cacheExpireTm + ") "
                            + hashUrl);
                appInst.putDataEx(cacheName, cacheBigName, UserApp
                        .getCacheKey(hashUrl), respText, cacheExpireTm);
            }
        } catch (Throwable t) {
            // Errors from the checks above are passed through wrapError with "BA", not "NETWORK".
            t.printStackTrace();
            t = UserApp.getInstance().wrapError(t, "BA");
            if (t instanceof CtRuntimeException)
                throw (CtRuntimeException) t;
            else
                throw new CtRuntimeException(t.getMessage());
        }
        return json;
    }

    /**
     * @return the log history, newest first
     */
    public static String getLogText() {
        // Each older entry is put after the text built so far, so the result lists the request
        // being logged first, then history from newest to oldest, split by blank lines.
        String str = "";
        for (String l : NetUtil.logHistory)
            str = l + "\n\n" + str;
        if (logBuffer != null && logBuffer.length() > 0)
            str = logBuffer + "\n\n" + str;
        return str;
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
                // The network must report both isConnected and the CONNECTED state; a missing
                // service, no active network or any exception gives false.
                return (nwInfo != null && nwInfo.isConnected() && (nwInfo
                        .getState() == NetworkInfo.State.CONNECTED));
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static String urlEncode(String s) {
        // URLEncoder form encoding, so a space becomes "+" and "a&b" becomes "a%26b".
        return urlEncodeWithCharset(s, "UTF-8");
    }

    /**
     * A null string gives "" and an unsupported charset returns the string unencoded.
     */
    public static String urlEncodeWithCharset(String s, String charSet) {
        if (s == null)
            s = "";
        else {
            try {
                s = URLEncoder.encode(s, charSet);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return s;
    }
    
    public static String urlDecode(String s) {
    	return urlDecodeWithCharset(s, "UTF-8");
    }
    
    /**
     * An unsupported charset returns the string undecoded.
     */
    public static String urlDecodeWithCharset(String s, String charSet) {
    	try {
    		s = URLDecoder.decode(s, charSet);
    	} catch (UnsupportedEncodingException e) {
    	}
        return s;
    }

    /**
     * Sets a url parameter; a null value removes it.
     */
    public static String setUrlParam(String url, String paramName, String paramValue) {
        // Null urls are returned unchanged; the new value is URL-encoded before it is inserted.
        if (url == null)
            return url;
        int p = -1;
        String paramName1 = "";
        boolean atQueryStart = false;
        if (paramValue != null) {
            paramValue = urlEncode(paramValue);
        }
        int qPos = url.indexOf('?');
        // The search tries, in order, "?name=[[", "?name=", "&name=[[" and "&name=", and the first
        // match decides where the parameter is and how its end is found.
        paramName1 = "?" + paramName + "=[[";
        String paramEnd = "]]&";
        p = url.indexOf(paramName1);
        if (p < 0) {
            paramName1 = "?" + paramName + "=";
            paramEnd = "&";
            p = url.indexOf(paramName1);
        }
        // A match right after '?' means that removing the parameter must move '?' onto the next
        // one.
        if (p >= 0) {
            atQueryStart = true;
        } else {
            paramName1 = "&" + paramName + "=[[";
            paramEnd = "]]&";
            p = url.indexOf(paramName1);
        }
        if (p < 0) {
            paramName1 = "&" + paramName + "=";
            p = url.indexOf(paramName1);
            paramEnd = "&";
        }
        if (p < 0) {
            // An absent parameter is appended after '&' or, when the url has no query, after '?';
            // removing an absent parameter changes nothing.
            if (paramValue != null) {
                if (qPos >= 0) {
                    url += "&" + paramName + "=" + paramValue;
                } else {
                    url += "?" + paramName + "=" + paramValue;
                }
            }
        } else {
            // For "a?x=1&y=2" and y the match is at index 5, so beforeParam is "a?x=1" and nothing
            // follows.
            String beforeParam = url.substring(0, p);
            String afterParam = "";
            // afterParam starts at the '&' that ends the value, so for "a?x=1&y=2" and x it is
            // "&y=2"; a bracketed value ends at the first "]]&" after it.
            int p1 = url.indexOf(paramEnd, p + paramName1.length());
            if (p1 > 0) {
                afterParam = url.substring(p1 + paramEnd.length() - 1);
            } else if ("]]&".equals(paramEnd) && url.endsWith("]]")) {
                p1 = url.length() - 1;
                afterParam = "";
            }

            // Removing x from "a?x=1&y=2" gives "a?y=2"; removing y gives "a?x=1".
            if (paramValue == null) {
                if (atQueryStart && afterParam.length() > 0)
                    url = beforeParam + "?" + afterParam.substring(1);
                else
                    url = beforeParam + afterParam;
            } else if (qPos >= 0 && !atQueryStart) {
                url = beforeParam + "&" + paramName + "=" + paramValue
                        + afterParam;
            } else {
                url = beforeParam + "?" + paramName + "="
                        + paramValue + afterParam;
            }
        }
        return url;
    }

    public static String removeUrlParam(String url, String paramName) {
        return setUrlParam(url, paramName, null);
    }

    /**
     * Appends a url parameter (encoded) even if one of that name is already there.
     */
    public static String addUrlParam(String url, String paramName, String paramValue) {
        // For "a?x=1", "y" and "p q" this gives "a?x=1&y=p+q"; a null value appends "y=".
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + paramName + "=" + urlEncode(paramValue);
    }

    public static Map<String, Object> getUrlParams(String url) {
        return parseUrlParams(url);
    }

    public static String URLEncode(String s) {
        return urlEncode(s);
    }

    /**
     * A bracketed value is tried first, then a plain one; names only match right after '?' or '&',
     * and the result is URL-decoded, or null when absent.
     */
    public static String getUrlParam(String url, String paramName) {
        final String prefix = "?";
        final String middle = "=";
        String ret = null;
        if (url == null)
            return ret;
        int p = -1;
        String urlParamName = prefix + paramName + "=[[";

        // value wrapped as [[...]]
        p = url.indexOf(urlParamName);
        if (p < 0) {
            urlParamName = "&" + paramName + "=[[";
            p = url.indexOf(urlParamName);
        }
        // For "a?x=1&y=[[p&q]]" the text after "&y=[[" gets an '&' added, so the closing "]]" at
        // the very end is found and "p&q" is returned.
        if (p >= 0) {
            String afterParam = url.substring(p + urlParamName.length());
            afterParam += "&";
            int p1 = afterParam.indexOf("]]&");
            if (p1 >= 0) {
                ret = afterParam.substring(0, p1);
                return NetUtil.urlDecode(ret);
            }
        }
        // A plain value runs up to the next '&': in "a?x=1%202&y=2" x gives "1%202", decoded to "1
        // 2".
        urlParamName = prefix + paramName + middle;
        p = url.indexOf(urlParamName);
        if (p < 0) {
            urlParamName = "&" + paramName + middle;
            p = url.indexOf(urlParamName);
        }

        if (p >= 0) {
            String afterParam = url.substring(p + urlParamName.length());
            int p2 = afterParam.indexOf('&');
            if (p2 >= 0) {
                ret = afterParam.substring(0, p2);
            } else {
                ret = afterParam;
            }
            return NetUtil.urlDecode(ret);
        } else {
            return ret;
        }
    }

    /**
     * Returns an empty map for a url with no '?'; names are trimmed and values are URL-decoded,
     * then trimmed.
     */
    public static Map<String, Object> parseUrlParams(String url) {
        Map<String, Object> paramsMap = new ArrayMap<String, Object>();
        String urlParamName;
        int p = -1;
        int p1 = -1;
        String paramName = "";
        boolean doubleBracket;
        String beforeParam = "";

        p = url.indexOf("?");
        if (p >= 0) {
            // Wrapping the query in '&' on both sides lets every parameter be found as
            // "&name=value&": "a?x=1&&y=[[p&q]]" becomes "&x=1&&y=[[p&q]]&", which yields x "1"
            // and y "p&q".
            urlParamName = "&" + url.substring(p + 1) + "&";
            doubleBracket = false;
        } else
            return paramsMap;
        while (urlParamName.length() > 0) {
            p = urlParamName.indexOf('&');
            if (p < 0)
                break;
            else
                p += 1;
            String nextParamName = urlParamName.substring(p);
            int p2 = nextParamName.indexOf('=');
            if (p2 < 0)
                break;
            int p3 = nextParamName.indexOf('&');
            // When the next '=' lies beyond the next '&', the segment has no value, so "flag" in
            // "&flag&x=1&" is skipped and parsing goes on at "&x=1&".
            if (p2 > p3) {
                urlParamName = nextParamName.substring(p3);
                continue;
            }

            paramName = nextParamName.substring(0, p2);
            urlParamName = nextParamName.substring(p2 + 1);
            doubleBracket = false;
            // A value starting with "[[" runs to the first "]]&", so '&' inside it is kept; the
            // remaining text keeps that '&' for the next round.
            if (urlParamName.startsWith("[[") && (p1 = urlParamName.indexOf("]]&")) >= 0) {
                doubleBracket = true;
                beforeParam = urlParamName.substring(2, p1);
                urlParamName = urlParamName.substring(p1 + 2);
            }

            if (!doubleBracket) {
                p2 = urlParamName.indexOf("&");
                if (p2 >= 0) {
                    beforeParam = urlParamName.substring(0, p2);
                    urlParamName = urlParamName.substring(p2);
                } else {
                    // A plain value with no following '&' cannot occur while the trailing '&'
                    // added above is present, so reaching this ends the parse.
                    break;
                }
            }
            // Parameters with a blank name are skipped but their value has already been consumed.
            if (paramName == null || paramName.trim() == null || paramName.trim().equals("") || paramName.trim().length() <= 0) {
                continue;
            }
            beforeParam = NetUtil.urlDecode(beforeParam);
            // A repeated name keeps the last value seen.
            paramsMap.put(paramName.trim(), beforeParam.trim());

        }
        return paramsMap;
    }

    /**
     * When set in a debug build, loadJsonWithCache runs in mode 2 whatever mode the caller asked
     * for.
     */
    public static boolean skipCache = false;
    public static final Uri PREFER_APN_URI = Uri
            .parse("content://telephony/carriers/preferapn");
    public static final String[] APN_NAMES = new String[]{"cmwap", "cmnet",
            "3gwap", "3gnet", "uniwap", "uninet"};

    /**
     * Copies the app's session cookies into the WebView cookie store.
     */
    public static class CookieSyncTask implements Runnable {
        /**
         * Counts the 500 ms waits still owed before syncing; it starts at 1 and each requestSync
         * adds one more.
         */
        private int pendingSyncs = 1;
        private CookieManager cookieManager;

        /**
         * Becomes the static cookieSyncTask at once, so resyncWebviewCookie can reuse it while it
         * waits.
         */
        public CookieSyncTask() {
            cookieSyncTask = this;
            this.cookieManager = CookieManager.getInstance();
            if (UserApp.getInstance().getCookieHeader() != null) {
                // The session and MX cookies are overwritten and session cookies removed before
                // the new values are set, so the WebView never keeps an old session alongside the
                // new one.
                this.cookieManager.setCookie(UserApp.getServerBaseUrl(), "JSESSIONID=DELETED;");
                this.cookieManager.setCookie(UserApp.getServerBaseUrl(), "MX=DELETED;");
                this.cookieManager.setCookie(UserApp.getServerBaseUrl(), "");
                this.cookieManager.removeSessionCookie();
                CookieSyncManager.createInstance(UserApp.getInstance()).sync();
                if (UserApp.isDebugAllowed())
                    UserApp.logDebug("webview cookie sync - clear");
            }

        }

        /**
         * Pushes the sync back by one more 500 ms period, so bursts of resync requests lead to a
         * single sync.
         */
        public void requestSync() {
            synchronized (this) {
                pendingSyncs++;
            }
        }

        /**
         * From a new task each run either uses up one pending wait and reposts itself or, at zero,
         * syncs: scheduled at 0 ms, it runs at 500 ms (1 to 0) and syncs at 1000 ms; one
         * requestSync in between adds 500 ms.
         */
        @Override
        public void run() {
            boolean bSync = false;
            synchronized (this) {
                if (pendingSyncs == 0) {
                    bSync = true;
                } else
                    pendingSyncs--;
            }
            if (bSync)
                doSync();
            else
                scheduleSync();
        }

        /**
         * Runs on the app's handler, so the checks and the cookie writes happen on that handler's
         * thread.
         */
        public void scheduleSync() {
            UserApp.getInstance().getAppHandler().postDelayed(this, 500);
        }

        protected void doSync() {
            // Clearing the static reference first means a later resync builds a new task instead
            // of reusing this finished one.
            if (cookieSyncTask == this)
                cookieSyncTask = null;
            boolean bDoSync = false;
            // The session cookie is always copied when UserApp can build it; a null result copies
            // nothing.
            String cookie = UserApp.getInstance().buildCookieString("sessionId");
            String sSsCookie = null, sMxCookie = null;
            if (cookie != null) {
                cookieManager.setCookie(UserApp.getServerBaseUrl(), cookie);
                sSsCookie = "webview ss cookie synced - " + cookie;
                bDoSync = true;
            }
            // The MX cookie is copied only when both app config flags are "1".
            if ("1".equals(UserApp.getInstance().getCityInfo("APPCONFIG.SYNC_WEBVIEW_MX_COOKIE"))
                    && "1".equals(UserApp.getInstance().getCityInfo("APPCONFIG.REMEMBER_ME_ON_LOGIN"))
                ) {
                cookie = UserApp.getInstance().buildCookieString("loginMXCookie");
                if (cookie != null) {
                    cookieManager.setCookie(UserApp.getServerBaseUrl(), cookie);
                    sMxCookie = "webview mx cookie synced - " + cookie;
                    bDoSync = true;
                }
            }
            if (bDoSync) {
                // The store is synced only if at least one cookie was set, and the debug lines are
                // logged after the sync.
                CookieSyncManager.createInstance(UserApp.getInstance()).sync();
                if (UserApp.isDebugAllowed()) {
                    if (sSsCookie != null)
                        UserApp.logDebug(sSsCookie);
                    if (sMxCookie != null)
                        UserApp.logDebug(sMxCookie);
                }
            }
        }
    }

    /**
     * The task waiting to sync, or null once it has synced; set by the CookieSyncTask constructor.
     */
    protected static CookieSyncTask cookieSyncTask = null;

    public static void resyncWebviewCookie() {
        UserApp.logDebug("resync webview cookie...");
        CookieSyncTask task = cookieSyncTask;
        // A waiting task with owed periods is pushed back instead of being replaced; with none
        // left it is about to sync, so a new task is made and scheduled after it.
        if (task == null || task.pendingSyncs == 0) {
            task = new CookieSyncTask();
            task.scheduleSync();
        } else
            task.requestSync();
    }
}
