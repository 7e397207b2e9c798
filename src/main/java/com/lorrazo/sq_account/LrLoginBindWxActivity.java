package com.lorrazo.sq_account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.wisq_account.R;

import java.util.HashMap;
import java.util.Map;

public class LrLoginBindWxActivity extends Activity{
	
	// =========================================================================
	// 布局中手机号，验证码的引用控件
	// =========================================================================
	EditText phoneEdit;
	EditText checkCodeEdit;
	Button checkCodeButton;
	// =========================================================================
	// 布局中注册按钮的引用
	// =========================================================================
	private Button registButton;
	/**
	 * True from the moment a code is requested until the countdown ends; while it is true the
	 * phone watcher leaves the code button alone, so typing cannot re-enable it mid-countdown.
	 */
	boolean codeSending = false;
	// =========================================================================
	// 手机号，验证码的数据结构映射
	// =========================================================================
	String phone = "";
	String checkCode = "";
	/**
	 * Phone number the last code was requested for; the submit button is enabled only while the
	 * typed phone equals it, so editing the number after requesting a code disables submission.
	 */
	private String requestedPhone = "";
	/**
	 * Seconds left in the resend countdown, decremented once per tick by startCountdown and reset
	 * to 60 when it finishes.
	 */
	private int countdownSeconds = 60;
	// =========================================================================
	// 绑定页面的界面初始化
	//
    // 使用lr界面生成功能，且对界面操作进行初始化
	// =========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bindwx);
        lrInitViews();

    }
    private void lrInitViews() {
    	//= 初始化控件
    	phoneEdit = (EditText) findViewById(R.id.et_phonenumber);
        checkCodeEdit = (EditText) findViewById(R.id.et_checkcode);
		checkCodeButton = (Button) findViewById(R.id.bt_checkcode);
		registButton = (Button) findViewById(R.id.bt_regist);
        initTextWatchers();
		// Builds the UI from the layout's tagged views; their clicks arrive here as URLs, and the
		// returned boolean tells the helper whether the URL was handled.
		CtActEnvHelper.createCtTagUI(LrLoginBindWxActivity.this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity actOwner, View btn, String url) {
				return handleUrlCmd(actOwner, btn, url);
			}
		});
    }

	/**
	 * Makes the two unused TextWatcher callbacks no-ops so each watcher only implements
	 * afterTextChanged.
	 */
	abstract class SimpleTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	}

	private void initTextWatchers() {
		phoneEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The phone is not trimmed, unlike the code below, so a number with a stray space
				// fails isValidPhone.
				phone = phoneEdit.getText().toString();
				updateRegistButton();
				if (!codeSending) {
					// For example "13812345678" passes and enables the code button, while
					// "12812345678" fails the second-digit rule and keeps it grey.
					if (!TextUtils.isEmpty(phone) && isValidPhone(phone)) {
						checkCodeButton.setEnabled(true);
						checkCodeButton.setBackgroundResource(R.drawable.btn_bg_red);
						checkCodeButton.setTextColor(getResources().getColor(R.color.lr_red));
						checkCodeButton.setText("\u53d1\u9001\u9a8c\u8bc1\u7801");
					} else {
						checkCodeButton.setEnabled(false);
						checkCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
						checkCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD3));
						checkCodeButton.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
					}
				}
			}
		});

		checkCodeEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				checkCode = checkCodeEdit.getText().toString().trim();
				updateRegistButton();
			}
		});
	}

	/**
	 * Matches by prefix only, so anything after the trailing slash is ignored; any other URL
	 * returns false.
	 */
	public boolean handleUrlCmd(Activity actOwner, View btn, String url) {
		if (url.startsWith("cmd://getCheckCode/")) {
			// The button is disabled and codeSending set before the request goes out, so a second
			// tap cannot start another request or a second countdown.
			codeSending = true;
			checkCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
			checkCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD3));
			checkCodeButton.setEnabled(false);
			requestSmsCode();
			startCountdown();
		}else if (url.startsWith("cmd://doBindWx/")) {
			submitBind();
		} else
			return false;
		return true;
	}
	protected void showToast(String msg) {
		if (msg != null && msg.length() > 0)
			UserApp.showToast(this, msg);
	}
	private void requestSmsCode() {
		// Reads the number through the tag helper by view name rather than from the cached phone
		// field.
		String phone = CtActEnvHelper.getCtViewValue(this, "et_phonenumber");
		if (phone == null || phone.trim().length() == 0) {
			UserApp.showMessage("\u8bf7\u8f93\u5165\u624b\u673a\u53f7");
			return;
		}
		String url = UserApp.getCvBaseUrl() + "&cvId=10522&itemId=1" 
				+ "&phone="+NetUtil.urlEncode(phone)
				+ "&appType="+ NetUtil.urlEncode(UserApp.getAppType())
				+ "&devId="+NetUtil.urlEncode(UserApp.getInstance().getDeviceId2())
				+ "&curVer="+NetUtil.urlEncode(UserApp.getAppVersion());
		// Recorded before the request is sent, so updateRegistButton can compare against it as
		// soon as the code is typed.
		requestedPhone = phone;
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.init(this, 1);
		ldr.showProgress = true;
		ldr.custDataUrl = url;
		ldr.needVerifyCode = true;
		ldr.cacheExpireTm = 0;
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				Map<String, Object> result = loader.getCurrentDataMap();
				if (result != null) {
					// A non-empty errorMsg counts as failure and is shown both as a toast and in
					// the tv_link_tip view; a null data map produces no message at all.
					String msg = (String)loader.dataMap.get("errorMsg");
					if(msg!=null && msg.length()>0){
						showToast(msg);
						CtActEnvHelper.setViewValue(LrLoginBindWxActivity.this, "tv_link_tip", msg);
					}else{
						showToast("\u77ed\u4fe1\u9a8c\u8bc1\u7801\u5df2\u7ecf\u53d1\u9001\u8bf7\u67e5\u6536");
					}
				}
			}

			@Override
			public void onDataError(String errMsg) {
				showToast(errMsg);
			}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {
				showToast("\u64cd\u4f5c\u4e2d\u6b62");
			}
		});

		ldr.loadData();
	}
    
    
    
 // =========================================================================
 	// 注册事件处理方法
 	//
     // 对注册提交数据的方法，用户绑定
 	// =========================================================================
 	private void submitBind() {
 		String phone = CtActEnvHelper.getCtViewValue(this, "et_phonenumber");
 		if (phone == null || phone.trim().length() == 0) {
 			UserApp.showMessage("\u8bf7\u8f93\u5165\u624b\u673a\u53f7");
 			return;
 		}
		String chkcode = CtActEnvHelper.getCtViewValue(this, "et_checkcode");
		if (chkcode == null || chkcode.trim().length() == 0) {
			UserApp.showMessage("\u8bf7\u8f93\u5165\u77ed\u4fe1\u9a8c\u8bc1\u7801");
			return;
		}
		// Switches to a third background, distinct from the enabled and disabled ones set by
		// updateRegistButton.
		registButton.setBackgroundResource(R.drawable.regist_bt_02);

		// The caller must pass "accountMap"; its openid and access_token are sent along with the
		// phone and code.
		Map<String, Object> accountMap = DataUtil.toMap(getIntent().getSerializableExtra("accountMap"));
		String openId = DataUtil.toStr(accountMap.get("openid"));
		String accToken = DataUtil.toStr(accountMap.get("access_token"));
		String url = UserApp.getCvBaseUrl() + "&cvId=10521&itemId=1" 
				+ "&phone="+NetUtil.urlEncode(phone)
				+ "&vercode="+NetUtil.urlEncode(chkcode)
				+ "&wxopenid="+NetUtil.urlEncode(openId)
				+ "&wxacctoken="+NetUtil.urlEncode(accToken)
 				+ "&appType="+ NetUtil.urlEncode(UserApp.getAppType())
 				+ "&devId="+NetUtil.urlEncode(UserApp.getInstance().getDeviceId2())
 				+ "&curVer="+NetUtil.urlEncode(UserApp.getAppVersion());
 		CtUrlDataLoader ldr = new CtUrlDataLoader();
 		ldr.init(this, 1);
 		ldr.showProgress = true;
 		ldr.custDataUrl = url;
 		ldr.needVerifyCode = true;
 		ldr.cacheExpireTm = 0;
 		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Only a result code that converts to 0 counts as success; other codes build a
				// prefixed message, falling back to a fixed text when errorMsg is empty.
				if(DataUtil.toInt(loader.resultCode)==0) {
					onBindResult(loader.dataMap);
				}else{
					String msg = DataUtil.toStr(loader.dataMap.get("errorMsg"));
					if(msg==null || msg.length()==0)
						msg = "\u672a\u77e5\u9519\u8bef";
					msg = "\u7ed1\u5b9a\u5931\u8d25\uff1a"+msg;
					showToast(msg);
				}
			}

			@Override
			public void onDataError(String errMsg) {
				showToast(errMsg);
			}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {
				showToast("\u64cd\u4f5c\u4e2d\u6b62");
			}
		});

 		ldr.loadData();
 	}

 	/**
 	 * Server values override launch values with the same key because they are added second; for
 	 * example {openid:a} plus {account:13812345678} yields both keys, and a missing or empty
 	 * "account" aborts without setting a result.
 	 */
 	protected void onBindResult(Map<String, Object> map) {
		Map<String, Object> accountMap = DataUtil.toMap(getIntent().getSerializableExtra("accountMap"));
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.putAll(accountMap);
		result.putAll(map);
		String regMobile = DataUtil.toStr(result.get("account"));
		if (regMobile==null || regMobile.length()==0) {
			showToast("\u7ed1\u5b9a\u5931\u8d25\uff1a\u670d\u52a1\u7aef\u672a\u8fd4\u56de\u5e10\u53f7\u4fe1\u606f");
			return;
		}
		showToast("\u7ed1\u5b9a\u6210\u529f");
		Intent intent = new Intent();
		intent.putExtra("bindResult", result);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
 	// =========================================================================
 	// 验证码控件的监听
 	//
     // 倒计时
 	// =========================================================================
  	final boolean isValidPhone(String phone) {

  		// matches() tests the whole string: 11 digits, a leading 1, then a second digit from 3 to
  		// 9.
  		return phone.matches("^[1][3-9]\\d{9}");
  	}
  	final void updateRegistButton() {
  		// All three must hold: a phone typed, a code requested for exactly that phone, and a
  		// non-empty trimmed code.
  		if (phone.length() > 0 && requestedPhone.equals(phone) && checkCode.length() > 0) {
  			registButton.setEnabled(true);
  			registButton.setBackgroundResource(R.drawable.regist_bt_03);
  		} else {
  			registButton.setEnabled(false);
  			registButton.setBackgroundResource(R.drawable.regist_bt_01);
  		}
  	}
	private void startCountdown() {
		// Each tick schedules the next one a second later. The label shows the value before
		// decrementing, so the ticks read 60 down to 2. On the tick that reaches 0, the else
		// branch replaces the label at once, about 60 seconds after the tap.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				checkCodeButton.setText((countdownSeconds--) + "\u79d2\u540e\u91cd\u53d1");
				if (countdownSeconds > 0) {
					startCountdown();
				} else {
					checkCodeButton.setBackgroundResource(R.drawable.btn_bg_red);
					checkCodeButton.setTextColor(getResources().getColor(R.color.lr_red));
					checkCodeButton.setText("\u53d1\u9001\u9a8c\u8bc1\u7801");
					checkCodeButton.setEnabled(true);
					// Resetting here lets the next request count from 60 again, and clearing
					// codeSending hands the button back to the phone watcher.
					countdownSeconds = 60;
					codeSending = false;
				}
			}
		}, 1000);
	}
}
