/*
 * Manages WebView cookies for the app's sites. clearCookies expires every cookie it finds for a
 * domain under each of that domain's host variants. syncLoginCookies writes app and login cookies,
 * but only for hosts that pass the isTrustedHost suffix test. Both writers end by persisting,
 * through CookieSyncManager below API 21 and CookieManager.flush from 21 on.
 */
package com.lorrazo.sq_common.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lorrazo.ba.app.UserApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public class CookieHelper {

    // 站点地址
    public static String h5Url = "http://h5.news.civic-portal.example";
    public static String appUrl = "http://app.news.civic-portal.example";
    public static String huodongUrl = "http://events.neighborhood.example";

    /**
     * 清除域名对应的Cookie
     */
    public static void clearCookies(Context context, String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager == null) {
            return;
        }

        // Below API 11 the domain is used without its leading dot, e.g. ".a.example" becomes
        // "a.example".
        if (android.os.Build.VERSION.SDK_INT < 11 && domain.startsWith(".")) {
            domain = domain.substring(1);
        }

        // Epoch zero is formatted as an HTTP date in GMT with US day and month names, so every
        // cookie re-set below is already expired.
        Date expireDate = new Date(0);

        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expires = formatter.format(expireDate);

        String str = cookieManager.getCookie(domain);
        if (str != null) {
            // Each "name=value" piece is re-set with only its name and an empty value under every
            // host variant, so the cookie is dropped whichever of those domains it was stored
            // under.
            String cookieStrings[] = str.split(";");
            for (String cookieString : cookieStrings) {
                String configs[] = cookieString.split("=");
                for (String testDomain : collectCookieDomains(domain)) {
                    cookieManager.setCookie(testDomain, configs[0] + "=; Expires=" + expires);
                }
            }

            if (android.os.Build.VERSION.SDK_INT < 21) {
                try {
                    CookieSyncManager.createInstance(context == null ? UserApp.getInstance() : context).sync();
                } catch (Exception e) {
                }
            } else {
                cookieManager.flush();
            }
        }
    }

    private static HashSet<String> collectCookieDomains(String url) {
        HashSet<String> result = new HashSet<String>();
        String hostName = Uri.parse(url).getHost();
        if (hostName != null && hostName.length() != 0) {
            result.add(hostName);
            result.add("." + hostName);
            if (hostName.indexOf(".") != hostName.lastIndexOf(".")) {
                hostName = hostName.substring(hostName.indexOf('.'));
                result.add(hostName);
            }
        }
        return result;
    }

    /**
     * 向信任域名同步登录Cookie
     */
    public static void syncLoginCookies(Context context, String url) {
        if (!isTrustedHost(url)) {
            return;
        }
        if (context == null) {
            context = UserApp.getInstance();
        }
        String host = Uri.parse(url).getHost();
        // CookieSyncManager.getInstance, used at the end of this method, throws unless
        // createInstance has run first.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            try {
                CookieSyncManager.createInstance(context);
            } catch (Exception e) {
            }
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // APPID is set on every trusted call; open_id and access_token are added only when the
        // user map holds a non-empty WISQTOKEN.
        cookieManager.setCookie(host, "APPID=APP_ID_PLACEHOLDER");
        if (UserApp.getInstance().getUserInfoMap().get("WISQTOKEN") != null
                && UserApp.getInstance().getUserInfoMap().get("WISQTOKEN").toString().length() > 0) {
            cookieManager.setCookie(host, "open_id=" + UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
            cookieManager.setCookie(host, "access_token=" + UserApp.getInstance().getUserInfoMap().get("WISQTOKEN"));
        }

        if (android.os.Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.flush();
        }
    }

    /**
     * 检查是否为信任域名
     */
    public static boolean isTrustedHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null || host.length() == 0) {
            return false;
        }
        // Needs at least two dots, then tests the part from the first dot:
        // h5.news.civic-portal.example gives .news.civic-portal.example and passes, while
        // news.civic-portal.example gives .civic-portal.example and fails.
        if (host.indexOf(".") != host.lastIndexOf(".")) {
            String suffix = host.substring(host.indexOf('.'));
            if (suffix.endsWith(".news.civic-portal.example") || suffix.endsWith(".neighborhood.example")) {
                return true;
            }
        }
        return false;
    }
}
