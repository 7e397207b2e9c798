/*
 * Builds the views in initView, then wires the tagged views through CtActEnvHelper so that every
 * view url goes to handleCmdUrl. handleCmdUrl declines every url unless a subclass overrides it.
 * The check helpers read view values by tag name and show a message on failure, and onSmsReceived
 * copies a code from an SMS body into the yzm view.
 */
package com.lorrazo.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册界面基类：app://register/ 打开 activityClass（由应用设置）；子类在 initView 中建立界面，
 * 界面上的命令交给 handleCmdUrl。
 */
public class RegisterActivity extends Activity {
	public static Class<?> activityClass = RegisterActivity.class;

	protected int currentLastUpId, currentTokenCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity activity, View view, String url) {
				return handleCmdUrl(activity, view, url);
			}
		});
	}

	protected void initView() {
	}

	public boolean handleCmdUrl(Activity activity, View view, String url) {
		return false;
	}

	protected String getCodeUrl() {
		return null;
	}

	protected String getRegisterUrl() {
		return null;
	}

	protected void sendVerifyCode() {
	}

	protected void doRegister() {
	}

	protected void finishWithResult(String username, String password) {
	}

	protected void showPopupMessage(Map<String, Object> dataMap) {
	}

	/**
	 * 手机号必须是1开头的11位数字
	 */
	protected boolean checkPhone() {
		String phone = CtActEnvHelper.getCtViewValue(this, "phone");
		// The phone is trimmed before matching, so " 12345678901 " passes.
		if (phone == null || !phone.trim().matches("1\\d{10}")) {
			showMessage("请输入正确的手机号");
			return false;
		}
		return true;
	}

	protected boolean checkRegisterInfo() {
		String code = CtActEnvHelper.getCtViewValue(this, "yzm");
		// Only emptiness is checked, not the code's length or digits.
		if (code == null || code.trim().length() == 0) {
			showMessage("请输入验证码");
			return false;
		}
		return true;
	}

	protected void showMessage(String msg) {
		UserApp.showMessage(msg);
	}

	/**
	 * 短信中的数字验证码填入验证码框
	 */
	public void onSmsReceived(String content) {
		// Takes the first run of 4 to 8 digits, and a longer run gives its first 8, so "code
		// 123456789" fills "12345678". A null body or one without digits changes nothing.
		Matcher m = Pattern.compile("\\d{4,8}").matcher(content == null ? "" : content);
		if (m.find())
			CtActEnvHelper.setViewValue(this, "yzm", m.group());
	}
}
