/*
 * Tells which app variant is running by matching the application's package name against two fixed
 * names, each check being an exact string comparison.
 */
package com.lorrazo.sq_common.util;

import com.lorrazo.ba.app.UserApp;

/**
 * 应用包名校验工具
 */
public class AppPackageChecker {

    /**
     * 是否为 view 应用包名
     */
    public static boolean isViewApp() {
        return "com.isq.view".equals(UserApp.getInstance().getPackageName());
    }

    /**
     * 是否为管家应用包名
     */
    public static boolean isGuanjiaApp() {
        return "cn.selritro.guanjia".equals(UserApp.getInstance().getPackageName());
    }
}
