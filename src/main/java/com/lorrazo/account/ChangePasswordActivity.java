package com.lorrazo.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * 修改密码界面基类：布局 act_change_password（oldpassword、password、password2），cmd://submit/ 调用 onSubmit。
 */
public class ChangePasswordActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_change_password);
		CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity activity, View view, String url) {
				if (!url.startsWith("cmd://submit/"))
					return false;
				onSubmit();
				return true;
			}
		});
	}

	protected void onSubmit() {
	}

	protected void showMessage(String msg) {
		// Messages go through the app-wide UserApp.showMessage.
		UserApp.showMessage(msg);
	}
}
