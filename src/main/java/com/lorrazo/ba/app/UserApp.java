/*
 * The application object serves as a process-wide singleton that holds shared state: the server
 * address, a user-info map, a general city and settings map, cookies, and app parameters, all
 * backed by SharedPreferences. onCreate records the instance, reads the publish-mode flag, and
 * creates a main-thread handler. It then discovers AppLibLoader plugins and runs initApp.
 * Lifecycle, navigation, network, login, push and error events are fanned out to those plugins in
 * discovery order. onAppExit sets needReinit, so the next onAppStart runs initApp again. Static
 * helpers route through getInstance, which throws if no instance has been recorded.
 */
package com.lorrazo.ba.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.ctact.CvtDataLoader;
import com.lorrazo.ba.lib_loader.AppLibLoader;
import com.lorrazo.ba.login.DataLoaderHolder;
import com.lorrazo.ba.util.CryptUtil;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.helpers.PagedLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserApp extends Application {
    /**
     * Set in onCreate from the "app_pub_mode" resource when present, otherwise forced true when
     * AppUrlManager.isBaSignFused reports true; isDebugAllowed returns true whenever this is false
     * or debugAllowed is set.
     */
    protected static boolean pubMode = false;
    public static boolean debugAllowed = false;
    /**
     * Starts as the first line of serverList and is overridden by a saved "serverAddr" app
     * parameter; buildServerUrl adds scheme and trailing slash on read, so the raw value may lack
     * both.
     */
    private static String serverAddress = "";
    /**
     * Newline-separated list; loadServerAddr uses only its first entry.
     */
    public static String serverList = "";
    public static String appTag = "";
    public static String apnName = "cmnet";
    public static int connectTimeout = 20000;
    public static int readTimeout = 90000;
    protected static UserApp instance = null;
    public static int lowVersionCode = 710081;
    public static int highVersionCode = 710091;
    public static int state = 0;
    protected static String appType = null;
    protected static String appName = null;

    public static String pageUrlSuffix = "ct/cv.nx?isWM=1",
            imageUrlSuffix = "", fileUrlSuffix = "", sdkSuffix = "";
    public static String logoutUrl = "logout.nx?dataType=json";
    /**
     * Computed once at class load from external storage; getAppStorageDir appends the package name
     * beneath it.
     */
    public static String baFilesDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/bafiles";
    /**
     * In-memory cookie store mirrored to the "USER_COOKIES" preferences: initApp reloads it from
     * there and setCookie writes it back on every change.
     */
    protected Map<String, Object> cookieMap = new HashMap<String, Object>();
    /**
     * Used as milliseconds against System.currentTimeMillis: 1,500,000 ms is 25 minutes of pause
     * before onActivityResume refreshes the session, and isSessionValid allows twice that,
     * 3,000,000 ms or 50 minutes, since login.
     */
    public static long sessionTimeout = 1500000;

    //与timeUnitNames按下标一一对应的毫秒数
    public static final long[] timeUnitMillis =
        {0, 60000, 5 * 60000, 30 * 60000, 3600000, 2 * 3600000, 12 * 3600000, 86400000L, 7 * 86400000L,
                30 * 86400000L, 365 * 86400000L, 3650 * 86400000L };
    /**
     * Read by parseTimeUnit, which matches a name case-insensitively and returns timeUnitMillis at
     * the same index; for example "hour" is index 4 and gives 3,600,000, and "short" is index 2
     * and gives 5 * 60000 = 300,000.
     */
    public static final String[] timeUnitNames =
        {"IMMEDIA", "MINUTE", "SHORT", "HALFHOUR", "HOUR", "TWOHOURS", "HALFDAY", "DAY", "", "MONTH", "YEAR", "DECADE" };

    public static String appFlavor = "sample_dev";

    public String lastTag = null;
    /**
     * Set by onAppExit; onAppStart reruns initApp while it is set, and isExited reports it.
     */
    protected boolean needReinit = false;
    /**
     * Set by onAppStart; onActivityResume calls onAppStart only while this is false.
     */
    protected boolean started = false;
    /**
     * The key set filled by resetUserInfo also decides which keys loadUserInfo reads back and
     * saveUserInfo writes out, so a new field must be added there first.
     */
    protected Map<String, Object> userInfo = new HashMap<String, Object>();
    /**
     * General key/value store for city fields and for other keys such as
     * APPCONFIG.SYNC_WEBVIEW_MX_COOKIE; putCityObject changes memory only, and loadCityInfo
     * rebuilds it on every initApp.
     */
    protected Map<String, Object> cityInfo = new HashMap<String, Object>();
    /**
     * Created lazily by getDataManager and closed and cleared by onAppExit, so the next access
     * after exit opens a new one.
     */
    private BlobCodec dataManager = null;
    public AppHelper appHelper = null;
    private Handler pendingHandler = null;
    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's looper; every message goes to dispatchMessage.
     */
    protected Handler appHandler = null;
    /**
     * Updated in onActivityResume for top-level activities only, and appended to error reports by
     * reportError.
     */
    public static String currentActivityName = "";
    /**
     * Dispatch order for every hook is the order in which loadLibLoaders found the classes.
     */
    protected List<AppLibLoader> libLoaders = new ArrayList<AppLibLoader>();

    /**
     * Fills the static instance from the context's application context when it is still unset,
     * then throws a RuntimeException if it is still null; with a null context, as getInstance
     * passes, it only throws or returns the recorded instance.
     */
    private static UserApp ensureInstance(Context ctx) {
        if (ctx != null && instance == null)
            instance = (UserApp) ctx.getApplicationContext();
        if (instance == null)
            throw new RuntimeException("");
        return instance;
    }

    public static UserApp getInstance() {
        return ensureInstance(null);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded first, because logDebug, getAppType and the loaders reached below all go
        // through getInstance, which throws while this is null.
        instance = this;
        logDebug("app create");
        // A non-empty resource value decides the mode; only when it is missing does the signature
        // check decide, and otherwise pubMode keeps its default of false.
        String pubMode = AppUrlManager.getAndroidResourceString(this, "app_pub_mode");
        if (pubMode != null && pubMode.length()>0)
            this.pubMode = Boolean.parseBoolean(pubMode);
        else if (AppUrlManager.isBaSignFused(this))
            this.pubMode = true;
        appHandler = new Handler() {
            public void handleMessage(Message msg) {
                UserApp.this.dispatchMessage(msg);
            }
        };
        if (AppUrlManager.isBaSignFused(this)) {
            // The same signature check that can force publish mode also turns off NetUtil
            // debugging.
            NetUtil.debugEnabled = false;
        }
        // Loaders must exist before initApp, because initApp calls each loader's onAppInit.
        loadLibLoaders();
        initApp();
    }

    public Handler getAppHandler(){
        return appHandler;
    }

    protected void dispatchMessage(Message msg) {
        for (AppLibLoader libLoader : libLoaders)
            libLoader.doHandleMessage(msg);
    }

    protected void loadLibLoaders() {
        try {
            // The whole loop sits inside one try, so a class that fails to instantiate or cast
            // stops the scan and leaves later loaders unregistered; each found class must have a
            // public no-argument constructor.
            for (Class libCls : LibLoaderScanner.findClasses(this, "com.lorrazo.ba.lib_loader.", AppLibLoader.class)) {
                logDebug("ba_lib_loader: " + libCls.getName());
                AppLibLoader libLoader = (AppLibLoader) libCls.newInstance();
                libLoaders.add(libLoader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        logDebug("");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        logDebug("app term");
        onAppExit();
        super.onTerminate();
    }

    /**
     * Called lazily from onActivityResume. Clearing loginTime makes isSessionValid false until
     * setLoggedIn(true) or onUserLogin stamps it again, and clearing pauseTime stops an immediate
     * session refresh on this resume.
     */
    public void onAppStart() {
        logDebug("app on start...");
        started = true;
        if (needReinit) {
            initApp();
        }
        needReinit = false;
        pauseTime = 0;
        loginTime = 0;
        LocalDbHelper.tag = "";
        for (AppLibLoader libLoader : libLoaders)
            libLoader.onAppStart();
    }

    /**
     * The order matters. appParamPrefs is cleared so getAppParam reopens the preferences,
     * loadServerAddr and loadCityInfo both read app parameters, and resetUserInfo must run before
     * loadUserInfo because loadUserInfo iterates the keys it puts.
     */
    public void initApp() {
        logDebug("app init...");
        instance = this;
        NetUtil.clearLog();
        loadApnName();
        BaJni.appContext = this;
        appParamPrefs = null;
        loadServerAddr();
        resetUserInfo();
        loadUserInfo();
        SharedPreferences settingPrefs = getSharedPreferences("USER_COOKIES", 0);
        // Values come back as stored, which are strings written by saveCookies, and replace the
        // whole in-memory map.
        Map<String, Object> lastSetting = (Map<String, Object>) settingPrefs.getAll();
        cookieMap.clear();
        cookieMap.putAll(lastSetting);
        loadCityInfo();
        // URL parsers are registered on every initApp, including reinitialisation after an exit.
        AppUrlManager.registerParser(new CtUrlDataLoader.CtNetOperationUrlParser());
        AppUrlManager.registerParser(new CvDataLoader.CvDataOperationUrlParser());
        AppUrlManager.registerParser(new CvtDataLoader.CvtDataOperationUrlParser());
        for (AppLibLoader libLoader : libLoaders) {
            libLoader.onAppInit();
        }
    }

    protected void loadServerAddr() {
        String[] serverArr = serverList.split("\n");
        if (serverArr.length > 0)
            serverAddress = serverArr[0];
        //如果保存了serverAddr参数，则优先使用
        String currServerAddr = UserApp.getInstance().getAppParam("serverAddr", "");
        if (currServerAddr != null && currServerAddr.length() > 0)
            serverAddress = currServerAddr;
    }

    /**
     * Guest defaults. USERID, ORGID and DEPTID are Integers here, while loadUserInfo restores
     * every field as a String, so readers should convert, as getUserId does through
     * DataUtil.toInt.
     */
    public void resetUserInfo() {
        userInfo.clear();
        userInfo.put("USERID", 0);
        userInfo.put("USERNAME", "guest");
        userInfo.put("REALNAME", getResStringOrDefault("ba_userapp_guest_realname", ""));
        userInfo.put("PHONENUM", "");
        userInfo.put("PASSWORD", "");
        userInfo.put("SAVEPWD", "0");
        userInfo.put("LOGGEDIN", "0");
        userInfo.put("ROLENAMES", "");
        userInfo.put("ORGID", 1);
        userInfo.put("DEPTID", 1);
        userInfo.put("ORGNAME", "");
        userInfo.put("DEPTNAME", "");
        userInfo.put("USEREMAIL", "");
        userInfo.put("DEPTFULLNAME", "");
        userInfo.put("MXCOOKIE", "");
        userInfo.put("LOGIN_TOKEN", "");
    }

    /**
     * Does nothing when no USERNAME is saved. Otherwise it reads every current key as a string,
     * defaulting to empty, and applies them only when the saved SAVEPWD is "1"; a user who did not
     * save the password therefore starts as guest after each init.
     */
    public void loadUserInfo() {
        SharedPreferences prefs = getSharedPreferences("USER_INFO", 0);
        String currUserName = prefs.getString("USERNAME", null);
        if (currUserName == null || currUserName.length() == 0)
            return;

        Map<String, Object> lastData = new HashMap<String, Object>();
        for (String key : userInfo.keySet())
            lastData.put(key, prefs.getString(key, ""));

        if ("1".equals(lastData.get("SAVEPWD")))
            userInfo.putAll(lastData);
    }

    /**
     * Writes every userInfo field, PASSWORD included, as a string; a null conversion is stored as
     * empty. commit writes synchronously on the calling thread.
     */
    public void saveUserInfo() {
        SharedPreferences prefs = getSharedPreferences("USER_INFO", 0);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : userInfo.keySet()) {
            String mval = DataUtil.toStr(userInfo.get(key));
            editor.putString(key, mval != null ? mval : "");
        }
        editor.commit();
    }

    /**
     * Only puts keys, so a key that leaves cookieMap keeps its last saved value in the
     * preferences.
     */
    public void saveCookies() {
        SharedPreferences prefs = getSharedPreferences("USER_COOKIES", 0);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : cookieMap.keySet()) {
            String mval = DataUtil.toStr(cookieMap.get(key));
            editor.putString(key, mval != null ? mval : "");
        }
        editor.commit();
    }

    /**
     * LOGGEDIN "1" means logged in and "2" means a login in progress, as setLoggingIn shows;
     * either counts only when the user name is neither "guest" nor empty.
     */
    public boolean isLoggedIn() {
        return ("1".equals(userInfo.get("LOGGEDIN")) || "2".equals(userInfo.get("LOGGEDIN"))) &&
                !("guest".equals(getUserName()) || "".equals(getUserName()) || "".equals(getUserName()));
    }

    /**
     * Also stamps or clears loginTime, which isSessionValid needs in addition to the flag.
     */
    public void setLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            userInfo.put("LOGGEDIN", "1");
            loginTime = System.currentTimeMillis();
        } else {
            userInfo.put("LOGGEDIN", "0");
            loginTime = 0;
        }
    }

    /**
     * Stricter than isLoggedIn: it needs LOGGEDIN "1" exactly, a stamped loginTime, and under
     * 3,000,000 ms elapsed with the default timeout; for example, 51 minutes after login it
     * returns false.
     */
    public boolean isSessionValid() {
        return isLoggedIn() && ("1".equals(userInfo.get("LOGGEDIN")))
                && loginTime != 0 && (System.currentTimeMillis() - loginTime < (sessionTimeout << 1));
    }

    public String getUserName() {
        return getUserInfo("USERNAME");
    }

    public String getRealName() {
        return getUserInfo("REALNAME");
    }

    public String getPhoneNum() {
        String mnum = getUserInfo("PHONENUM");
        return mnum == null ? "" : mnum;
    }

    public int getUserId() {
        return DataUtil.toInt(getUserInfo("USERID"));
    }

    public String getUserToken() {
        return "BA_USERID" + "|" + getServerUrl() + "|" + Integer.toString(getUserId());
    }

    public String getUserInfo(String name) {
        return DataUtil.toStr(userInfo.get(name));
    }

    public Map<String, Object> getUserInfoMap() {
        return userInfo;
    }

    /**
     * City fields come from the "CITY_INFO" preferences, with CUR_CITYCODE defaulting to "0756".
     * CUR_LOCATIONCITY and DEMO_MODE come from APP_PARAM, and LAST_MAPVIEWINFO is cleared on every
     * init. Anything set only through putCityObject is lost here.
     */
    protected void loadCityInfo() {
        cityInfo.clear();
        SharedPreferences prefs = getSharedPreferences("CITY_INFO", 0);
        cityInfo.put("CUR_CITYNAME", prefs.getString("cur_city", ""));
        cityInfo.put("CUR_CITYCODE", prefs.getString("cur_code", "0756"));
        cityInfo.put("CUR_SHORTNAME", prefs.getString("cur_shortname", ""));
        cityInfo.put("CUR_PROVICENAME", prefs.getString("cur_provicename", ""));
        cityInfo.put("CUR_PROVICECODE", prefs.getString("cur_provicecode", ""));
        cityInfo.put("CUR_CITYGEOINFO", prefs.getString("cur_cityGeoInfo", ""));
        cityInfo.put("CUR_LOCATIONCITY", getAppParam("CUR_LOCATIONCITY", ""));
        cityInfo.put("LAST_MAPVIEWINFO", "");
        cityInfo.put("DEMO_MODE", getAppParam("DEMO_MODE", "0"));
        String verCode = getAppVersion();
        cityInfo.put("", verCode);
    }

    public void setProvinceName(String provinceName) {
        putCityObject("CUR_PROVICENAME", provinceName);
    }

    public void setShortName(String shortName) {
        putCityObject("CUR_SHORTNAME", shortName);
    }

    public String getCityName() {
        return getCityInfo("CUR_CITYNAME");
    }

    public void setCityName(String cityName) {
        putCityObject("CUR_CITYNAME", cityName);
    }

    public String getCityCode() {
        return getCityInfo("CUR_CITYCODE");
    }

    public void setCityCode(String cityCode) {
        putCityObject("CUR_CITYCODE", cityCode);
    }

    public void putCityInfo(String key, String keyValue) { putCityObject(key, keyValue); }

    public String getCityGeoInfo() {
        return getCityInfo("CUR_CITYGEOINFO");
    }

    public void setCityGeoInfo(String cityGeoInfo) {
        putCityObject("CUR_CITYGEOINFO", cityGeoInfo);
    }

    public String getLocationCity() {
        return getCityInfo("CUR_LOCATIONCITY");
    }

    /**
     * Null is treated as empty, and an unchanged value causes no write. Unlike the other setters,
     * this one also persists to APP_PARAM, which is where loadCityInfo restores it from.
     */
    public void setLocationCity(String cityName) {
        if (cityName == null)
            cityName = "";
        if (cityName.equals(getLocationCity()))
            return;
        putCityObject("CUR_LOCATIONCITY", cityName);
        setAppParam("CUR_LOCATIONCITY", cityName);
    }

    /**
     * An empty stored value is reported as null, so callers test only for null.
     */
    public String getLastMapViewInfo() {
        String f = getCityInfo("LAST_MAPVIEWINFO");
        if (f != null && f.length() == 0)
            f = null;
        return f;
    }

    public void setLastMapViewInfo(String mapViewInfo) {
        putCityObject("LAST_MAPVIEWINFO", mapViewInfo);
    }

    public String getCityInfo(String name) {
        return DataUtil.toStr(cityInfo.get(name));
    }

    /**
     * Unlike getCityInfo, a missing key yields the caller's default, while a present key is
     * converted even if that gives empty.
     */
    public String getCityInfoOrDefault(String name, String defaultVal) {
        Object v = cityInfo.get(name);
        return (v != null) ? DataUtil.toStr(v) : defaultVal;
    }

    public Object getCityObject(String name) {
        return cityInfo.get(name);
    }

    public void removeCityInfo(String name) {
        cityInfo.remove(name);
    }

    public void putCityObject(String name, Object value) {
        cityInfo.put(name, value);
    }

    public Map<String, Object> getCityInfoMap() {
        return cityInfo;
    }

    /**
     * Any Throwable from the lookup leaves apnName empty rather than at its initial "cmnet".
     */
    public void loadApnName() {
        try {
            apnName = NetUtil.getNetworkType(this);
        } catch (Throwable th) {
            apnName = "";
        }
    }

    /**
     * True before any instance exists, and from onAppExit until onAppStart clears needReinit.
     */
    public static boolean isExited() {
        return (instance == null ? true : instance.needReinit);
    }

    /**
     * Loaders are told first, then open connections are aborted and the data manager is closed,
     * with errors only printed. Clearing both cached objects makes later access reopen them.
     */
    public void onAppExit() {
        logDebug("app exit..");
        needReinit = true;
        for (AppLibLoader libLoader : libLoaders)
            libLoader.onAppExit();

        NetUtil.abortAllConnections();
        if (dataManager != null) {
            try {
                dataManager.close();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            dataManager = null;
        }
        appParamPrefs = null;
    }

    /**
     * The log tag is getAppType, which can call getInstance when no app_type value is cached, so
     * logging before onCreate may throw.
     */
    public static void logDebug(String msg) {
        Log.d(getAppType(), msg);
    }

    public static String getServerAddr() {
        return serverAddress;
    }

    public static void setServerAddr(String addr) {
        getInstance().updateServerAddr(addr);
    }

    /**
     * Persisting to "serverAddr" makes loadServerAddr prefer this address on every later init.
     */
    public void updateServerAddr(String addr) {
        this.serverAddress = addr;
        getInstance().setAppParam("serverAddr", serverAddress);
    }

    public static String getServerUrl() { return getInstance().buildServerUrl(); }
    public static String getServerUrlString() { return getServerUrl() + ""; }

    public static String getServerBaseUrl() {
        return getInstance().getServerUrlSlash();
    }
    public static String getServerRoot() {
        return getInstance().getServerUrlNoSlash();
    }

    public String buildServerUrl() {
        String sa = serverAddress;
        if (!sa.startsWith("http://") && !sa.startsWith("https://") && !sa.contains("://"))
            sa = "http://" + sa;
        if (!sa.endsWith("/"))
            sa += "/";
        return sa;
    }

    public String getServerUrlSlash() {
        return getServerUrl();
    }

    /**
     * Because buildServerUrl always ends with "/", this removes exactly that one character.
     */
    public String getServerUrlNoSlash() {
        String ret = getServerUrlSlash();
        ret = ret.substring(0, ret.length()-1);
        return ret;
    }

    public static String getMainUrl() {
        return getServerBaseUrl() + pageUrlSuffix;
    }

    public static String getImageUrl() {
        return getServerBaseUrl() + imageUrlSuffix;
    }

    public static String getFileUrl() {
        return getServerBaseUrl() + fileUrlSuffix;
    }

    public static String getServerHost() {
        String ret = getServerBaseUrl();
        int k = ret.indexOf("://");
        if (k >= 0)
            ret = ret.substring(k + 3);
        k = ret.indexOf("/");
        if (k > 0)
            ret = ret.substring(0, k);
        k = ret.indexOf(":");
        if (k > 0)
            ret = ret.substring(0, k);
        return ret;
    }

    public static String getResString(String name) {
        return getResStringOrDefault(name, null);
    }

    public static String getResStringOrDefault(String name, String defaultValue) {
        return getInstance().resolveString(name, defaultValue);
    }
    public static String formatResString(String name, String defaultValue, Object ...args) {
        return String.format(getResStringOrDefault(name, defaultValue), args);
    }

    /**
     * Looks the name up as a string resource in this package first, then returns the caller's
     * default when one is given. Failing both, a fixed set of button and message names get
     * built-in fallbacks, and any other name is returned unchanged, so a non-null name never
     * yields null.
     */
    public String resolveString(String name, String defaultVal) {
        String ret;
        if (name == null)
            return null;
        int rid = getResources().getIdentifier(name, "string", getPackageName());
        if (rid > 0) {
            String str = getResources().getString(rid);
            if (str != null)
                return str;
        }
        if (defaultVal != null)
            return defaultVal;
        if ("ba_btn_ok".equals(name))
            ret = "";
        else if ("ba_btn_cancel".equals(name))
            ret = "";
        else if ("ba_btn_yes".equals(name))
            ret = "";
        else if ("ba_btn_no".equals(name))
            ret = "";
        else if ("ba_btn_retry".equals(name))
            ret = "";
        else if ("ba_btn_login".equals(name))
            ret = "";
        else if ("ba_msg_loading".equals(name))
            ret = "";
        else if ("ba_btn_delete".equals(name))
            ret = "";
        else if ("".equals(name))
            ret = "";
        else if ("ba_msg_warning".equals(name))
            ret = "";
        else if ("ba_msg_error".equals(name))
            ret = "";
        else if ("ba_msg_aborted".equals(name))
            ret = "";
        else if ("ba_msg_error_msg".equals(name))
            ret = "";
        else
            ret = name;
        return ret;
    }

    public static void showMessage(String msg) {
        showShortToast(null, msg);
    }

    public static void showLongMessage(String msg) {
        showLongToast(null, msg);
    }

    public static void logAndShowToast(Context ctx, String msg) {
        logDebug(msg);
        showShortToast(ctx, msg);
    }

    public static void showShortToast(Context ctx, String msg) {
        showToast(ctx, msg, false);
    }

    public static void showLongToast(Context ctx, String msg) {
        showToast(ctx, msg, true);
    }

    /**
     * A finishing Activity is swapped for the application context, so the toast still appears
     * after the screen closes. A null context also falls back to the application, and
     * ensureInstance throws if there is none.
     */
    public static void showToast(Context ctx, String msg, boolean longShow) {
        if (ctx != null && ctx instanceof Activity && ((Activity)ctx).isFinishing())
            ctx = null;
        if (ctx == null)
            ctx = UserApp.ensureInstance(null);
        if (ctx != null)
            Toast.makeText(ctx, msg, (longShow) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(Context ctx, String title, String msg) {
        showAlertDialog(ctx, title, msg, false);
    }

    /**
     * ctx must be an Activity, or createAlertBuilder throws CtRuntimeException. The OK button
     * dismisses the dialog and, when finishContext is set, finishes that Activity; showing goes
     * through showDialogSafely, so nothing is shown over a finishing Activity.
     */
    public static void showAlertDialog(final Context ctx, String title, String msg, final boolean finishContext) {
        AlertDialog.Builder builder = createAlertBuilder(ctx);
        if (title != null && title.length() > 0)
            builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(UserApp.getResString("ba_btn_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(dialog);
                if (finishContext && ctx instanceof Activity)
                    ((Activity)ctx).finish();
            }
        });
        AlertDialog dialog = builder.create();
        UserApp.getInstance().showDialogSafely(dialog);
    }

    public JSONObject requestJson(String url, Map<String, Object> paramMap, long reqFlag) {
        return NetUtil.requestJson(url, paramMap, this, reqFlag);
    }

    /**
     * Created on first use, with creation guarded by a lock on the application object; onAppExit
     * clears the field, so the next call builds a new manager.
     */
    public BlobCodec getDataManager() {
        if (dataManager == null) {
            synchronized (this) {
                if (dataManager == null)
                    dataManager = new BlobCodec(this);
            }
        }
        return dataManager;
    }

    public Object loadData(String dataType, Map<String, Object> paramMap) {
        return getDataManager().loadData(dataType, paramMap);
    }
    public Object loadDataByKey(String dataKey) {
        return getDataManager().getData(dataKey);
    }
    public boolean hasData(String dataKey) {
        return getDataManager().hasData(dataKey);
    }
    public void putDataEx(String dataKey, String dataType, String param, Object data, long valid) {
        getDataManager().putData(dataKey, dataType, param, data, valid);
    }

    public Object getDataWithParam(String dataType, String param) {
        return getDataManager().getDataByParam(dataType, param);
    }

    public void putDataSimple(String dataType, String param, String data) {
        getDataManager().putDataText(dataType, param, data);
    }

    public boolean checkData(String key, String type) {
        return getDataManager().checkData(key, type);
    }

    public void setDataTimeout(long timeout) {
        getDataManager().setTimeout(timeout);
    }

    public void clearData() {
        getDataManager().clear();
    }

    /**
     * Placeholders starting with "${" are expanded first. For URL-like keys, an explicit cacheKey
     * parameter replaces the whole key, for example "list?cacheKey=abc&p=1" becomes "abc";
     * otherwise hash and verifyCode are passed to NetUtil.setUrlParam with null values.
     */
    public static String getCacheKey(String cacheKey) {
        if (cacheKey.contains("${"))
            cacheKey = CtActEnvHelper.checkSpecValueEx(getInstance(), cacheKey, null, null, true);
        if (cacheKey.contains("?") || cacheKey.contains("&")) {
            String hid = NetUtil.getUrlParam(cacheKey, "cacheKey");
            if (hid != null && hid.length() != 0)
                cacheKey = hid;
            else {
                cacheKey = NetUtil.setUrlParam(cacheKey, "hash", null);
                cacheKey = NetUtil.setUrlParam(cacheKey, "verifyCode", null);
            }
        }
        return cacheKey;
    }

    /**
     * Counters live in APP_PARAM as strings under "APP_SETTINGS.DATA_UPDATE_COUNTER." plus the
     * expanded key; a stored "3" becomes "4", and a missing one becomes "1".
     */
    public void incrementUpdateCounter(String cacheKey) {
        if (cacheKey.contains("${"))
            cacheKey = CtActEnvHelper.checkSpecValueEx(getInstance(), cacheKey, null, null, true);
        int ti = DataUtil.toInt(getAppParam("APP_SETTINGS.DATA_UPDATE_COUNTER." + cacheKey, "0"));
        setAppParam("APP_SETTINGS.DATA_UPDATE_COUNTER." + cacheKey, Integer.toString(++ti));
    }

    public int getUpdateCounter(String cacheKey) {
        if (cacheKey.contains("${"))
            cacheKey = CtActEnvHelper.checkSpecValueEx(getInstance(), cacheKey, null, null, true);
        return DataUtil.toInt(getAppParam("APP_SETTINGS.DATA_UPDATE_COUNTER." + cacheKey, "0"));
    }

    // 消息状态有变（如看过一条消息）：增加WXCHAT计数，消息列表据此重新加载
    public void refreshMsgState() {
        incrementUpdateCounter("WXCHAT");
    }

    /**
     * A null error also counts, so callers treat a missing error as a cancellation rather than a
     * failure.
     */
    public static boolean isCancelOrInterrupt(Object err) {
        return err == null || (err instanceof CtRuntimeCancelException) ||
        (err instanceof InterruptedException);
    }

    /**
     * Cached handle to the "APP_PARAM" preferences, cleared by initApp and onAppExit and reopened
     * lazily by the two accessors below.
     */
    private SharedPreferences appParamPrefs;

    public String getAppParam(String name, String defaultValue) {
        if (appParamPrefs == null)
            appParamPrefs = getSharedPreferences("APP_PARAM", 0);
        return appParamPrefs.getString(name, defaultValue);
    }

    /**
     * commit writes synchronously, so the value is on disk before this returns.
     */
    public void setAppParam(String name, String value) {
        if (appParamPrefs == null)
            appParamPrefs = getSharedPreferences("APP_PARAM", 0);
        appParamPrefs.edit().putString(name, value).commit();
    }

    /**
     * ctx is cast to Activity, so a non-Activity context throws ClassCastException; the result
     * request code is always 0.
     */
    public static void openActivity(Context ctx, Class<?> actCls, boolean finishCurrent, Bundle params) {
        Intent intent = new Intent(ctx, actCls);
        if (params != null)
            intent.putExtras(params);
        ((Activity) ctx).startActivityForResult(intent, 0);
        if (finishCurrent)
            ((Activity) ctx).finish();
    }

    /**
     * Uses plain startActivity, so any Context works unless finishCurrent is set, which also needs
     * an Activity.
     */
    public static void openActivityNow(Context ctx, Class<?> actCls, boolean finishCurrent, Bundle params) {
        Intent intent = new Intent(ctx, actCls);
        if (params != null)
            intent.putExtras(params);
        ctx.startActivity(intent);
        if (finishCurrent)
            ((Activity) ctx).finish();
    }

    /**
     * Named units win; anything else goes to DataUtil.toLong, so "DAY" gives 86,400,000 while
     * "5000" is converted as a number.
     */
    public static long parseTimeUnit(String timeout) {
        for (int i = 0; i < timeUnitNames.length; i++)
            if (timeUnitNames[i].equalsIgnoreCase(timeout))
                return timeUnitMillis[i];
        return DataUtil.toLong(timeout);
    }

    /**
     * Starts the app on the first resume. It records the class name only for activities with no
     * parent, so embedded child activities don't overwrite it, then notifies loaders and may
     * refresh the session.
     */
    public void onActivityResume(Activity context) {
        if (!started)
            onAppStart();
        if (context != null && context.getParent() == null) {
            currentActivityName = context.getClass().getName();
        }
        for (AppLibLoader libLoader : libLoaders)
            libLoader.onActResume(context);
        //会话有效且暂停超过sessionTimeout时，刷新会话
        if (sessionTimeout > 0 && isSessionValid() && pauseTime > 0) {
            long now = System.currentTimeMillis();
            if (now - pauseTime > sessionTimeout) {
                // Setting pauseTime to now means later resumes must again wait over sessionTimeout
                // before another refresh. Example: paused at t and resumed at t + 26 minutes
                // exceeds 25 minutes and triggers one refresh.
                pauseTime = now;
                // Every callback in this listener is empty, so any outcome of the refresh is
                // silent to the user.
                DataLoaderHolder.start(new CtDataLoader.OnCtDataEvent() {
                    @Override
                    public void onDataLoaded(CtDataLoader dataLoader) {
                    }

                    @Override
                    public void onDataError(String error) {
                        // don't show error
                    }

                    @Override
                    public void onDataCanceled() {
                        // don't show error
                    }

                    @Override
                    public void afterFetchData() {
                    }
                });
            }
        }
    }

    /**
     * pauseTime is stamped by onActivityPause and cleared by onAppStart. loginTime is stamped at
     * login and cleared at logout and at app start.
     */
    protected long pauseTime = 0, loginTime = 0;
    public void onActivityPause(Activity context) {
        pauseTime = System.currentTimeMillis();
        for (AppLibLoader libLoader : libLoaders)
            libLoader.onActPause(context);
    }

    public void onActivityStop(Activity context) {
        for (AppLibLoader libLoader : libLoaders)
            libLoader.onActStop(context);
        // Cancels image loads tied to the stopping activity after the loaders have been notified.
        CtWebImageLoader.autoCancelImageTasksOfContext(context);
    }

    public void dispatchAppEvent(Context ctx, String eventType, String eventParam, int param) {
        for (AppLibLoader libLoader : libLoaders) {
            libLoader.onAppEvent(ctx, eventType, eventParam, param);
        }
    }

    public void dispatchAppError(String errMsg) {
        for (AppLibLoader libLoader : libLoaders) {
            libLoader.onAppError(errMsg);
        }
    }

    /**
     * Turns the stack trace into text and appends "activity:userId@deviceId". A failure while
     * building that suffix is swallowed, so the bare trace is still dispatched.
     */
    public void reportError(Throwable th) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        th.printStackTrace(new PrintStream(bos));
        String err = new String(bos.toByteArray());
        try {
            err += "\n" + currentActivityName + ":" + Integer.toString(UserApp.getInstance().getUserId())
                    + "@" + UserApp.getInstance().getDeviceId2();
        } catch (Throwable th2) {}
        dispatchAppError(err);
    }

    /**
     * Returns the value saved under DEVICEID when present. Otherwise it combines the telephony
     * device id and android_id, runs them through the CryptUtil steps, and keeps 24 characters
     * (substring 5 to 29). If any step throws or the result is empty, a random 32-character string
     * is used instead. The result is saved, so later calls return the same id.
     */
    public String getDeviceId2() {
        String deviceId = getAppParam("DEVICEID", null);
        if (deviceId == null || deviceId.length() <= 0) {
            try {
                // Calls the system phone service's getDeviceId, which can throw SecurityException
                // without phone-state permission; the outer catch then leads to the random
                // fallback.
                deviceId = ((TelephonyManager) getSystemService("phone")).getDeviceId();
                try {
                    deviceId = "" + deviceId + ""
                            + Settings.Secure.getString(getContentResolver(), "android_id") + "";
                } catch (Exception ex2) {}
                if (deviceId != null && deviceId.length() > 0) {
                    String dk = CryptUtil.encryptWithKey(deviceId, "");
                    deviceId = CryptUtil.md5Hex(CryptUtil.fromHex(dk));
                    deviceId = "" + deviceId.substring(3, 30) + "_kng_zhong_tu";
                    deviceId = CryptUtil.md5Hex(deviceId.getBytes());
                    deviceId = deviceId.substring(5, 29);
                    logDebug("" + deviceId);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            if (deviceId == null || deviceId.length() == 0) {
                logDebug("NbaDevId:random");
                deviceId = CryptUtil.randomString(32);
            }
            setAppParam("DEVICEID", deviceId);
        }
        return deviceId;
    }

    public String getPlatformName() {
        return "Android_Phone";
    }

    public String getDeviceModelInfo() {
        String ret = "";
        try {
            ret = Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
        } catch(Throwable ex) {}
        return ret;
    }

    public String getAppFlavor() { return appFlavor; }

    /**
     * Returns null when not logged in; otherwise it is the MD5 hex of device id, app type, user
     * name, user id and server URL, joined by "|", so changing any of these changes the signature.
     */
    public String getUserSignature() {
        if (!isLoggedIn())
            return null;
        return CryptUtil.md5Hex(
                (getDeviceId2() + "|" + getAppType() + "|" + getUserName() + "|" + getUserId() + "|" + getServerUrl()).getBytes());
    }

    public static boolean isDebugAllowed() {
        return (!pubMode) || debugAllowed;
    }

    public static String getPackageName2() {
        return getInstance().getPackageName();
    }

    /**
     * A non-empty "app_compare_version" resource overrides the package versionName; if the package
     * lookup fails, the resource result is returned as is.
     */
    public static String getAppVersion() {
        String retval = AppUrlManager.getAndroidResourceString(null, "app_compare_version");
        if (retval == null || retval.length() == 0) {
            UserApp ins = getInstance();
            PackageManager packageManager = ins.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName2(), 0);
                retval = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Cached in appType. The "app_type" resource is read only once an instance exists, and an
     * empty result falls back to "ANDROID_" plus the package name.
     */
    public static String getAppType() {
        if (appType == null && instance != null) {
            appType = AppUrlManager.getAndroidResourceString(null, "app_type");
        }
        if (appType == null || appType.length() == 0)
            appType = "ANDROID_" + getPackageName2();
        return ((appType != null) ? appType : "ANDROID_SampleBaApp");
    }

    public static String getAppName() {
        if (appName == null && instance != null) {
            appName = AppUrlManager.getAndroidResourceString(null, "app_name");
        }
        return ((appName != null) ? appName : getPackageName2());
    }

    /**
     * Reads the named meta-data entry. A missing meta-data bundle raises NullPointerException,
     * which is caught and logged, leaving the result empty; a missing key makes Bundle.getString
     * return null.
     */
    public static String getUmengChannel() {
        String msg = "";
        try {
            msg = getInstance().getPackageManager().getApplicationInfo(getInstance().getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            logDebug("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            logDebug("Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return msg;
    }

    /**
     * A null or empty name, a missing value, an empty value, or the literal text "null" all yield
     * null, so callers only test for null.
     */
    public String getCookie(String name) {
        if (name == null || name.length() == 0)
            return null;
        String ret = DataUtil.toStr(cookieMap.get(name));
        if (ret == null || ret.length() == 0 || "null".equals(ret))
            return null;
        return ret;
    }

    /**
     * Stores and persists only on change. A new sessionId always resyncs WebView cookies, while
     * loginMXCookie does so only when city info APPCONFIG.SYNC_WEBVIEW_MX_COOKIE is "1".
     */
    public void setCookie(String name, String value) {
        String lastValue = DataUtil.toStr(cookieMap.get(name));
        if (lastValue == null && value == null)
            return;
        if (lastValue == null || !lastValue.equals(value)) {
            cookieMap.put(name, value);
            saveCookies();

            if ("sessionId".equals(name))
                syncSessionCookies();
            if ("loginMXCookie".equals(name) && "1".equals(getCityInfo("APPCONFIG.SYNC_WEBVIEW_MX_COOKIE")))
                syncSessionCookies();
        }
    }

    public static AlertDialog.Builder createAlertBuilder(Context ctx) {
        return getInstance().createAlertBuilderInst(ctx);
    }

    /**
     * Dialogs need an Activity window, so a null or non-Activity context is rejected with
     * CtRuntimeException.
     */
    public AlertDialog.Builder createAlertBuilderInst(Context ctx) {
        if (ctx == null || !(ctx instanceof Activity))
            throw new CtRuntimeException("创建对话框的context必须是一个Activity");
        return new AlertDialog.Builder(ctx);
    }

    public static ProgressDialog createProgressDialog(Context ctx) {
        return getInstance().createProgressDialogInst(ctx);
    }

    public ProgressDialog createProgressDialogWithMsg(Context ctx, String msg) {
        return getInstance().createProgressDialogInst(ctx);
    }

    /**
     * Applies the same Activity rule as alert builders and preloads the "ba_msg_loading" text as
     * the message.
     */
    public ProgressDialog createProgressDialogInst(Context ctx) {
        if (ctx == null || !(ctx instanceof Activity))
            throw new CtRuntimeException("创建进度条的context必须是一个Activity");
        ProgressDialog retval = new ProgressDialog(ctx);
        retval.setMessage(getResString("ba_msg_loading"));
        return retval;
    }

    public static boolean gotoUrl(Context ctx, View view, String url) {
        return AppUrlManager.gotoURL(ctx, view, url);
    }

    public static boolean gotoUrlCtx(Context ctx, String url) {
        return gotoUrl( ctx, null, url );
    }

    public static boolean gotoUrlDefault(String url) {
        return gotoUrl( UserApp.getInstance(), null, url );
    }

    public static boolean gotoUrlNoView(Context ctx, String url) {
        return gotoUrl( ctx, null, url );
    }

    /**
     * Each loader receives the URL returned by the previous one. Any loader returning null stops
     * the chain and makes the call return null; otherwise the last rewritten URL is returned.
     */
    public String handleUrlCall(Context ctx, View view, String url) {
        String ret = url;
        for (AppLibLoader libLoader : libLoaders) {
            ret = libLoader.onAppURLCall(ctx, view, ret);
            if (ret == null)
                return null;
        }
        return ret;
    }

    /**
     * Stops at the first loader that returns true, so later loaders never see a share that was
     * already handled.
     */
    public boolean handleShareInfo(Context ctx, String shareType, String title, Object param) {
        for (AppLibLoader libLoader : libLoaders)
            if (libLoader.onAppShareInfo(ctx, shareType, title, param))
                return true;
        return false;
    }

    public void onActivityResultDispatch(Activity ctx, int reqID, int resID, Intent data) {
        for (AppLibLoader libLoader : libLoaders)
            libLoader.onActivityResult(ctx, reqID, resID, data);
    }

    public void notifyBeforeLogout() {
        for (AppLibLoader libLoader : libLoaders)
            libLoader.beforeUserLogout();
    }

    /**
     * Clears loginTime, which invalidates isSessionValid, and empties the MX cookie through
     * setCookie so the change is persisted before loaders run afterUserLogout.
     */
    public void onUserLogout() {
        loginTime = 0;
        UserApp.getInstance().setCookie("loginMXCookie", "");
        for (AppLibLoader libLoader : libLoaders)
            libLoader.afterUserLogout();
    }

    /**
     * Stamps loginTime and resyncs WebView cookies before loaders run afterUserLogin.
     */
    public void onUserLogin(boolean autoLogin) {
        loginTime = System.currentTimeMillis();
        syncSessionCookies();
        for (AppLibLoader libLoader : libLoaders)
            libLoader.afterUserLogin(autoLogin);
    }

    public void syncSessionCookies() {
        NetUtil.resyncWebviewCookie();
    }

    public void dispatchPushMessage(int msgType, String msgCont, Map<String, Object> msgParam) {
        for (AppLibLoader libLoader : libLoaders)
            libLoader.onPushMessageReceived(msgType, msgCont, msgParam);
    }

    /**
     * Instantiates PagedLoader.ownClass reflectively; any failure is swallowed and returns null.
     */
    public PagedLoader createHelper() {
        PagedLoader retval = null;
        try {
            retval = (PagedLoader) PagedLoader.ownClass.newInstance();
        } catch (Exception ex) {
        }
        return retval;
    }

    /**
     * Loaders are asked in order, and the first non-null answer wins.
     */
    public String callCustomCmd(Context ctx, String cmd, String param1, String param2) {
        String ret = null;
        for (AppLibLoader libLoader : libLoaders) {
            ret = libLoader.callCustCmd(ctx, cmd, param1 , param2);
            if (ret != null)
                return ret;
        }
        return null;
    }

    public String passThrough(String s) {
        return s;
    }

    /**
     * JSON errors are rethrown as an unchecked CtRuntimeException carrying only the message.
     */
    public JSONObject parseJson(String data) {
        try {
            return new JSONObject(data);
        } catch (Exception ex) {
            throw new CtRuntimeException(ex.getMessage());
        }
    }

    /**
     * The first loader returning non-null supplies the result and skips the rest; null means no
     * loader intervened.
     */
    public Object beforeNetRequest(String url, String methodName, Map<String, Object> paramMap, boolean isPublic) {
        for (AppLibLoader libLoader : libLoaders) {
            Object ret = libLoader.beforeNetReq(url, methodName, paramMap, isPublic);
            if (ret != null)
                return ret;
        }
        return null;
    }

    public void afterNetRequest(String url, String methodName, Map<String, Object> paramMap, Object response, Object netEnv) {
        for (AppLibLoader libLoader : libLoaders) {
            libLoader.afterNetReq(url, methodName, paramMap, response, netEnv);
        }
    }

    public Throwable wrapError(Throwable err, String context) {
        return err;
    }

    public static void showDialog(Dialog dialog) {
        getInstance().showDialogSafely(dialog);
    }

    /**
     * Skips showing when the dialog's context is a finishing Activity, and prints rather than
     * propagates any error thrown by show.
     */
    public void showDialogSafely(Dialog dialog) {
        if (dialog != null) {
            Context context = dialog.getContext();
            if (context == null || !(context instanceof Activity && ((Activity)context).isFinishing())) {
                try {
                    dialog.show();
                } catch(Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }

    public static void dismissDialog(DialogInterface dialog) {
        getInstance().dismissDialogSafely(dialog);
    }

    /**
     * Errors from dismiss, for example after the window is gone, are printed and not propagated.
     */
    public void dismissDialogSafely(DialogInterface dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch(Throwable th) {
                th.printStackTrace();
            }
        }
    }

    public static void dismissPopup(PopupWindow popup) {
        getInstance().dismissPopupSafely(popup);
    }

    /**
     * Acts only on a showing popup, and leaves it alone when its content view belongs to a
     * finishing Activity; errors from dismiss are printed.
     */
    public void dismissPopupSafely(PopupWindow popup) {
        if (popup != null && popup.isShowing()) {
            if (popup.getContentView() != null) {
                Context context = popup.getContentView().getContext();
                if (context != null && context instanceof Activity && ((Activity) context).isFinishing())
                    return;
            }
            try {
                popup.dismiss();
            } catch(Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Built once as baFilesDir plus the package name and cached in cacheDir; the directory is
     * created on that first call only.
     */
    public static String getAppStorageDir() {
        if (cacheDir == null) {
            cacheDir = baFilesDir + "/" + UserApp.getPackageName2();
            File f = new File(cacheDir);
            if (!f.exists())
                f.mkdirs();
        }
        return cacheDir;
    }

    protected static String cacheDir = null;

    // 登录过程结束时，未完成的登录状态（LOGGEDIN=2）恢复为未登录
    public void setLoggingIn(boolean loggingIn) {
        // Only clears: passing true leaves LOGGEDIN unchanged, and only the in-progress value "2"
        // is reset.
        if (!loggingIn && "2".equals(userInfo.get("LOGGEDIN")))
            userInfo.put("LOGGEDIN", "0");
    }

    // 各处使用的其它调用形式
    public static UserApp getApp() { return getInstance(); }
    public static UserApp curApp() { return getInstance(); }
    public static String getBaseUrl() { return getServerBaseUrl(); }
    public static String getCvBaseUrl() { return getMainUrl(); }
    public static String getAppCacheDir() { return getAppStorageDir(); }
    public static String getCacheDirPath() { return getAppStorageDir(); }
    public static String getAppDataDir() { return getAppStorageDir(); }
    public static String getAppDir() { return getAppStorageDir(); }
    public static boolean execUrl(Context ctx, String url) { return gotoUrlCtx(ctx, url); }
    public static boolean execCmdUrl(Context ctx, String url) { return gotoUrlCtx(ctx, url); }
    public static boolean openUrl(Context ctx, String url) { return gotoUrlCtx(ctx, url); }
    public static boolean openActUrl(Context ctx, String url) { return gotoUrlCtx(ctx, url); }
    public static boolean openAppUrl(Context ctx, String url) { return gotoUrlCtx(ctx, url); }
    public static boolean runCmdUrl(Context ctx, String url) { return gotoUrlCtx(ctx, url); }
    public static boolean runUrlCommand(Context ctx, String url) { return gotoUrlCtx(ctx, url); }
    public Object execUrl(String dataKey) { return loadDataByKey(dataKey); }
    public Object execUrlWithParams(String dataKey, Map<String, Object> params) { return loadData(dataKey, params); }
    public boolean hasTable(String table) { return hasData(table); }
    public static AlertDialog.Builder createDialogBuilder(Context ctx) { return createAlertBuilder(ctx); }
    public static AlertDialog.Builder newDialogBuilder(Context ctx) { return createAlertBuilder(ctx); }
    public static void showErrorMsg(Context ctx, String title, String msg) { showAlert(ctx, title, msg); }
    public static void showTip(String msg) { showMessage(msg); }
    public static void showToast(String msg) { showMessage(msg); }
    public static void showToast(Context ctx, String msg) { showShortToast(ctx, msg); }
    public static void showMessage(Context ctx, String msg) { showShortToast(ctx, msg); }
    public static void showMessage(Context ctx, String title, String msg) { showAlert(ctx, title, msg); }
    public Map<String, Object> getUserInfo() { return getUserInfoMap(); }
    public int getUid() { return getUserId(); }
    public String getPhone() { return getPhoneNum(); }
    public String getUserPhone() { return getPhoneNum(); }
    public static String getAppVersionName() { return getAppVersion(); }
    public String getDeviceModel() { return Build.MODEL; }
    public String getDeviceName() { return getDeviceModel(); }
    public String getOsVersion() { return Build.VERSION.RELEASE; }
    public String getDeviceVersion() { return getOsVersion(); }
    public Handler getHandler() { return getAppHandler(); }
    // 数据版本（更新计数），用于判断列表等数据是否需要重新载入
    public String getParamStr(String key) { return Integer.toString(getUpdateCounter(key)); }
    /**
     * Returns the update counter for the key as text, for example "4".
     */
    public String getStoredValue(String key) { return getParamStr(key); }
    public String getDataValue(String name) { return getCityInfo(name); }
    public void setDataValue(String name, String value) { putCityObject(name, value); }
    public String getValue(String name) { return getCityInfo(name); }
    public void setValue(String name, Object value) { putCityObject(name, value); }
    public void putParam(String name, Object value) { putCityObject(name, value); }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getAppVersionCode() {
        try {
            return getInstance().getPackageManager().getPackageInfo(getPackageName2(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getCookieHeader() {
        return buildCookieString(null);
    }

    /**
     * Null or empty keys select all three cookies; a single cookie name selects only that one.
     * Parts are joined with "; ", sessionId is sent as JSESSIONID, and attributes are appended
     * only when something was found. Example: only sessionId "abc" with host "host" gives
     * "JSESSIONID=abc;domain=host;path=/;httponly".
     */
    public String buildCookieString(String keys) {
        String retval = "";
        if (keys == null || keys.length() == 0 || "loginETCookie".equals(keys)) {
            String loginETCookie = getCookie("loginETCookie");
            if (loginETCookie != null) {
                if (retval.length() > 0)
                    retval += "; ";
                retval += "";
                retval += loginETCookie;
            }
        }
        if (keys == null || keys.length() == 0 || "loginMXCookie".equals(keys)) {
            String loginMXCookie = getCookie("loginMXCookie");
            if (loginMXCookie != null) {
                if (retval.length() > 0)
                    retval += "; ";
                retval += "";
                retval += loginMXCookie;
            }
        }
        if (keys == null || keys.length() == 0 || "sessionId".equals(keys)) {
            String sessionId = getCookie("sessionId");
            if (sessionId != null) {
                if (retval.length() > 0)
                    retval += "; ";
                retval += "JSESSIONID=" + sessionId;
            }
        }
        if (retval.length() > 0) {
            retval += ";domain=" + getServerHost() + ";path=/;httponly";
        }
        return retval;
    }

}
