/*
 * Base class for library hooks that UserApp creates and calls on app and activity lifecycle,
 * messages, login and logout, push messages, URL calls, sharing, custom commands and network
 * requests. Each method here either does nothing or returns the value that means the event was not
 * handled, so a subclass overrides only the hooks it needs.
 */
package com.lorrazo.ba.lib_loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.lorrazo.ba.app.UserApp;

import java.util.Map;

/**
 * 功能库加载器基类：UserApp 启动时找到 com.lorrazo.ba.lib_loader 下的所有子类并实例化，
 * 再把应用生命周期、URL调用、登录登出、网络请求等事件分发给它们。默认实现都不做处理。
 */
public abstract class AppLibLoader {
    // 加载器在 UserApp.onCreate 中创建，此时应用实例已设置
    public UserApp theApp = UserApp.getInstance();

    public void onAppInit() { }

    public void onAppStart() { }

    public void onAppExit() { }

    public void doHandleMessage(Message msg) { }

    public void onActResume(Activity act) { }

    public void onActPause(Activity act) { }

    public void onActStop(Activity act) { }

    public void onAppEvent(Context ctx, String eventType, String eventParam, int param) { }

    public void onAppError(String errMsg) { }

    // 返回要继续执行的URL（可改写），返回null表示已处理、不再继续
    public String onAppURLCall(Context ctx, View view, String url) {
        // Returning the URL unchanged lets the call go on as if this loader were not there.
        return url;
    }

    // 处理了分享时返回true
    public boolean onAppShareInfo(Context ctx, String shareType, String title, Object param) {
        return false;
    }

    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) { }

    public void beforeUserLogout() { }

    public void afterUserLogout() { }

    public void afterUserLogin(boolean autoLogin) { }

    public void onPushMessageReceived(int msgType, String msgCont, Map<String, Object> msgParam) { }

    // 返回非null表示已处理该命令
    public String callCustCmd(Context ctx, String cmd, String param1, String param2) {
        return null;
    }

    // 返回非null时作为请求结果，不再访问网络
    public Object beforeNetReq(String url, String methodName, Map<String, Object> paramMap, boolean isPublic) {
        return null;
    }

    public void afterNetReq(String url, String methodName, Map<String, Object> paramMap, Object response, Object netEnv) { }
}
