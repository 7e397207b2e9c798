/*
 * Sets the status bar colour from a colour resource, and does nothing below API 21.
 */
package com.lorrazo.sq_common.util;

import android.app.Activity;
import android.os.Build;

/**
 * 状态栏工具
 */
public class StatusBarUtil {

    /**
     * 设置状态栏颜色，colorResId 为颜色资源
     */
    public static void setStatusBarColor(Activity activity, int colorResId) {
        if (Build.VERSION.SDK_INT >= 21)
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorResId));
    }
}
