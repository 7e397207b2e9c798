/*
 * Provides empty hooks for the login steps and command-url handling. Only onLoginSuccess acts, by
 * closing the screen. activityClass is a mutable static that defaults to this class.
 */
package com.lorrazo.account;

import android.app.Activity;
import android.view.View;

/**
 * 登录界面基类：app://login/ 打开 activityClass（由应用设置），子类建立界面并实现这些挂钩。
 */
public class LoginActivity extends Activity {
	public static Class<?> activityClass = LoginActivity.class;

	/**
	 * 微信或QQ授权进行中
	 */
	protected boolean authInProgress = false;

	public boolean handleCommandUrl(Activity activity, View view, String cmdUrl) {
		return false;
	}

	protected void prefillAccount() {
	}

	protected void submitLogin() {
	}

	protected void onLoginSuccess() {
		finish();
	}

	protected void onLoginError(String errMsg) {
	}

	protected void onLoginCanceled() {
	}
}
