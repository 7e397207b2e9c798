package com.lorrazo.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信验证界面基类（找回密码、绑定手机）：cmd://sendCode/ 向 getRequestUrl 要验证码，
 * 结果交给 onRequestResult；cmd://submit/ 调用 onSubmit。
 */
public class VerPwdActivity extends Activity {
	protected int verifyRequestCode, verifyResultCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity activity, View view, String url) {
				if (url.startsWith("cmd://sendCode/")) {
					requestCode();
				} else if (url.startsWith("cmd://submit/")) {
					onSubmit();
				} else
					return false;
				return true;
			}
		});
	}

	private void requestCode() {
		// A bad phone shows its message and stops before any request is made.
		if (!checkPhone())
			return;
		CtUrlDataLoader ld = new CtUrlDataLoader();
		// verifyRequestCode is passed as the loader's id and stays 0 unless a subclass sets it.
		ld.init(this, verifyRequestCode);
		ld.showProgress = true;
		// getRequestUrl is null unless a subclass overrides it.
		ld.custDataUrl = getRequestUrl();
		ld.needVerifyCode = true;
		ld.cacheExpireTm = 0;
		ld.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				onRequestResult(loader.dataMap);
			}

			@Override
			public void onDataError(String errMsg) {
				showMessage(errMsg);
			}

			@Override
			public void onDataCanceled() {
				showMessage("操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});
		ld.loadData();
	}

	protected void initViews() {
	}

	protected String getRequestUrl() {
		return null;
	}

	protected String getVerifyUrl() {
		return null;
	}

	protected void onRequestResult(Map<String, Object> m) {
	}

	protected void onSubmit() {
	}

	protected void onResetSuccess(String username, String password) {
	}

	/**
	 * 手机号必须是1开头的11位数字
	 */
	protected boolean checkPhone() {
		String phone = CtActEnvHelper.getCtViewValue(this, "phone");
		if (phone == null || !phone.trim().matches("1\\d{10}")) {
			showMessage("请输入正确的手机号");
			return false;
		}
		return true;
	}

	/**
	 * The phone is checked before the code, so when both are wrong only the phone message appears.
	 */
	protected boolean validateInput() {
		String code = CtActEnvHelper.getCtViewValue(this, "yzm");
		if (!checkPhone())
			return false;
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
		// The first run of 4 to 8 digits wins, so "123456789" fills "12345678"; a null content
		// matches nothing.
		Matcher m = Pattern.compile("\\d{4,8}").matcher(content == null ? "" : content);
		if (m.find())
			CtActEnvHelper.setViewValue(this, "yzm", m.group());
	}
}
