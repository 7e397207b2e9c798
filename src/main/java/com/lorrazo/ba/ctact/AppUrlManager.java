package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.LibLoaderScanner;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.login.LogoutManager;
import com.lorrazo.ba.util.CtRuntimeCancelException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUrlManager {
    // 打开GPS设置后要继续执行的URL的保存键
    public final static String CLICK_TARGET_URL = "Click_Target_Url";

    /**
     * Cached application Resources and package name. They stay null and empty until initRes runs
     * while a UserApp instance exists. Every resolver calls initRes first, so they are filled on
     * first use rather than at class load.
     */
    private static Resources ress = null;
    private static String pkgName = "";
    // 注册的URL处理器，按注册的逆序尝试
    private static List<AppUrlParserIntf> urlParsers = new ArrayList<AppUrlParserIntf>();
    private static Map<String, String> actParsers = new HashMap<String, String>();
    // 转换映射到act://或特定URL的URL
    private static Map<String, String> urlReplaces = new HashMap<String, String>();

    /**
     * HashMap put, so registering the same prefix again replaces the earlier class name.
     */
    public static void registerActParser(String prefix, String javaClass) {
        actParsers.put(prefix, javaClass);
    }

    /**
     * soUrl is matched as a plain string prefix, and whatever follows it is appended to dsUrl as
     * query text. Every matching key is applied in turn to the already rewritten URL, in HashMap
     * iteration order, which is unspecified.
     */
    public static void registerUrlReplacer(String soUrl, String dsUrl) {
        urlReplaces.put(soUrl, dsUrl);
    }

    /**
     * Parsers are appended here, and checkRegParsers walks the list backwards, so a parser
     * registered later gets the first chance at a URL.
     */
    public static void registerParser(AppUrlParserIntf parserintf) {
        urlParsers.add(parserintf);
    }

    /**
     * Fills the cache only once. If UserApp has no instance yet, both fields stay unset and the
     * next call tries again.
     */
    public static void initRes() {
        if (ress == null && UserApp.getInstance() != null) {
            ress = UserApp.getInstance().getResources();
            pkgName = UserApp.getInstance().getPackageName();
        }
    }

    public static List<String> getAllUrlInfo() {
        List<String> rlt = new ArrayList<String>();
        rlt.addAll(urlReplaces.keySet());
        for (AppUrlParserIntf urlParser : urlParsers)
            rlt.add(urlParser.getSampleUrl());
        for (String auInfo : actParsers.keySet())
            rlt.add("act://" + auInfo + "/");
        return rlt;
    }

    public static int getAndroidResourceIdOfURL(String url) {
        int rlt = 0;
        if (url == null || url.length() == 0)
            return rlt;
        // Trimming happens after the first check, so a whitespace-only string is caught by the
        // second empty check.
        url = url.trim();
        if (url == null || url.length() == 0)
            return rlt;
        initRes();
        if (ress == null)
            return rlt;
        // 前缀必须是res://
        if (!url.startsWith("res://"))
            return rlt;
        url = url.substring(6);
        // 分析指定的包名称
        String pkgname = AppUrlManager.pkgName;
        int pos = url.indexOf(':');
        // pos > 0 needs at least one character before the colon; a colon in the first position
        // stays part of the name.
        if (pos > 0) {
            pkgname = url.substring(0, pos);
            url = url.substring(pos + 1);
        }
        // 分析指定的资源类型
        String restype = null;
        pos = url.indexOf('/');
        // Without a slash the type stays null, and the remaining text is passed to getIdentifier
        // as the name with a null type.
        if (pos > 0) {
            restype = url.substring(0, pos);
            url = url.substring(pos + 1);
        }
        rlt = ress.getIdentifier(url, restype, pkgname);
        return rlt;
    }

    public static boolean startActivity(Context context, String url) {
        boolean rlt = false;
        if (url == null || url.length() == 0 || context == null)
            return rlt;
        initRes(); // 确保资源初始化正确
        // 前缀必须是act://
        if (!url.startsWith("act://"))
            return rlt;
        // Keeps the untouched URL so the not-found toast can show exactly what the caller passed.
        final String fullUrl = url;
        url = url.substring(6); // act://a.b.c/xxxxxxx
        // 分析指定的包名称
        int pos = url.indexOf(':');
        int spos = url.indexOf('/');
        if (spos > 0 && pos > 0 && pos > spos)
            pos = -1;
        String pkgname = AppUrlManager.pkgName;
        if (pos > 0) {
            pkgname = url.substring(0, pos);
            url = url.substring(pos + 1);
        }
        // 从URL中分析参数
        Map<String, Object> paramMap = NetUtil.getUrlParams(url);
        // 看url是否带参数
        pos = url.indexOf('/');
        String acttype = null;
        if (pos > 0) {
            acttype = url.substring(0, pos);

        } else
            acttype = url;
        // A leading dot makes the name relative to the package. For example, .Main with package
        // com.x becomes com.x.Main.
        if (url.charAt(0) == '.') // 说明 action不完整
            acttype = pkgname + acttype;

        String className = null;
        // 内置的5个Intent常量作为默认值，其它的需要特殊设定
        if (acttype.equals(Intent.ACTION_VIEW) || acttype.equals("view")) {
            acttype = Intent.ACTION_VIEW;
            className = null;
        } else if (acttype.equals(Intent.ACTION_DIAL)) {
            className = null;
        } else if (acttype.equals(Intent.ACTION_CALL)) {
            className = null;
        } else if (acttype.equals(Intent.ACTION_SENDTO)) {
            className = null;
        } else if (acttype.equals(Intent.ACTION_SEND)) {
            className = null;
        } else { // 如果acttype不是常用的5项，认为它是特定的Activity
            className = acttype;
            acttype = Intent.ACTION_VIEW;
        }
        // The IntentType and Uri parameters set the intent's type and data. putParamMapToIntent
        // skips both, so they never become extras.
        String strType = (String) paramMap.get("IntentType");
        String strUri = (String) paramMap.get("Uri");
        Uri uri = null;
        if (strUri != null && strUri.length() > 0)
            uri = Uri.parse(strUri);

        Intent intent = null;
        if (uri != null)
            intent = new Intent(acttype, uri);
        else
            intent = new Intent(acttype);
        if (strType != null && strType.length() > 0)
            intent.setType(strType);
        // The alias lookup also runs when className is null, because HashMap accepts a null key
        // and simply returns null for it.
        if (actParsers.get(className) != null)
            className = actParsers.get(className);
        if ("ct".equals(className)) // 通用UI框架
            className = "com.lorrazo.ba.ctact.CtActivity";
        if ("cturl".equals(className)) // 从URL获取UI框架
            className = "com.lorrazo.ba.ctact.CtUrlDataActivity";
        if ("cv".equals(className)) // 通用Coverview框架
            className = "com.lorrazo.ba.ctact.CvActivity";
        if ("cvt".equals(className)) // 通用Coverview框架
            className = "com.lorrazo.ba.ctact.CvtActivity";
        // An explicit component always uses pkgname, which defaults to the application's own
        // package when the URL names none.
        if (className != null) {
            intent.setClassName(pkgname, className);
        }
        putParamMapToIntent(paramMap, intent);
        // 当ACT找不到的时候，提示后直接返回，不会执行到后面。
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            UserApp.logAndShowToast(context,
                    UserApp.formatResString("ba_appurl_object_not_found", "未找到对象%s", fullUrl));
            rlt = false;
            return rlt;
        }
        try {
            // if the act is startActivityForResult
            if (paramMap.containsKey("actRequestCode") && context instanceof Activity) {
                int actRequestCode = DataUtil.toInt(paramMap.get("actRequestCode"));
                ((Activity) context).startActivityForResult(intent, actRequestCode);
            } else // normal start activity
                context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            UserApp.logAndShowToast(context, UserApp.formatResString("ba_appurl_exec_error", "执行出错：%s", e.getMessage()));
        }
        // Reaches here even after a caught start failure, so true means that a start was tried,
        // not that it succeeded.
        rlt = true;
        return rlt;
    }

    public static Intent getActUrlIntent(Context context, String url) {
        Intent rlt = null;
        if (url == null || url.length() == 0)
            return rlt;
        for (Map.Entry<String, String> replacer : urlReplaces.entrySet()) {
            if (!url.startsWith(replacer.getKey()))
                continue;
            String params = url.substring(replacer.getKey().length());
            String sNewUrl = replacer.getValue();
            if (params != null && params.length() > 0) {
                if (sNewUrl.indexOf('?') > 0) { // 有参数了
                    if (params.startsWith("?")) // 以?开头
                        url = sNewUrl + "&" + params.substring(1);
                    else if (params.startsWith("&"))
                        url = sNewUrl + params;
                    else
                        url = sNewUrl + "&" + params;
                } else { // 尚无参数
                    if (params.startsWith("?"))
                        url = sNewUrl + params;
                    else
                        url = sNewUrl + "?" + params;
                }
            } else
                url = sNewUrl;
        }
        // Expression expansion runs after replacement, so replacement targets may themselves
        // contain expressions.
        url = CtActEnvHelper.checkSpecValueEx(context, url, null, null, true);
        if (url == null || url.length() == 0)
            return rlt;
        // The context is checked only after expansion has already been given it.
        if (url == null || url.length() == 0 || context == null)
            return rlt;
        initRes(); // 确保资源初始化正确
        // 前缀必须是act://
        if (!url.startsWith("act://"))
            return rlt;
        url = url.substring(6); // act://a.b.c/xxxxxxx
        // 分析指定的包名称
        int pos = url.indexOf(':');
        int spos = url.indexOf('/');
        if (spos > 0 && pos > 0 && pos > spos)
            pos = -1;
        String pkgname = AppUrlManager.pkgName;
        if (pos > 0) {
            pkgname = url.substring(0, pos);
            url = url.substring(pos + 1);
        }
        // 从URL中分析参数
        Map<String, Object> paramMap = NetUtil.getUrlParams(url);
        // 看url是否带参数
        pos = url.indexOf('/');
        String acttype = null;
        if (pos > 0) {
            acttype = url.substring(0, pos);

        } else
            acttype = url;
        if (url.charAt(0) == '.') // 说明 action不完整
            acttype = pkgname + acttype;

        String className = null;
        // 内置的5个Intent常量作为默认值，其它的需要特殊设定
        if (acttype.equals(Intent.ACTION_VIEW) || acttype.equals("view")) {
            acttype = Intent.ACTION_VIEW;
            className = null;
        } else if (acttype.equals(Intent.ACTION_DIAL)) {
            className = null;
        } else if (acttype.equals(Intent.ACTION_CALL)) {
            className = null;
        } else if (acttype.equals(Intent.ACTION_SENDTO)) {
            className = null;
        } else if (acttype.equals(Intent.ACTION_SEND)) {
            className = null;
        } else { // 如果acttype不是常用的5项，认为它是特定的Activity
            className = acttype;
            acttype = Intent.ACTION_VIEW;
        }
        String strType = (String) paramMap.get("IntentType");
        String strUri = (String) paramMap.get("Uri");
        Uri uri = null;
        if (strUri != null && strUri.length() > 0)
            uri = Uri.parse(strUri);

        Intent intent = null;
        if (uri != null)
            intent = new Intent(acttype, uri);
        else
            intent = new Intent(acttype);
        if (strType != null && strType.length() > 0)
            intent.setType(strType);
        if (actParsers.get(className) != null)
            className = actParsers.get(className);
        if ("ct".equals(className)) // 通用UI框架
            className = "com.lorrazo.ba.ctact.CtActivity";
        if ("cturl".equals(className)) // 从URL获取UI框架
            className = "com.lorrazo.ba.ctact.CtUrlDataActivity";
        if ("cv".equals(className)) // 通用Coverview框架
            className = "com.lorrazo.ba.ctact.CvActivity";
        if ("cvt".equals(className)) // 通用Coverview框架
            className = "com.lorrazo.ba.ctact.CvtActivity";
        if (className != null) {
            intent.setClassName(pkgname, className);
        }
        putParamMapToIntent(paramMap, intent);
        rlt = intent;
        return rlt;
    }

    /**
     * Shortcut that parses the URL's query and copies it into the intent as extras.
     */
    public static void putUrlParamToIntent(String url, Intent intent) {
        Map<String, Object> paramMap = NetUtil.getUrlParams(url);
        putParamMapToIntent(paramMap, intent);
    }

    /**
     * Copies each parameter into an extra. String values carrying a (Integer), (Double) or
     * (Boolean) prefix become typed extras; for example "(Integer)42" is stored as the int 42. A
     * value that does not parse throws NumberFormatException out to the caller.
     */
    public static void putParamMapToIntent(Map<String, Object> paramMap, Intent intent) {
        for (String key : paramMap.keySet()) {
            // MAP字段对应Bundle字段的时候不处理
            if (key.equals("IntentType") || key.equals("Uri"))
                continue;
            String value = DataUtil.toStr(paramMap.get(key));
            // A null value is still stored under its key, as a null String extra.
            if (value == null) {
                intent.putExtra(key, value);
                continue;
            }
            // The substring offsets are the prefix lengths: 9 for (Integer), 8 for (Double) and 9
            // for (Boolean).
            if (value.startsWith("(Integer)"))
                intent.putExtra(key, Integer.parseInt(value.substring(9)));
            else if (value.startsWith("(Double)"))
                intent.putExtra(key, Double.parseDouble(value.substring(8)));
            else if (value.startsWith("(Boolean)"))
                intent.putExtra(key, Boolean.parseBoolean(value.substring(9)));
            else
                intent.putExtra(key, value);

        }
    }

    /**
     * Copies intent extras into the map as strings. The exceptions are addparam and addparam_*
     * keys (case-insensitive), which are gathered into one query string stored under extraParams.
     * addparam is appended raw, while addparam_* keys go through NetUtil.addUrlParam.
     */
    public static void putIntentToParamMap(Intent intent, Map<String, Object> paramMap) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // The builder starts as "?" and its first character is dropped at the end. If nothing
            // was added, the result is empty and extraParams is not stored.
            String extraParams = "?";
            for (String key : extras.keySet()) {
                if (key.equalsIgnoreCase("addparam"))
                    extraParams += "&addparam=" + DataUtil.toStr(extras.get(key));
                else if (key.toLowerCase().startsWith("addparam_"))
                    extraParams = NetUtil.addUrlParam(extraParams, key, DataUtil.toStr(extras.get(key)));
                else
                    paramMap.put(key, DataUtil.toStr(extras.get(key)));
            }
            if (extraParams.length() > 0)
                extraParams = extraParams.substring(1);
            if (extraParams.length() > 0)
                paramMap.put("extraParams", extraParams);
        }

    }

    public static boolean sendBroadCast(Context context, String url) {
        boolean rlt = false;
        if (url == null || url.length() == 0 || context == null)
            return rlt;
        initRes(); // 确保资源初始化正确
        // 前缀必须是broadcast://
        if (!url.startsWith("broadcast://"))
            return rlt;
        url = url.substring(12); // broadcast://a.b.c/xxxxxxx
        // 看url是否带参数
        int pos = url.indexOf('/');
        String acttype = null;
        if (pos > 0) {
            acttype = url.substring(0, pos);
        } else
            acttype = url;
        // 从URL中分析参数
        Map<String, Object> paramMap = NetUtil.getUrlParams(url);
        Intent intent = new Intent(acttype);
        putParamMapToIntent(paramMap, intent);
        try {
            context.sendBroadcast(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            UserApp.showShortToast(context, UserApp.formatResString("ba_appurl_exec_error", "执行出错：%s", e.getMessage()));
        }
        rlt = true;
        return rlt;
    }

    /**
     * Opens a raw URI with ACTION_VIEW. Returns false without a toast when nothing resolves,
     * leaving the message to the caller, and true once a start has been attempted.
     */
    public static boolean startUri(Context context, String url) {
        boolean rlt = false;
        if (url == null || url.length() == 0 || context == null)
            return rlt;
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return rlt;
        }
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            UserApp.logAndShowToast(context,
                    UserApp.formatResString("ba_appurl_exec_url_error", "执行URL出错 - %s ：%s", url, e.getMessage()));
        }
        rlt = true;
        return rlt;
    }

    public static boolean gotoURL(final Context context, final View view, String url) {
        boolean rlt = false;
        while (true) {
            if (url == null || url.length() == 0)
                return rlt;
            for (Map.Entry<String, String> replacer : urlReplaces.entrySet()) {
                if (!url.startsWith(replacer.getKey()))
                    continue;
                String params = url.substring(replacer.getKey().length());
                String sNewUrl = replacer.getValue();
                if (params != null && params.length() > 0) {
                    if (sNewUrl.indexOf('?') > 0) { // 有参数了
                        if (params.startsWith("?")) // 以?开头
                            url = sNewUrl + "&" + params.substring(1);
                        else if (params.startsWith("&"))
                            url = sNewUrl + params;
                        else
                            url = sNewUrl + "&" + params;
                    } else { // 尚无参数
                        if (params.startsWith("?"))
                            url = sNewUrl + params;
                        else
                            url = sNewUrl + "?" + params;
                    }
                } else
                    url = sNewUrl;
            }
            // 检查url是否需要通过值表达式进一步转换
            url = CtActEnvHelper.checkSpecValueEx(context, url, null, null, true);
            // Requires a live UserApp instance. An empty or null result means the URL was consumed
            // or rejected, and false is returned.
            String newUrl = UserApp.getInstance().handleUrlCall(context, view, url);
            if (newUrl == null || newUrl.length() == 0)
                return rlt;
            UserApp.logDebug("gotourl: " + newUrl);
            // True here means a dialog, login prompt or failed cv_execwhen condition has taken
            // over, and nothing else runs now.
            if (checkCvUrlTips(context, view, newUrl))
                return true;
            if (checkRegParsers(context, newUrl))
                return true;

            if (newUrl.startsWith("act://")) {
                return startActivity(context, newUrl);
            }
            if (newUrl.startsWith("broadcast://")) {
                return sendBroadCast(context, newUrl);
            }

            if (newUrl.startsWith("cmd://")) {
                rlt = executeCmdUrl(context, view, newUrl);
                if (!rlt)
                    UserApp.showShortToast(context,
                            UserApp.formatResString("ba_appurl_cmd_url_not_supported", "不支持的cmdURL - %s", newUrl));
                return rlt;
            }
            if (newUrl.startsWith("app://gotourl/")) {
                url = NetUtil.getUrlParam(newUrl, "url");
                continue;
            }
            if (newUrl.startsWith("nop://"))
                return true;

            if (newUrl.startsWith("uri://")) {
                if (!startUri(context, newUrl.substring(6)))
                    UserApp.logAndShowToast(context,
                            UserApp.formatResString("ba_appurl_uri_not_found", "未找到URI的执行方式 - %s", newUrl));
                return true;
            }

            // As a last resort any remaining string is tried as a view URI. If that fails, a toast
            // is shown and the loop exits with rlt still false.
            if (startUri(context, newUrl))
                return true;
            UserApp.logAndShowToast(context,
                    UserApp.formatResString("ba_appurl_url_not_supported", "不支持的URL - %s", newUrl));
            break;
        }
        return rlt;
    }

    /**
     * Checks the control parameters in a fixed order: checkLogin, then cv_confirm, cv_tip,
     * cv_execwhen and finally cv_finish_parent. It returns true when it has taken over the URL.
     * Each dialog button removes its own parameter and calls gotoURL again, so the next parameter
     * in the order is examined on that later pass.
     */
    public static boolean checkCvUrlTips(final Context context, final View view, String url) {
        boolean rlt = false;
        String preCondition = null;
        String checkType = NetUtil.getUrlParam(url, "checkLogin");
        if (checkType != null && checkType.length() > 0) {
            // Any non-empty checkLogin value requires a logged-in user. The value 6 additionally
            // requires a valid session.
            if (!UserApp.getInstance().isLoggedIn()) {
                // 用户尚未登录，提示是否进行登录
                showLoginForm(context, url, checkType);
                return true;
            } else if ("6".equals(checkType) && !UserApp.getInstance().isSessionValid()) {
                showLoginForm(context, url, checkType);
                return true;
            }

        }

        checkType = NetUtil.getUrlParam(url, "cv_confirm");
        if (checkType != null && checkType.length() > 0) {
            // The parameter is removed before re-dispatch; otherwise the confirm dialog would
            // appear again on every pass.
            final String nextUrl = NetUtil.removeUrlParam(url, "cv_confirm");
            AlertDialog.Builder dlg = UserApp.createAlertBuilder(context);
            dlg.setMessage(checkType);
            DialogInterface.OnClickListener idl = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 准备执行关联的URL
                    UserApp.dismissDialog(dialog);
                    AppUrlManager.gotoURL(context, view, nextUrl);
                }
            };
            dlg.setPositiveButton(UserApp.getResString("ba_btn_ok"), idl);
            dlg.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
            UserApp.showDialog(dlg.create());
            return true;
        }

        checkType = NetUtil.getUrlParam(url, "cv_tip");
        if (checkType != null && checkType.length() > 0) {
            // A tip has only an OK button. The URL continues only when that button is pressed.
            final String nextUrl = NetUtil.removeUrlParam(url, "cv_tip");
            AlertDialog.Builder dlg = UserApp.createAlertBuilder(context);
            dlg.setMessage(checkType);
            DialogInterface.OnClickListener idl = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 准备执行关联的URL
                    UserApp.dismissDialog(dialog);
                    AppUrlManager.gotoURL(context, view, nextUrl);
                }
            };
            dlg.setPositiveButton(UserApp.getResString("ba_btn_ok"), idl);
            UserApp.showDialog(dlg.create());
            return true;
        }
        preCondition = NetUtil.getUrlParam(url, "cv_execwhen");
        // Present even with an empty value, the condition is evaluated. A false result returns
        // true, which silently consumes the URL.
        if (preCondition != null) {
            preCondition = CtActEnvHelper.trimExprVal(preCondition);
            rlt = CtAcExprHelper.evalExpr(preCondition);
            // 如果执行条件不满足
            if (!rlt)
                return true;
        }
        rlt = false;
        // cv_finish_parent=1 finishes the current activity, yet false is still returned. Dispatch
        // therefore continues and launches the target from the activity that is finishing.
        checkType = NetUtil.getUrlParam(url, "cv_finish_parent");
        if (checkType != null && "1".equals(checkType) && context instanceof Activity)
            ((Activity) context).finish();
        return rlt;
    }

    /**
     * Walks from the last registered parser to the first and stops at the first one that handles
     * the URL.
     */
    public static boolean checkRegParsers(Context context, String newUrl) {
        boolean rlt = false;
        for (int i = urlParsers.size() - 1; i >= 0; i--)
            if (urlParsers.get(i).gotoUrl(context, newUrl)) {
                rlt = true;
                break;
            }
        return rlt;
    }

    public static boolean showLoginError(Context context, String errMsg) {
        boolean rlt = false;
        if (errMsg.indexOf("请重新登录") >= 0 || errMsg.indexOf("please relogin") >= 0) {
            // 要求登录的情况，执行登出
            LogoutManager.startLogout(context, false, new LogoutManager.LogoutListener() {

                @Override
                public void afterLogout() {
                    UserApp.getInstance().resetUserInfo();
                    UserApp.getInstance().saveUserInfo();
                }

            });
            final Context ctx = context;
            AlertDialog.Builder dlg = UserApp.createAlertBuilder(context);
            dlg.setTitle(UserApp.getResString("ba_msg_error"));
            dlg.setMessage(errMsg);
            dlg.setPositiveButton(UserApp.getResString("ba_btn_login"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 准备执行关联的URL
                    UserApp.dismissDialog(dialog);
                    AppUrlManager.gotoURL(ctx, null, "app://login/");
                }
            });
            dlg.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
            UserApp.showDialog(dlg.create());
            rlt = true;
        }

        return rlt;
    }

    /**
     * The dialog title comes from the URL's checkLoginName parameter, with a default filled in by
     * showLoginFormEx.
     */
    public static void showLoginForm(final Context context, final String url, String checkType) {
        String loginTitle = NetUtil.getUrlParam(url, "checkLoginName");
        showLoginFormEx(context, url, checkType, loginTitle);
    }

    /**
     * The checkType codes mean the following. 1: prompt, then log in and return to the original
     * URL. 4: prompt, and return only when redirect=1. 2: alert only. 3: choose between logging in
     * now, continuing without login, or cancelling. 5: go straight to login with no return. 6: go
     * straight to login and return. Any other value shows nothing, while checkCvUrlTips has still
     * returned true.
     */
    public static void showLoginFormEx(final Context context, final String url, String checkType, String loginTitle) {
        if (loginTitle == null || loginTitle.length() == 0)
            loginTitle = UserApp.getResStringOrDefault("ba_appurl_not_logged_in", "尚未登录");
        // 用户尚未登录，提示是否进行登录
        if ("1".equals(checkType)) // 登录后返回到原页面
        {
            AlertDialog.Builder dlg = UserApp.createAlertBuilder(context);
            dlg.setTitle(loginTitle);
            dlg.setMessage(UserApp.getResStringOrDefault("ba_appurl_please_login_first", "此功能需要登录后才能使用，请先执行登录操作"));
            dlg.setPositiveButton(UserApp.getResString("ba_btn_login"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 准备执行关联的URL
                    UserApp.dismissDialog(dialog);
                    String loginUrl = "app://login/";
                    if (url != null && url.length() > 0) {
                        // The return URL keeps checkLogin. After a successful login that check
                        // passes, so the original action runs.
                        loginUrl = NetUtil.addUrlParam(loginUrl, "returnurl", url);
                    }
                    AppUrlManager.gotoURL(context, null, loginUrl);
                }
            });
            dlg.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
            UserApp.showDialog(dlg.create());
        } else if ("4".equals(checkType)) { // 登录后按redirect参数决定是否返回
            AlertDialog.Builder dlg = UserApp.createAlertBuilder(context);
            dlg.setTitle(loginTitle);
            dlg.setMessage(UserApp.getResStringOrDefault("ba_appurl_please_login_first", "此功能需要登录后才能使用，请先执行登录操作"));
            dlg.setPositiveButton("登录", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 准备执行关联的URL
                    UserApp.dismissDialog(dialog);
                    String loginUrl = "app://login/";
                    String redirect = NetUtil.getUrlParam(url, "redirect");
                    if (redirect != null && redirect.equals("1")) {
                        // checkLogin and redirect are both removed, so the URL replayed after
                        // login is not gated again.
                        String sCmd = NetUtil.removeUrlParam(url, "checkLogin");
                        sCmd = NetUtil.removeUrlParam(sCmd, "redirect");
                        loginUrl = NetUtil.addUrlParam(loginUrl, "returnurl", sCmd);
                    }
                    AppUrlManager.gotoURL(context, null, loginUrl);
                }
            });
            dlg.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
            UserApp.showDialog(dlg.create());
        } else if ("2".equals(checkType)) { // 警告对话框，点确定后返回
            UserApp.showAlert(context, loginTitle, UserApp.getResStringOrDefault("ba_appurl_function_need_login", "此功能需要登录后才能使用"));
        } else if ("3".equals(checkType)) { // 可选择立即登录或暂不登录继续执行
            AlertDialog.Builder dlg = UserApp.createAlertBuilder(context);
            dlg.setTitle(loginTitle);
            dlg.setMessage(UserApp.getResStringOrDefault("ba_appurl_full_function_need_login", "此功能需要登录后才能完全使用，未登录状态下只能完成部分操作"));
            dlg.setPositiveButton(UserApp.getResStringOrDefault("ba_appurl_btn_login_now","立即登录"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 准备执行关联的URL
                    UserApp.dismissDialog(dialog);
                    String loginUrl = "app://login/";
                    if (url != null && url.length() > 0)
                        loginUrl = NetUtil.addUrlParam(loginUrl, "returnurl", url);
                    AppUrlManager.gotoURL(context, null, loginUrl);
                }
            });
            dlg.setNeutralButton(UserApp.getResStringOrDefault("ba_appurl_btn_login_later","暂不登录"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 准备执行关联的URL
                    UserApp.dismissDialog(dialog);
                    if (url != null && url.length() > 0) {
                        // Continuing without login replays the URL with checkLogin removed, so it
                        // is not asked again.
                        String oldUrl = NetUtil.removeUrlParam(url, "checkLogin");
                        AppUrlManager.gotoURL(context, null, oldUrl);
                    }
                }
            });
            dlg.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
            UserApp.showDialog(dlg.create());
        }else if("5".equals(checkType) || "6".equals(checkType)) { // 不显示对话框，直接跳转到登录页
            String loginUrl = "app://login/";
            if ("6".equals(checkType) && url != null && url.length() > 0)
                loginUrl = NetUtil.addUrlParam(loginUrl, "returnurl", url);
            gotoURL(context, null, loginUrl);
        }
    }

    public static boolean executeCmdUrl(final Context context, final View view, String url) {
        boolean rlt = false;
        if (url == null || url.length() == 0)
            return rlt;
        final Activity act = (context instanceof Activity) ? (Activity) context : null;
        // These three forms all finish the activity. True is returned even when there is no
        // Activity to finish.
        if (url.equals("cmd://activity/finish") || url.equals("cmd://return/") || url.equals("cmd://finish/")) {
            // 结束当前的Activity
            if (context instanceof Activity) {
                act.finish();
            }
            rlt = true;
        } else if (url.startsWith("cmd://alert/")) {
            String sMsg = NetUtil.getUrlParam(url, "msg");
            String sTitle = NetUtil.getUrlParam(url, "title");
            if (sMsg != null && sMsg.length() > 0) {
                // In user text, "#13" is turned into a newline. The same rule applies to sms,
                // sendmsg, hint, toast and settingdialog.
                sMsg = sMsg.replaceAll("#13", "\n");
                UserApp.showAlert(context, sTitle, sMsg);
            }
            rlt = true;
        } else if (url.startsWith("cmd://dialing/")) {
            String sTo = NetUtil.getUrlParam(url, "to");
            // A missing "to" parameter opens the dialer with an empty number.
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (sTo == null ? "" : sTo))));
            rlt = true;
        } else if (url.startsWith("cmd://sendsms/")) {
            String sTo = NetUtil.getUrlParam(url, "to");
            String sMsg = NetUtil.getUrlParam(url, "msg");
            if (sMsg != null)
                sMsg = sMsg.replaceAll("#13", "\n");
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (sTo == null ? "" : sTo)));
            intent.putExtra("sms_body", sMsg);
            context.startActivity(intent);
            rlt = true;
        } else if (url.startsWith("cmd://sendmsg/")) {
            String sTitle = NetUtil.getUrlParam(url, "title");
            String sMsg = NetUtil.getUrlParam(url, "msg");
            if (sMsg != null)
                sMsg = sMsg.replaceAll("#13", "\n");
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain"); // 纯文本
            intent.putExtra(Intent.EXTRA_SUBJECT, sTitle);
            intent.putExtra(Intent.EXTRA_TEXT, sMsg);
            context.startActivity(intent);
            rlt = true;
        } else if (url.startsWith("cmd://abort_if/")) {
            // 判断条件是否成立，如果成立立即中断
            String test = NetUtil.getUrlParam(url, "test");
            // When the test expression is true, a CtRuntimeCancelException is thrown. Neither this
            // method nor gotoURL catches it, so it propagates to whoever called gotoURL.
            if (test != null && CtAcExprHelper.evalExpr(CtActEnvHelper.trimExprVal(test))) {
                RuntimeException e = new CtRuntimeCancelException("ABORT");
                throw (e);
            }
            rlt = true;
        } else if (url.startsWith("cmd://hint/")) {
            String sMsg = NetUtil.getUrlParam(url, "msg");
            if (sMsg != null && sMsg.length() > 0) {
                sMsg = sMsg.replaceAll("#13", "\n");
                UserApp.showShortToast(((Activity) context), sMsg);
            }
            rlt = true;
        } else if (url.startsWith("cmd://toast/")) {
            String sMsg = NetUtil.getUrlParam(url, "msg");
            if (sMsg != null && sMsg.length() > 0) {
                sMsg = sMsg.replaceAll("#13", "\n");
                UserApp.showMessage(sMsg);
            }
            rlt = true;
        } else if (url.startsWith("cmd://settingdialog/")) { // 需要用户手动选择的内容
            String type = NetUtil.getUrlParam(url, "type");
            String sMsg = NetUtil.getUrlParam(url, "msg");
            if (sMsg != null)
                sMsg = sMsg.replaceAll("#13", "\n");
            String title = NetUtil.getUrlParam(url, "title");
            String sTarget = NetUtil.getUrlParam(url, "target");
            // The dialog appears only when type is gps, msg is non-empty and GPS is off; every
            // other case goes straight to target. Because of short-circuiting, isCheckGpsOpen, and
            // so act, is reached only for the gps type with a message.
            if (sMsg == null || sMsg.length() <= 0 || !"gps".equalsIgnoreCase(type) || isCheckGpsOpen(act)) {
                rlt = true;
                AppUrlManager.gotoURL(context, view, sTarget);
                return rlt;
            }

            showSettingDialogMessage(type, title, sMsg, sTarget, act);
            rlt = true;

        } else if (url.startsWith("cmd://finish/")) {
            finishAct(act);
            rlt = true;
        } else if (url.startsWith("cmd://finish_result/")) {
            // Every URL parameter becomes a string extra of a RESULT_OK result, and then the
            // activity finishes.
            Map<String, Object> paramMap = NetUtil.getUrlParams(url);
            Intent res = new Intent();
            for (String key : paramMap.keySet()) {
                res.putExtra(key, DataUtil.toStr(paramMap.get(key)));
            }
            act.setResult(Activity.RESULT_OK, res);
            finishAct(act);
            return true;
        } else if (url.startsWith("cmd://showview/")) { // 显示视图元素
            String id = NetUtil.getUrlParam(url, "id");
            String showHide = NetUtil.getUrlParam(url, "value");
            if (id != null && id.length() > 0) {
                String sAll = NetUtil.getUrlParam(url, "all");
                if (sAll != null && "1".equals(sAll)) {
                    CtActEnvHelper.ShowOrHideViewById(act, view, id, 1);
                } else {
                    View view1 = CtActEnvHelper.findActSubviewOfCtName(act, view, id);
                    if (view1 != null) {
                        if ("toggle".equals(showHide)) { // 如果是显示则隐藏，否则相反
                            if (view1.getVisibility() == View.VISIBLE) {
                                // 如果是显示的就换成隐藏
                                view1.setVisibility(View.GONE);
                            } else {
                                view1.setVisibility(View.VISIBLE);
                            }
                        } else
                            view1.setVisibility(("0".equals(showHide) ? View.GONE : View.VISIBLE));
                    }
                }
            } else {
                id = NetUtil.getUrlParam(url, "tag");
                if (id != null && id.length() > 0) {
                    View view1 = CtActEnvHelper.findViewByTag(view, id);
                    if (view1 != null)
                        if ("toggle".equals(showHide)) { // 如果是显示则隐藏，否则相反
                            if (view1.getVisibility() == View.VISIBLE) {
                                // 如果是显示的就换成隐藏
                                view1.setVisibility(View.GONE);
                            } else {
                                view1.setVisibility(View.VISIBLE);
                            }
                        } else
                            view1.setVisibility(("0".equals(showHide) ? View.GONE : View.VISIBLE));
                }
            }
            // 多个元素的显示/隐藏设置
            while (true) {
                id = NetUtil.getUrlParam(url, "idvalue");
                if (id == null)
                    break;
                // 格式为 id:value,分别表示元素的id以及可视化值
                int nPos = id.indexOf(':');
                if (nPos > 0) {
                    String sId = id.substring(0, nPos);
                    String sValue = id.substring(nPos + 1);
                    View view1 = CtActEnvHelper.findActSubviewOfCtName(act, view, sId);
                    if (view1 != null)
                        if ("toggle".equals(showHide)) { // 如果是显示则隐藏，否则相反
                            if (view1.getVisibility() == View.VISIBLE) {
                                // 如果是显示的就换成隐藏
                                view1.setVisibility(View.GONE);
                            } else {
                                view1.setVisibility(View.VISIBLE);
                            }
                        } else
                            view1.setVisibility(("0".equals(sValue) ? View.GONE : View.VISIBLE));

                }
                url = NetUtil.removeUrlParam(url, "idvalue");
            }

            rlt = true;
        } else if (url.startsWith("cmd://hideview/")) {
            String id = NetUtil.getUrlParam(url, "id");
            if (id != null && id.length() > 0) {
                String sAll = NetUtil.getUrlParam(url, "all");
                if (sAll != null && "1".equals(sAll)) {
                    CtActEnvHelper.ShowOrHideViewById(act, view, id, 0);
                } else {
                    View view1 = CtActEnvHelper.findActSubviewOfCtName(act, view, id);
                    if (view1 != null)
                        view1.setVisibility(View.GONE);
                }
            } else {
                id = NetUtil.getUrlParam(url, "tag");
                if (id != null && id.length() > 0) {
                    View view1 = CtActEnvHelper.findViewByTag(view, id);
                    if (view1 != null)
                        view1.setVisibility(View.GONE);
                }
            }

            rlt = true;
        } else if (url.startsWith("cmd://setview/")) {
            CtActEnvHelper.execSetViewCmd(act, view, url, null, null, null);
            rlt = true;
        } else if (url.startsWith("cmd://focusview/")) { // 聚焦某个元素
            String id = NetUtil.getUrlParam(url, "id");
            if (id != null && id.length() > 0) {
                View view1 = CtActEnvHelper.findActSubviewOfCtName(act, view, id);
                if (view1 != null && (view1 instanceof View))
                    ((View) view1).requestFocus();
            }
            rlt = true;
        } else if (url.startsWith("cmd://hidekeyboard/") || url.startsWith("cmd://hidekb/")) { // 隐藏系统键盘

            // With an id, the keyboard is hidden for that view's window; otherwise it is hidden
            // for the currently focused view using HIDE_NOT_ALWAYS. Without an Activity nothing
            // happens.
            String id = NetUtil.getUrlParam(url, "id");
            if (act != null)
                if (id != null && id.length() > 0) {
                    View view1 = CtActEnvHelper.findActSubviewOfCtName(act, view, id);
                    if (view1 != null) {
                        InputMethodManager ims = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                        ims.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                    }
                } else if (act.getCurrentFocus() != null) {
                    InputMethodManager ims = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                    ims.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            rlt = true;
        } else if (url.startsWith("cmd://showkeyboard/") || url.startsWith("cmd://showkb/")) { // 显示系统键盘
            // The view gets focus before the forced showSoftInput call, so the keyboard attaches
            // to that view.
            String id = NetUtil.getUrlParam(url, "id");
            if (id != null && id.length() > 0) {
                View view1 = CtActEnvHelper.findActSubviewOfCtName(act, view, id);
                if (view1 != null) {
                    InputMethodManager ims = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                    view1.requestFocus();
                    ims.showSoftInput(view1, InputMethodManager.SHOW_FORCED);
                }
            }
            rlt = true;
        } else if (url.startsWith("cmd://clickview/")) { // 模拟点击某个元素
            String id = NetUtil.getUrlParam(url, "id");
            if (id != null && id.length() > 0) {
                View view1 = CtActEnvHelper.findActSubviewOfCtName(act, view, id);
                if (view1 != null && (view1 instanceof View))
                    ((View) view1).performClick();
            }
            rlt = true;

        } else if (url.startsWith("cmd://setgparamvalue/") || url.startsWith("cmd://setgparam/")) {
            // Writes values into UserApp's city info map through the shared execSetMapCmd helper.
            CtActEnvHelper.execSetMapCmd(act, view, url, null, null, UserApp.getInstance().getCityInfoMap(), false);
            rlt = true;
        } else if (url.startsWith("cmd://setshareprefvalue/") || url.startsWith("cmd://setsharepref/")) {
            CtActEnvHelper.execSetSharePrefCmd(act, view, url, null, null);
            rlt = true;
        } else if (url.startsWith("cmd://setintentvalue/") || url.startsWith("cmd://setintent/")) {
            CtActEnvHelper.execSetIntentCmd(act, view, url, null, null);
            rlt = true;
        } else if (url.startsWith("cmd://selectitem/")) {
            // Only shows a dialog. The chosen result arrives later, through returnURLResultData.
            doExecSelectItem(context, view, url);
            rlt = true;
        }
        return rlt;
    }

    /**
     * Builds a selection dialog. Items come from an inline itemList such as {k=v,...}, from
     * GPARAM[name] (a stored global object), or from itemData's itemList, which takes precedence
     * when it parses. Labels are read from nameField and values from valueField. A check_field
     * switches to multi-choice. The context is cast to Activity, so it must be one.
     */
    public static void doExecSelectItem(final Context context, final View view, final String url) {
        final Activity act = (Activity) context;
        String title = NetUtil.getUrlParam(url, "title");
        String msg = NetUtil.getUrlParam(url, "msg");
        String itemList = NetUtil.getUrlParam(url, "itemList");
        if (itemList == null || itemList.length() == 0)
            itemList = NetUtil.getUrlParam(url, "itemlist");
        String itemData = NetUtil.getUrlParam(url, "itemData");
        String nameField = NetUtil.getUrlParam(url, "textfield");
        if (nameField == null || nameField.length() == 0)
            nameField = NetUtil.getUrlParam(url, "name_field");
        String valueField = NetUtil.getUrlParam(url, "valuefield");
        final String checkField = NetUtil.getUrlParam(url, "check_field");
        String cancelButton = NetUtil.getUrlParam(url, "cancelButton");
        final String needResMap = NetUtil.getUrlParam(url, "needResMap");
        // need show a dialog for user to select
        List<Map<String, Object>> itemListData = null;
        if (itemList != null && itemList.length() > 0)
            try {
                if (itemList.startsWith("{") && itemList.endsWith("}")) { // use
                    // string
                    // inline
                    // like
                    // {aa:xx,bb:yy}
                    itemListData = new ArrayList<Map<String, Object>>();
                    // Inline example: {1=Red,2:Blue,Green} yields three items. They are TEXT Red
                    // with VALUE 1, TEXT Blue with VALUE 2, and TEXT Green with no VALUE, whose
                    // value later falls back to its index, "2". valueField becomes VALUE once any
                    // entry has a key. Entries are split on commas, so a label cannot contain a
                    // comma.
                    itemList = itemList.substring(1, itemList.length() - 1);
                    valueField = "TEXT";
                    while (true) {
                        if (itemList == null) {
                            nameField = "TEXT";
                            break;
                        } else if ("".equals(itemList)) {
                            nameField = "TEXT";
                            break;
                        }
                        String one;
                        int sPos = itemList.indexOf(',');
                        if (sPos < 0) {
                            one = itemList;
                            itemList = null;
                        } else {
                            one = itemList.substring(0, sPos);
                            itemList = itemList.substring(sPos + 1);
                        }
                        String kPair = null, vPair = null;
                        sPos = one.indexOf('=');
                        if (sPos < 0)
                            sPos = one.indexOf(':');
                        if (sPos >= 0) {
                            kPair = one.substring(0, sPos);
                            vPair = one.substring(sPos + 1);
                        } else
                            vPair = one;
                        Map<String, Object> medata = new HashMap<String, Object>();
                        medata.put("TEXT", vPair);
                        if (sPos >= 0) {
                            medata.put("VALUE", kPair);
                            valueField = "VALUE";
                        }
                        itemListData.add(medata);
                    }
                } else if (itemList.startsWith("GPARAM[")) {
                    // The bracketed name is looked up with getCityObject, and the object is
                    // converted to a list of maps.
                    String sGParam = DataUtil.extractBetween(itemList, "GPARAM[", "]", true);
                    if (sGParam != null && sGParam.length() > 0) {
                        itemListData = DataUtil.toList(UserApp.getInstance().getCityObject(sGParam));
                    }
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
                UserApp.showShortToast(context, UserApp.formatResString("ba_msg_error_msg", "错误：%s", e1.getMessage()));
                return;
            }
        if (itemData != null && itemData.length() > 0)
            try {
                // When parsed, itemData replaces any list built from itemList above.
                Map<String, Object> dataMap = DataUtil.toMap(itemData);
                if (dataMap != null) {
                    itemListData = DataUtil.toList(dataMap.get("itemList"));
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
                UserApp.showShortToast(context, UserApp.formatResString("ba_msg_error_msg", "错误：%s", e1.getMessage()));
                return;
            }

        if (itemListData == null || itemListData.size() == 0) // 没有要选择的内容，提示无内容
        {
            String emptyHint = NetUtil.getUrlParam(url, "emptyHint");
            if (emptyHint == null || emptyHint.length() == 0)
                emptyHint = UserApp.getResStringOrDefault("ba_appurl_no_item_found", "对不起，没有可选择的内容");
            UserApp.showShortToast(context, emptyHint);
            return;
        }
        // Defaults: labels come from TEXT. Values come from VALUE when the first item has it,
        // otherwise from the same field as the labels.
        if (nameField == null || nameField.length() == 0)
            nameField = "TEXT";
        if (valueField == null || valueField.length() == 0) {
            Map<String, Object> firstItem = itemListData.get(0);
            valueField = firstItem.containsKey("VALUE") ? "VALUE" : nameField;
        }

        // The current value is taken from the view's item_value tag and expanded. The first item
        // whose value equals it is preselected; with no match, item 0 is.
        String curValue = (String) CtActEnvHelper.getTagItemValue(view, "item_value");
        curValue = CtActEnvHelper.checkSpecValue(act, curValue, null, null);
        if (curValue == null)
            curValue = "";
        int selIdx = -1;
        String[] items = new String[itemListData.size()];
        String[] values = new String[itemListData.size()];
        boolean[] checkItems = new boolean[itemListData.size()];
        for (int i = 0; i < itemListData.size(); i++) {
            Map<String, Object> itemData0 = itemListData.get(i);
            items[i] = DataUtil.toStr(itemData0.get(nameField));
            // Null labels become "i:null" and null values become the index, so the dialog arrays
            // never hold nulls.
            if (items[i] == null)
                items[i] = Integer.toString(i) + ":null";
            values[i] = DataUtil.toStr(itemData0.get(valueField));
            if (values[i] == null)
                values[i] = Integer.toString(i);
            if (checkField != null && checkField.length() > 0) // 处理选择字段
            {
                int checkv = DataUtil.toInt(itemData0.get(checkField), 0);
                checkItems[i] = (checkv == 1);
                // The check state is kept as 0 or 1 under checkField + "_new", leaving the
                // original field untouched. The multi-choice listener updates this copy, and OK
                // returns the whole list.
                itemData0.put(checkField + "_new", checkv);
            }
            if (selIdx < 0 && curValue.equals(values[i]))
                selIdx = i;
        }
        if (selIdx < 0)
            selIdx = 0;

        AlertDialog.Builder builder = UserApp.createAlertBuilder((Context) act);
        if (title != null && title.length() > 0)
            builder.setTitle(title);
        if (msg != null && msg.length() > 0)
            builder.setMessage(msg);

        if (checkField != null && checkField.length() > 0) // 处理选择字段
        {
            final List<Map<String, Object>> itemListData1 = itemListData;
            final String okTitle;
            DialogInterface.OnMultiChoiceClickListener mlstener = new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    itemListData1.get(which).put(checkField + "_new", (isChecked ? 1 : 0));
                }
            };
            DialogInterface.OnClickListener lstener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    returnURLResultData(act, view, url, "selectitem_itemlist_datalist", itemListData1);
                }
            };

            builder.setMultiChoiceItems(items, checkItems, mlstener);
            // okButton overrides the positive button label. A Cancel button is added only when
            // cancelButton is given.
            okTitle = NetUtil.getUrlParam(url, "okButton");
            builder.setPositiveButton((okTitle != null && okTitle.length() > 0 ? okTitle
                    : UserApp.getResString("ba_btn_ok")), lstener);
            if (cancelButton != null && cancelButton.length() > 0)
                builder.setNegativeButton(cancelButton, null);
        } else {
            final List<Map<String, Object>> itemListData1 = itemListData;
            DialogInterface.OnClickListener lstener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    UserApp.dismissDialog(dialog);
                    String sVal = values[item];
                    final Map<String, Object> rowMap = itemListData1.get(item);
                    // needResMap=1 returns the whole selected row map; otherwise only the value
                    // string is returned.
                    if ("1".equals(needResMap)) {
                        returnURLResultData(act, view, url, "selectitem_itemlist_datarow", rowMap);
                    } else {
                        returnURLResultData(act, view, url, "selectitem_itemlist_datavalue", sVal);
                    }

                }
            };
            String hideRadioBtn = NetUtil.getUrlParam(url, "hideRadioBox");
            // hideRadioBox=1 shows a plain list without radio buttons, and the preselection is not
            // shown.
            if (hideRadioBtn != null && "1".equals(hideRadioBtn))
                builder.setItems(items, lstener);
            else
                builder.setSingleChoiceItems(items, selIdx, lstener);
            if (cancelButton != null && cancelButton.length() > 0)
                builder.setNegativeButton(cancelButton, null);
        }
        UserApp.showDialog(builder.create());
    }

    /**
     * The urlResType parameter, or failing that reqId, replaces respType. The method then
     * reflectively calls a public onCtUrlResult(String url, String type, Object result, View view)
     * on the context. If the context has no such method, nothing is reported. Unless result is a
     * Throwable, the view named by clickTargetView is clicked afterwards.
     */
    public static void returnURLResultData(Context context, View view, String url, String respType, Object result) {
        String reqId = NetUtil.getUrlParam(url, "urlResType");
        if (reqId == null || reqId.length() == 0)
            reqId = NetUtil.getUrlParam(url, "reqId");
        if (reqId != null && reqId.length() > 0)
            respType = reqId;
        try {
            // getMethod finds only public methods, including inherited ones, so the callback must
            // be declared public.
            Method methHandle = context.getClass().getMethod("onCtUrlResult",
                    new Class<?>[] { String.class, String.class, Object.class, View.class });
            if (methHandle == null)
                return;
            methHandle.invoke(context, new Object[] { url, respType, result, view });
        } catch (NoSuchMethodException ne) {

        } catch (Exception e) {
            e.printStackTrace();
            UserApp.showMessage(UserApp.formatResString("ba_appurl_url_callback_error", "返回URL结果给Activity出错：%s",
                    e.getMessage()));
        }
        if (result instanceof Throwable)
            return;

        String dmview = NetUtil.getUrlParam(url, "clickTargetView");
        if (dmview != null && dmview.length() > 0 && context instanceof Activity) {
            View view1 = CtActEnvHelper.findActSubviewOfCtName((Activity) context, view, dmview);
            if (view1 != null)
                view1.performClick();
        }
    }

    private static void finishAct(Activity act) {
        act.finish();

    }

    /**
     * OK stores the target under CLICK_TARGET_URL and opens location settings. Cancel runs the
     * target right away. Either way the target eventually runs, once with the settings detour and
     * once without.
     */
    static private void showSettingDialogMessage(String type, String title, String msg, final String sTarget,
            final Activity act) {
        AlertDialog.Builder dlg = UserApp.createAlertBuilder((Context) act);
        if (title != null && title.length() > 0)
            dlg.setTitle(title);

        dlg.setMessage(msg);
        dlg.setPositiveButton(UserApp.getResString("ba_btn_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 准备执行关联的URL
                UserApp.dismissDialog(dialog);
                if ("gps".equalsIgnoreCase(type)) {
                    UserApp.getInstance().putCityObject(CLICK_TARGET_URL, sTarget);
                    showGpsOptions(act);
                }
            }
        });
        dlg.setNegativeButton(UserApp.getResString("ba_btn_cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UserApp.dismissDialog(dialog);
                AppUrlManager.gotoURL(act, null, sTarget);
            }
        });
        UserApp.showDialog(dlg.create());
    }

    /**
     * Reports whether the GPS location provider is currently enabled.
     */
    private static boolean isCheckGpsOpen(Activity act) {
        LocationManager lm;
        lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private static void showGpsOptions(Activity act) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); // 位置页面
            // Request code 100 must match the case handled in returnTo.
            act.startActivityForResult(intent, 100);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The hosting activity must forward onActivityResult here. For request code 100, the stored
     * target URL runs whatever the resultCode and whether or not GPS was turned on. The stored
     * value is not cleared.
     */
    public static void returnTo(int requestCode, int resultCode, Intent data, Activity act) {
        switch (requestCode) {
        case 100: {
            String targetUrl = UserApp.getInstance().getCityInfo(CLICK_TARGET_URL);
            AppUrlManager.gotoURL(act, null, targetUrl);
        }
            break;

        }
    }

    public static boolean isUrl(String url) {
        boolean rlt = false;
        if (url == null || url.length() == 0)
            return rlt;
        if (url.startsWith("act://"))
            return true;
        for (AppUrlParserIntf urlParser : urlParsers) {
            if (urlParser.isMyUrl(url))
                return true;
        }
        return rlt;
    }

    /**
     * Lazily cached resource ids, where -1 means not looked up yet. A result of 0 is stored as
     * well and is never looked up again.
     */
    private static int histTagId = -1;
    private static int histLayoutId = -1;
    private static int histContentId = -1;

    public static int getHistoryTagId() {
        if (histTagId == -1)
            histTagId = getAndroidResourceIdOfURL("res://id/history_tag");
        return histTagId;
    }

    public static int getHistoryLayoutId() {
        if (histLayoutId == -1)
            histLayoutId = getAndroidResourceIdOfURL("res://id/history_layout");
        return histLayoutId;
    }

    public static int getHistoryContentId() {
        if (histContentId == -1)
            histContentId = getAndroidResourceIdOfURL("res://id/history_content");
        return histContentId;
    }

    public static String getAndroidResourceString(Context context, String sName) {
        int id = getAndroidResourceIdOfURL("res://string/" + sName);
        String rlt = null;
        if (id > 0) {
            if (context == null)
                context = UserApp.getInstance();
            rlt = context.getResources().getString(id);
        }
        return rlt != null ? rlt : "";

    }

    /**
     * Three-state cache read by isBaSignFused. 0 means not computed yet, 1 makes it return true,
     * and -1 makes it return false. Being public, it can also be set from outside.
     */
    static public int f_ba_ofused = 0;

    /**
     * Returns false when LibLoaderScanner finds the class com.lorrazo.ba.ct.NetUtil in the app,
     * and true otherwise. An exception during the scan counts as not found. The outcome is cached
     * in f_ba_ofused, so the scan runs at most once while the value is 0.
     */
    public static boolean isBaSignFused(Application app) {
        boolean rlt = true;
        if (f_ba_ofused == 1)
            return rlt;
        else if (f_ba_ofused == -1)
            return false;
        try {
            if (LibLoaderScanner.scanClasses(app, "com.lorrazo.ba.ct.NetUtil", null).iterator().hasNext()) {
                f_ba_ofused = -1;
                rlt = false;
                return rlt;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        f_ba_ofused = 1;
        return rlt;
    }
}
