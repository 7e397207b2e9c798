/*
 * Shows a one-time tip popup per activity class. onActivityResumed looks up a PopupConfig by the
 * activity's class name; if that config is not yet marked shown and its version differs from the
 * one stored for its key, it stores the new version and posts PopupShowRunnable 200 ms later on
 * the content view. showPopupWindow displays a full-screen PopupWindow, closed by a tap or, when
 * delayMillis is positive, by a timer.
 */
package com.lorrazo.common.helpers;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorrazo.ba.app.UserApp;

import java.util.HashMap;
import java.util.Map;

public class PopupHelper {

    public static class PopupConfig
    {
        String key;   // 配置项key
        String layoutName; //弹出layout名称
        String version;   // 版本
        int delayMillis;  // 延时关闭时间
        boolean shown=false;  // 已经显示过，无需再显示
    }
    public static Map<String, PopupConfig> popupConfigs = new HashMap<String, PopupConfig>();   // map<activity类名, 弹出配置>
    public static void onActivityResumed(Activity activity)
    {
        UserApp.logDebug("act resume: "+activity.getClass().getName());
        PopupConfig config = popupConfigs.get(activity.getClass().getName());
        // shown is set before the version check, so each config is examined only once while it
        // stays in the map, even when the stored version already matches.
        if (null != config && !config.shown) {
            config.shown = true;
            String v = UserApp.getInstance().getAppParam("APP_CONFIG.OPERATION_TIP_POPUPED_VERSION."+config.key, null);
            if (null == v || !v.equals(config.version)) {
                UserApp.getInstance().setAppParam("APP_CONFIG.OPERATION_TIP_POPUPED_VERSION."+config.key, config.version);
                showTipPopup(activity, config);
            }
        }
    }

    private static void showTipPopup(Activity activity, PopupConfig config) {
        View parentView = activity.findViewById(android.R.id.content);
        if (null == parentView) return;
        parentView.postDelayed(new PopupShowRunnable(config, activity, parentView), 200);
    }

    public static void showPopupWindow(Activity activity, View parentView, View popupView, int delayMillis) {
        PopupWindow pw = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);//设置PopupWindow的大小
        pw.showAtLocation(parentView, Gravity.LEFT | Gravity.TOP, 0, 0);//设置pw的显示效果
        pw.setOnDismissListener(new PopupDismissListener());
        popupView.setOnClickListener(new PopupClickListener(activity, pw));
        // A delay of zero or less keeps the popup until it is tapped.
        if (delayMillis>0) {
            popupView.postDelayed(new PopupDelayRunnable(activity, pw), delayMillis);
        }
    }
}
