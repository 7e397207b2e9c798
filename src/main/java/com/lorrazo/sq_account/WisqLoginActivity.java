/*
 * Runs the sign-in screen, where a user logs in with account and password, with account and SMS
 * code, or through WeChat or QQ authorization. onCreate binds the views and text watchers,
 * prefills the account and builds the tagged UI, whose command URLs arrive at handleCommandUrl;
 * that method dispatches to submitLogin, the SMS sender, the third-party flows or registration.
 * loginMode is shared by the watchers, updateLoginButton and submitLogin, and decides which second
 * field is required. Each third-party flow ends by exchanging a code or openid with the server and
 * passing the reply to applyLoginResult, which fills the account, sets openId and calls
 * submitLogin. A successful login runs onLoginSuccess, which finishes the activity.
 */
package com.lorrazo.sq_account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.account.LoginActivity;
import com.lorrazo.account.RegisterActivity;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.login.LoginLoader;
import com.lorrazo.ba.util.CryptUtil;
import com.lorrazo.common.helpers.FavoriteSync;
import com.lorrazo.sq_common.util.KeyboardUtil;
import com.lorrazo.sq_common.util.StatusBarUtil;
import com.lorrazo.wisq_account.R;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WisqLoginActivity extends LoginActivity {

	/**
	 * Static reference to this class, in the same form as RegisterActivity.activityClass, which
	 * this screen uses to launch registration.
	 */
	public static Class<?> activityClass = WisqLoginActivity.class;
	/**
	 * Third-party openid that lets a password-mode login go ahead with an empty password;
	 * submitLogin resets it to "" after starting a login, so it applies to one attempt only.
	 */
	private String openId;
	private int unusedCounter = 0;
	
	/**
	 * Set just before the WeChat auth request is sent and consumed in onResume, so the stored
	 * WeChat code is read only once, on the first resume after that request.
	 */
	private boolean wxLoginPending = false;
	/**
	 * 微信对象
	 */
	private IWXAPI wxApi;

	/**
	 * QQ对象
	 */
	private Tencent tencent;
	/**
	 * Kept in a field so the request object stays referenced while its getUserInfo listener is
	 * pending.
	 */
	private UserInfo qqUserInfo;

	private EditText accountNameInput;
	private EditText passwordInput;
	private ImageView showPassButton;
	private ImageView nameClearButton;
	private ImageView passClearButton;
	private TextView tipText;
	private Button loginButton;
	private TextView registerText;
	private TextView switchMethodText;
    private LinearLayout functionLayout;
    private EditText codeInput;
    private TextView sendCodeButton;

	/**
	 * 登录方式 默认密码登录
	 * loginMode 0-密码登录 1-验证码登录
	 */
	private int loginMode = 0;
    /**
     * Seconds shown on the resend label. It is decremented after each display and reset to 60 when
     * the countdown ends.
     */
    private int countdownSeconds = 60;
    /**
     * True while the resend countdown runs; the account watcher and the mode switch check it so
     * that they do not re-enable the send button mid-countdown.
     */
    private boolean countingDown;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base setup must run before the status bar and content view are set.
		super.onCreate(savedInstanceState);
		StatusBarUtil.setStatusBarColor(this,R.color.white);
		setContentView(R.layout.act_wisqlogin);
		bindViews();
		bindListeners();
		// Must follow bindViews and bindListeners, because it builds the tagged UI whose command
		// URLs are handled by this activity and whose values the watchers then react to.
		prefillAccount();
		CtActEnvHelper.setViewValue(this, "middle_title", "登录");
		// Puts the cursor after any prefilled account name, so typing continues at the end instead
		// of the start.
		String str = accountNameInput.getText().toString();
		if (!TextUtils.isEmpty(str)) {
			accountNameInput.setSelection(str.length());
		}
	}

	/**
	 * Looks up all widgets once. The login button starts disabled and the send-code button starts
	 * grey and unclickable until the watchers see enough input.
	 */
	private void bindViews() {
		loginButton = (Button) findViewById(R.id.login_Bt);
		loginButton.setEnabled(false);
		loginButton.setClickable(false);
		accountNameInput = ((EditText)findViewById(R.id.account_name));
		passwordInput = ((EditText)findViewById(R.id.account_password));
		showPassButton = ((ImageView)findViewById(R.id.showpass));
		nameClearButton = ((ImageView) findViewById(R.id.iv_name_clear));
		passClearButton = ((ImageView) findViewById(R.id.iv_pass_clear));
		tipText = ((TextView) findViewById(R.id.tv_tip));
		registerText = ((TextView) findViewById(R.id.tv_register));
		switchMethodText = ((TextView) findViewById(R.id.tv_method));
        functionLayout = ((LinearLayout) findViewById(R.id.ll_function));
        codeInput = ((EditText) findViewById(R.id.account_yzm));
        sendCodeButton = (TextView) findViewById(R.id.sendyzm);
        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
        sendCodeButton.setClickable(false);
        sendCodeButton.setText("获取验证码");
	}

	private void bindListeners() {
		// A long press on the header opens the server address switcher through the app URL router;
		// returning true consumes the press.
		findViewById(R.id.header).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				UserApp.gotoUrlCtx(WisqLoginActivity.this, "act://switchServerAddr/");
				return true;
			}
		});
		// The eye icon's selected state tracks visibility: selected shows the password in plain
		// text, unselected masks it.
		showPassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.isSelected()) {
					view.setSelected(false);
					passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					view.setSelected(true);
					passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				passwordInput.invalidate();
				// Moves the cursor back to the end after the transformation change, so further
				// typing appends to the password.
				passwordInput.setSelection(passwordInput.getText().length());
			}
		});

		accountNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				//账号登录
                if (loginMode == 0){
                    if (!TextUtils.isEmpty(accountNameInput.getText().toString())) {
                        nameClearButton.setVisibility(View.VISIBLE);
                    } else {
                        nameClearButton.setVisibility(View.GONE);
                    }
                    //验证码登录
                } else {
                    // During a countdown the send button keeps its disabled countdown look, so
                    // account edits must not re-enable it.
                    if (countingDown){
                        return;
                    }
                    // With a non-empty account the button turns red and clickable; an empty
                    // account reverts it to the grey "get code" state.
                    if (!TextUtils.isEmpty(accountNameInput.getText().toString())) {
                        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_solid_red);
                        sendCodeButton.setText("发送验证码");
                        sendCodeButton.setClickable(true);
                    } else {
                        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
                        sendCodeButton.setClickable(false);
                        sendCodeButton.setText("获取验证码");
                    }
                }
				// Called in both modes, because the login button depends on the account in either
				// mode.
				updateLoginButton();
			}
		});

		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
                // Shows the shared clear icon only while the password has text.
                if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
                    passClearButton.setVisibility(View.VISIBLE);
                } else {
                    passClearButton.setVisibility(View.GONE);
                }
				updateLoginButton();
			}
		});

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Uses the same clear icon as the password field, so in code mode the icon
                // reflects the code field.
                if (!TextUtils.isEmpty(codeInput.getText().toString())) {
                    passClearButton.setVisibility(View.VISIBLE);
                } else {
                    passClearButton.setVisibility(View.GONE);
                }
                updateLoginButton();
            }
        });

		nameClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing fires the account watcher, which updates the login button and the send
				// button.
				accountNameInput.setText("");
				nameClearButton.setVisibility(View.GONE);
			}
		});

		passClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The single clear icon serves both the password and code fields, so a tap empties
				// both whichever mode is shown.
				passwordInput.setText("");
                codeInput.setText("");
				passClearButton.setVisibility(View.GONE);
			}
		});

		switchMethodText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles between mode 0, password, and mode 1, SMS code. Each branch swaps which
				// input and helper views are visible and relabels the switch text with the other
				// mode.
				if (loginMode == 0){
					loginMode = 1;
                    // INVISIBLE rather than GONE keeps the function row's space, so the layout
                    // does not shift when switching modes.
                    functionLayout.setVisibility(View.INVISIBLE);
                    registerText.setVisibility(View.VISIBLE);
                    codeInput.setVisibility(View.VISIBLE);
                    passwordInput.setVisibility(View.GONE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                    // A running countdown keeps the button disabled. Otherwise its state follows
                    // the account field, the same as the account watcher does.
                    if (countingDown) {
                        sendCodeButton.setClickable(false);
                    } else if (!TextUtils.isEmpty(accountNameInput.getText().toString())) {
                        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_solid_red);
                        sendCodeButton.setText("发送验证码");
                        sendCodeButton.setClickable(true);
                    } else {
                        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
                        sendCodeButton.setClickable(false);
                        sendCodeButton.setText("获取验证码");
                    }
                    switchMethodText.setText("切换到密码登录");
				} else {
					loginMode = 0;
					functionLayout.setVisibility(View.VISIBLE);
					registerText.setVisibility(View.GONE);
					codeInput.setVisibility(View.GONE);
					passwordInput.setVisibility(View.VISIBLE);
					sendCodeButton.setVisibility(View.GONE);
					switchMethodText.setText("切换到验证码登录");
				}
			}
		});
	}

	/**
	 * Enables the login button only when the account and the mode's second field are both
	 * non-empty. For example, in mode 1 with account "138" and an empty code, the button stays
	 * grey and disabled. Any other mode value leaves the button unchanged.
	 */
	private void updateLoginButton() {
		if (loginMode == 0){
			if (!TextUtils.isEmpty(accountNameInput.getText().toString()) && !TextUtils.isEmpty(passwordInput.getText().toString())) {
				loginButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_solid_red));
				loginButton.setClickable(true);
				loginButton.setEnabled(true);
			} else {
				loginButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_solid_gray));
				loginButton.setClickable(false);
				loginButton.setEnabled(false);
			}
		} else if (loginMode == 1 ){
			if (!TextUtils.isEmpty(accountNameInput.getText().toString()) && !TextUtils.isEmpty(codeInput.getText().toString())) {
				loginButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_solid_red));
				loginButton.setClickable(true);
				loginButton.setEnabled(true);
			} else {
				loginButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_solid_gray));
				loginButton.setClickable(false);
				loginButton.setEnabled(false);
			}
		}
	}

	@Override
	public boolean handleCommandUrl(Activity activity, View view, String cmdUrl) {
		// Dispatches by URL prefix and returns true when a command was handled, false to let the
		// caller treat the URL otherwise.
		if (cmdUrl.startsWith("cmd://doLogin/")) {
			submitLogin();
			return true;
		} else if (cmdUrl.startsWith("cmd://to_wxlogin/"))
		{
			loginWithWeixin();
			return true;
		}else if (cmdUrl.startsWith("cmd://to_qqlogin/")) {
			loginWithQq();
			return true;
		}else if (cmdUrl.startsWith("app://register/")) {
			Intent intent = new Intent();
			// Copies every URL parameter into the extras as a string, with null values stored as
			// "", so the registration screen receives the query values.
			Map<String, Object> params = NetUtil.parseUrlParams(cmdUrl);
			Bundle b = new Bundle();
			for (Map.Entry<String, Object> en : params.entrySet()) {
				b.putString(en.getKey(), (en.getValue() == null) ? "" : en.getValue().toString());
			}
			intent.putExtras(b);
			intent.setClass(this, RegisterActivity.activityClass);
			// The result for this request code is handled in onActivityResult, which fills the
			// login fields with the new username and password.
			startActivityForResult(intent, 10001);
			return true;
		} else if (cmdUrl.startsWith("cmd://sendCode/")) {
            // Hides the soft keyboard from the tapped view before the request shows progress.
            KeyboardUtil.hideKeyboard(view);
            sendSmsCode();
            return true;
		}

		return false;
	}
	
	/**
	 * Requests an SMS login code for the entered phone number and, when the server accepts, starts
	 * the 60-second resend countdown. A blank or whitespace-only number only shows a prompt.
	 */
	protected void sendSmsCode() {
        CtUrlDataLoader ldr = new CtUrlDataLoader();
        ldr.init(this, 1);
        ldr.showProgress = true;
        String tel = CtActEnvHelper.getCtViewValue(this, "account_name");
        if (tel != null && tel.trim().length() != 0) {
            // The phone number is URL-encoded; cacheExpireTm 0 below keeps a cached reply from
            // being reused.
            ldr.custDataUrl = UserApp.getServerBaseUrl()+ "wisq_apidata.nx?api_act=user/loginCode&tel="+ NetUtil.urlEncode(tel) + "&appType=" + UserApp.getAppType();
            ldr.needVerifyCode = true;
            ldr.cacheExpireTm = 0;
            ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataCanceled() {
                    UserApp.showMessage("操作中止");
                }

                @Override
                public void onDataError(String errorInfo) {
                    UserApp.showAlert(WisqLoginActivity.this, "错误", errorInfo);
                }

                @Override
                public void onDataLoaded(CtDataLoader ctDataLoader) {
                    if (ctDataLoader.getCurrentDataMap() != null) {
                        Map<String, Object> result = ctDataLoader.dataMap;
                        String status = (String) result.get("status");
                        // Any status other than "error", compared case-insensitively, counts as
                        // success. A missing status is a failure, which reports the "code" field
                        // or 0 when absent, for example "验证码发送失败(0)".
                        if (status != null && !status.toLowerCase().equals("error")) {
                            sendCodeButton.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
                            // Shows 60 and leaves countdownSeconds at 59 before the first tick is
                            // scheduled.
                            sendCodeButton.setText("重新发送("+countdownSeconds--+")");
                            sendCodeButton.setClickable(false);
                            countingDown = true;
                            startCountdown();
                            UserApp.showMessage("验证码短信已发送给该手机号码");
                        } else {
                            UserApp.showMessage("验证码发送失败(" + DataUtil.asInt(result.get("code"), 0) + ")");
                        }
                    }
                }

                @Override
                public void afterFetchData() {

                }
            });
            ldr.loadData();
        } else {
            UserApp.showMessage("请输入手机号");
            return;
        }
	}

    /**
     * Updates the resend label once a second by reposting itself. Starting from 59, the labels
     * read 59 down to 1; the tick that shows 1 drops the counter to 0, which restores the button.
     * The chain stops early if the activity is finishing.
     */
    private void startCountdown() {
        if (sendCodeButton == null || isFinishing()) {
            return;
        }

        sendCodeButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCodeButton.setText("重新发送("+ countdownSeconds--+")");
                if (countdownSeconds > 0) {
                    startCountdown();
                } else {
                    // Countdown completed, reset button state
                    if (!TextUtils.isEmpty(accountNameInput.getText().toString())) {
                        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_solid_red);
                        sendCodeButton.setText("发送验证码");
                        sendCodeButton.setClickable(true);
                    } else {
                        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
                        sendCodeButton.setClickable(false);
                        sendCodeButton.setText("获取验证码");
                    }
					// Resets the counter and the flag so the next successful send starts again
					// from 60.
					countdownSeconds = 60;
					countingDown = false;
                    sendCodeButton.setClickable(true);
                }
            }
        }, 1000);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the screen ends any auth step marked in progress by the WeChat or QQ
		// launchers.
		authInProgress = false;
		if (wxLoginPending) {
			wxLoginPending = false;
			// Reads the WeChat code from the app data key that loginWithWeixin cleared before
			// sending its request. If it is still empty, no token request is made.
			String code = UserApp.getInstance().getCityInfo("APP_DATA.WX_LOGIN_CODE");
			if (code != null && code.length() != 0) {
				requestWxAccessToken(code);
			}
		}
	}

	/**
	 * Sends the WeChat auth code to the server. The reply, which carries openid and account, goes
	 * to applyLoginResult, which completes the login.
	 */
	private void requestWxAccessToken(String code) {
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.init(this, 1);
		// The tk timestamp makes each request URL distinct; the path is relative to the loader's
		// server base.
		ldr.custDataUrl = "/ctwx_access.nx?action=access_token&code=" + NetUtil.urlEncode(code) + "&tk=" + System.currentTimeMillis() + "&addparam=P_APPTYPE:" + UserApp.getAppType();
		ldr.needVerifyCode = true;
		ldr.cacheExpireTm = 0l;
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataCanceled() {
				UserApp.showMessage("操作中止");
			}

			@Override
			public void onDataError(String errorInfo) {
				UserApp.showAlert(WisqLoginActivity.this, "错误", errorInfo);
			}

			@Override
			public void onDataLoaded(CtDataLoader obj) {
				applyLoginResult(obj.dataMap);
			}

			@Override
			public void afterFetchData() {

			}
		});
		ldr.loadingMessage = "正在检查登录信息...";
		ldr.loadData();
	}
	/**
	 * Fills the account from the server reply, blanks the password and sets openId, so
	 * submitLogin's password check passes on the openid. For example, {openid:"x", account:"u"} in
	 * mode 0 logs in user "u" with an empty password.
	 */
	protected void applyLoginResult(Map<String, Object> r) {
		String o = DataUtil.asString(r.get("openid"));
		String a = DataUtil.asString(r.get("account"));
		accountNameInput.setText(a);
		passwordInput.setText("");
		openId = o;
		submitLogin();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Result of the account-binding screen: logs in with the returned openid and account,
			// as applyLoginResult does.
			if (requestCode == 2534) {
				Map<String,Object> r = DataUtil.asMap(data.getSerializableExtra("bindResult"));
				String o = DataUtil.asString(r.get("openid"));
				String a = DataUtil.asString(r.get("account"));
				accountNameInput.setText(a);
				passwordInput.setText("");
				openId = o;
				submitLogin();
				// Clears openId again in case submitLogin returned early on a validation message
				// without resetting it.
				openId = "";
			}
			// Registration returned credentials: they are placed in the fields and in the intent
			// extras under both key pairs, so the later prefill and tagged UI read the new values.
			if (requestCode == 10001) {
				String u = data.getStringExtra("username");
				String p = data.getStringExtra("password");
				CtActEnvHelper.setViewValue(this, "account_name", u);
				CtActEnvHelper.setViewValue(this, "account_password", p);
				getIntent().putExtra("username", u);
				getIntent().putExtra("password", p);
				getIntent().putExtra("account_name", u);
				getIntent().putExtra("account_password", p);
			}
		}
		// These request codes are passed to the QQ SDK, which delivers the outcome to
		// qqLoginListener.
		if (requestCode == 11101 ||
				requestCode == 10102) {
			Tencent.onActivityResultData(requestCode,resultCode,data,qqLoginListener);
		}
		// A result for request code 1 closes this screen whatever the result code.
		if (requestCode == 1) {
			finish();
		}
	}

	@Override
	protected void prefillAccount() {
		String u = getIntent().getStringExtra("username");
		if (u == null || u.length() == 0) {
			u = UserApp.getInstance().getAppParam("lastUserName", "");
		}
		String p = getIntent().getStringExtra("password");
		if (UserApp.getInstance().isLoggedIn()) {
			u = UserApp.getInstance().getUserName();
			if (p == null || p.length()==0) {
				try {
					p = UserApp.getInstance().getUserInfo("PASSWORD");
					p = CryptUtil.decode(p);
				} catch (Exception ee) { ee.printStackTrace(); }
			}
		}
		// The chosen values are put in the intent under the view names, then the tagged UI is
		// built with command URLs routed to handleCommandUrl.
		getIntent().putExtra("account_name", u);
		getIntent().putExtra("account_password", p);
		CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity activity, View v, String url) {
				return handleCommandUrl(activity, v, url);
			}
		});
	}
	
	@Override
	protected void submitLogin() {
		String user = CtActEnvHelper.getCtViewValue(this, "account_name");
		String password = CtActEnvHelper.getCtViewValue(this, "account_password");
		String smsCode = CtActEnvHelper.getCtViewValue(this, "account_yzm");
		if (user == null || user.length()==0) {
			UserApp.showShortToast(this, "请输入用户名或手机号");
			return;
		}
		if (loginMode==0) {
			if (password == null || password.length() == 0) {
				if (openId == null || openId.length()==0) {
					UserApp.showShortToast(this, "请输入密码");
					return;
				}
			}
		}else {
			if (smsCode == null || smsCode.trim().length() == 0) {
				UserApp.showMessage("请输入验证码");
				return;
			}
		}
        // Hides the keyboard through the URL router before the login request starts.
        AppUrlManager.gotoURL(this,null,"cmd://hidekb/");
        CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader respData) {
				onLoginSuccess();
			}

			@Override
			public void onDataCanceled() {
				onLoginCanceled();
			}

			@Override
			public void onDataError(String errMsg) {
				onLoginError(errMsg);
			}

			@Override
			public void afterFetchData() {
			}
		};
		// The loaders receive "" rather than null when no third-party id is present.
		if (openId == null) openId = "";
		if (loginMode == 0) {
			LoginLoader.startLogin(this, user, password ,openId,true, evt);
		}else {
			// The SMS code is handed over through a static field on WisqLoginTask before
			// startLogin2 is called with an empty password.
			WisqLoginTask.smsCode = smsCode;
			WisqLoginTask.startLogin2(this, user,"" ,openId,true, evt);
		}
		// The openid is dropped once a login has started, so later manual logins are plain
		// password logins.
		openId = "";
	}

	@Override
	protected void onLoginCanceled() {
		UserApp.showMessage("操作被中止");
	}

	@Override
	protected void onLoginError(String errMsg) {
		UserApp.showAlert(this, "登录失败", errMsg);
	}

	@Override
	protected void onLoginSuccess() {
		// Moves guest favorites to the account and sets a flag that the login state may have
		// changed before leaving the screen.
		FavoriteSync.migrateGuestFavorites(this);
		UserApp.getInstance().putCityObject("lastLoginStatMayChanged", "1");
		UserApp.showShortToast(this, "登录成功");
		// An optional returnurl extra is opened after login, and a "LOGIN_SUCCESS" broadcast is
		// sent only when the needBroadcast extra is exactly "1".
		String url = getIntent().getStringExtra("returnurl");
		if (url != null && url.length() > 0) {
			AppUrlManager.gotoURL(this, null, url);
		}
		String nb = getIntent().getStringExtra("needBroadcast");
		if (nb != null && "1".equals(nb)){
			Intent mIntent = new Intent("LOGIN_SUCCESS");
			sendBroadcast(mIntent);
		}
		finish();
	}

	/**
	 * 微信登录
	 */
	private void loginWithWeixin() {
		// No WeChat app id configured means the tap is ignored silently.
		String wxid1 = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_ID_WEIXIN");
		if (wxid1 == null) return;
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(this, wxid1, false);
		}
		if (!wxApi.isWXAppInstalled()) {
			UserApp.showMessage("没有安装微信");
			return;
		}
		// The app is registered with the id before sending the auth request.
		wxApi.registerApp(wxid1);
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// The state gets a unique suffix for each request.
		req.state = "wisq_wx_login_" + DataUtil.uniqueId();
		wxLoginPending = true;
		authInProgress = true;
		// Clears any earlier code so that onResume cannot reuse a stale one from a previous
		// attempt.
		UserApp.getInstance().putCityObject("APP_DATA.WX_LOGIN_CODE", "");
		wxApi.sendReq(req);
		// A Umeng OAuth verify for WeChat is also started, with callbacks that ignore every
		// outcome.
		UMShareAPI.get(this).doOauthVerify(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
			@Override
			public void onComplete(SHARE_MEDIA arg0, int arg1, Map<String, String> arg2) {
			}

			@Override
			public void onError(SHARE_MEDIA arg0, int arg1, Throwable arg2) {
			}

			@Override
			public void onCancel(SHARE_MEDIA arg0, int arg1) {
			}
		});
		UserApp.showLongToast(this, "正在调用微信，请稍候...");
	}

	/**
	 * QQ登录
	 */
	private void loginWithQq() {
		// No QQ app id configured means the tap is ignored. The Tencent instance is created once
		// and reused.
		String appid = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_ID_QQ");
		if (appid == null)
			return;
		if (tencent == null) {
			tencent = Tencent.createInstance(appid, this);
		}
		UserApp.showLongToast(this, "正在调用QQ，请稍候...");
		authInProgress = true;
		// The result comes back through onActivityResult to qqLoginListener.
		tencent.login(this,"all",qqLoginListener);
	}

	

	/**
	 * 获取用户信息
	 * @param openID
	 */
	final void fetchQqUserInfo(final String openID){
		// Does nothing unless a valid QQ session exists, so setQqAccessToken must have applied the
		// token first.
		if (tencent == null || !tencent.isSessionValid())
			return;
		IUiListener listener = new IUiListener() {
			@Override
			public void onError(UiError arg0) {
			}
			@Override
			public void onComplete(Object arg0) {
				try {
					// Missing nickname or avatar keys become "". Gender "男" maps to "1", "女" maps
					// to "2", any other value to "0", and a missing key to "". A JSONException is
					// printed and no server request follows.
					String nickName = ((JSONObject)arg0).has("nickname")?((JSONObject)arg0).getString("nickname"):"";
					String headImg = ((JSONObject)arg0).has("figureurl")?((JSONObject)arg0).getString("figureurl_qq_2"):"";
					String gender = ((JSONObject)arg0).has("gender")?("男".equals(((JSONObject)arg0).getString("gender"))?"1":"女".equals(((JSONObject)arg0).getString("gender"))?"2":"0"):"";
					requestQqAccessToken(nickName,gender,headImg,openID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onCancel() {}
		};
		qqUserInfo = new UserInfo(this, tencent.getQQToken());
		qqUserInfo.getUserInfo(listener);
	}

	/**
	 * 登录完成，设置AccessToken
	 * @param values
	 */
	private void setQqAccessToken(JSONObject values){
		// Applies the token and openid to the Tencent instance only when the token, expiry and
		// openid are all non-empty; any exception, such as a missing key, is ignored.
		try {
			String token = values.getString("access_token");
			String expires = values.getString("expires_in");
			String openId = values.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)){
				tencent.setAccessToken(token,expires);
				tencent.setOpenId(openId);
			}
		}catch (Exception ignored){
		}
	}

	/**
	 * 登录完成，保存AccessToken
	 * @param openID
	 * @param nickName
	 * @param gender
	 * @param headImg
	 */
	private void requestQqAccessToken(final String nickName, final String gender, final String headImg, final String openID) {
		// Sends the QQ openid and profile to the server; as in the WeChat flow, the reply goes to
		// applyLoginResult.
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.init(this, 1);
		ldr.custDataUrl = "/ctqq_access.nx?action=access_token&openid=" + NetUtil.urlEncode(openID) + "&nickname=" + NetUtil.urlEncode(nickName) + "&headimgurl=" + headImg + "&sex=" + gender + "&tk=" + System.currentTimeMillis() + "&addparam=P_APPTYPE:" + UserApp.getAppType();
		ldr.needVerifyCode = true;
		ldr.cacheExpireTm = 0l;
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataCanceled() {
				UserApp.showMessage("操作中止");
			}

			@Override
			public void onDataError(String errorInfo) {
				UserApp.showAlert(WisqLoginActivity.this, "错误", errorInfo);
			}

			@Override
			public void onDataLoaded(CtDataLoader obj) {
				applyLoginResult(obj.dataMap);
			}

			@Override
			public void afterFetchData() {

			}
		});
		ldr.loadingMessage = "正在检查登录信息...";
		ldr.loadData();
	}

	/**
	 * Base QQ listener: onComplete casts the result to JSONObject and hands it to handleQqResult,
	 * which does nothing unless overridden. Errors and cancels show a toast and dismiss the
	 * dialog.
	 */
	class LoginAuthListener implements IUiListener{

		@Override
		public void onComplete(Object o) {
			handleQqResult((JSONObject) o);
		}

		protected void handleQqResult(JSONObject o){}

		@Override
		public void onError(UiError uiError) {
			ToastHelper.showToast(WisqLoginActivity.this,"onError: "+uiError.errorDetail);
			ToastHelper.dismissDialog();
		}

		@Override
		public void onCancel() {
			ToastHelper.showToast(WisqLoginActivity.this,"登录失败");
			ToastHelper.dismissDialog();
		}
	}

	/**
	 * The QQ login listener: it applies the returned token, then fetches the user profile with the
	 * returned openid, leading on to the server exchange and the login.
	 */
	IUiListener qqLoginListener = new LoginAuthListener(){
		@Override
		protected void handleQqResult(JSONObject o) {
			setQqAccessToken(o);
			try {
				String openId = DataUtil.valueToString(o.get("openid"));
				fetchQqUserInfo(openId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

}
