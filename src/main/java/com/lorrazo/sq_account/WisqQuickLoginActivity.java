/*
 * Runs a login screen where the user signs in with an account name and password, or through WeChat
 * or QQ. Every path ends in submitLogin, which reads the form back through CtActEnvHelper and
 * calls LoginLoader.startLogin. Command URLs from the tag-driven UI reach handleCommandUrl, which
 * starts a password login, a third-party flow or registration, or closes the screen. In the
 * third-party flows a server lookup returns an account and openid, applyLoginResult fills the form
 * and sets the shared openId field, and submitLogin sends that openId and then resets it to empty.
 * A WeChat login resumes in onResume from a code stored in app data, while QQ results arrive
 * through tencent.login or onActivityResult into qqListener.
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

/**
 * Overrides the prefill, submit and result hooks of LoginActivity; authInProgress is a field
 * inherited from it.
 */
public class WisqQuickLoginActivity extends LoginActivity {
    /**
     * The field is not final, so code that starts the login screen through it gets whatever class
     * the field holds at that moment.
     */
    public static Class<?> activityClass = WisqQuickLoginActivity.class;

    
    private EditText accountNameEdit;
    private EditText passwordEdit;
    private Button loginBtn;
    private ImageView showPassBtn;
    private ImageView clearNameBtn, clearPassBtn;
    private TextView tipView;
    
    /**
     * Created lazily on the first WeChat attempt and reused for the life of the activity.
     */
    private IWXAPI wxApi;
    /**
     * Created lazily on the first QQ attempt; saveQqToken and fetchQqUserInfo depend on this same
     * instance.
     */
    private Tencent tencent;
    /**
     * Third-party openid for the next submitLogin. Null or empty means a plain password login, and
     * submitLogin resets it to empty after every call.
     */
    private String openId;
    private UserInfo qqUserInfo;
    /**
     * Set when a WeChat auth request goes out, so that only the next onResume looks for the
     * returned code.
     */
    private boolean wxLoginPending = false;
    private int retryCount = 0;

    // QQ登录回调
    IUiListener qqListener =  new UiListenerAdapter() {
        @Override
        protected void onJsonResult(JSONObject jsonObject) {
            saveQqToken(jsonObject);
            // Fetch user info
            try {
                // The value read here is the openid field, which fetchQqUserInfo later sends to
                // the server as the openid.
                String nickName = DataUtil.valueToString(jsonObject.get("openid"));
                fetchQqUserInfo(nickName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarColor(this,R.color.white);
        setContentView(R.layout.act_quick_wisqlogin);
        // bindViews must run before setListeners, because the listeners use the bound fields.
        this.bindViews();
        this.setListeners();
        this.prefillAccount();

        CtActEnvHelper.setViewValue(this,"middle_title", "登录");

         // 选中输入框最后面
        String accountName = accountNameEdit.getText().toString();
        if (!TextUtils.isEmpty(accountName))
            accountNameEdit.setSelection(accountName.length());
    }

    /**
     * 根据输入框状态更新登录按钮
     */
    private void updateLoginButton(){
        // Only emptiness is checked, so a field that contains just spaces still counts as filled.
        // Both text watchers call this on every edit.
        String phone = accountNameEdit.getText().toString();
        String pwd = passwordEdit.getText().toString();
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)){
            loginBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_solid_red));
            loginBtn.setClickable(true);
            loginBtn.setEnabled(true);
        } else {
            loginBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_solid_gray));
            loginBtn.setClickable(false);
            loginBtn.setEnabled(false);
        }
    }

    private void bindViews(){
        // The casts assume layout act_quick_wisqlogin supplies these ids with these view types; a
        // missing id leaves the field null.
        loginBtn = (Button)findViewById(R.id.login_Bt);
        accountNameEdit = (EditText)findViewById(R.id.account_name);
        passwordEdit = (EditText)findViewById(R.id.account_password);
        showPassBtn = (ImageView)findViewById(R.id.showpass);
        clearNameBtn = (ImageView)findViewById(R.id.iv_name_clear);
        clearPassBtn = (ImageView)findViewById(R.id.iv_pass_clear);
        tipView = (TextView)findViewById(R.id.tv_tip);
    }

    private void setListeners(){
        // A long press on the header opens the server-address switch page. Returning true consumes
        // the press, so no click follows it.
        findViewById(R.id.header).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UserApp.gotoUrlCtx(WisqQuickLoginActivity.this, "act://switchServerAddr/");
                return true;
            }
        });

        showPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's selected state tracks visibility: selected means the password shows
                // as plain text.
                if (v.isSelected()) {
                    v.setSelected(false);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    v.setSelected(true);
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                passwordEdit.invalidate();
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });


        accountNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while the field has text; the login button state is
                // refreshed on each edit.
                if (!TextUtils.isEmpty(accountNameEdit.getText().toString()))
                    clearNameBtn.setVisibility(View.VISIBLE);
                else
                    clearNameBtn.setVisibility(View.GONE);
                updateLoginButton();
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(passwordEdit.getText().toString()))
                    clearPassBtn.setVisibility(View.VISIBLE);
                else
                    clearPassBtn.setVisibility(View.GONE);
                updateLoginButton();
            }
        });

        clearNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires the watcher's afterTextChanged, which also disables the login
                // button.
                accountNameEdit.setText("");
                clearNameBtn.setVisibility(View.GONE);
            }
        });

        clearPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEdit.setText("");
                clearPassBtn.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean handleCommandUrl(Activity act,View srcObj,String url){
        boolean ret = false;
        if (url.startsWith("cmd://doLogin/")) {
            submitLogin();
            ret = true;
        } else if (url.startsWith("cmd://to_wxlogin/")){
            loginWithWeixin();
            ret = true;
        } else if (url.startsWith("cmd://to_qqlogin/")) {
            loginWithQq();
            ret = true;
        } else if (url.startsWith("app://register/")){
            // Each URL parameter is copied into the extras as a string, with a null value becoming
            // "". The result returns to onActivityResult under request code 10001.
            Intent intent = new Intent();
            Map<String, Object> map = NetUtil.parseUrlParams(url);
            Bundle bundle =new Bundle();
            for (Map.Entry<String,Object> e : map.entrySet()){
                bundle.putString(e.getKey(),(e.getValue()==null) ? "" : e.getValue().toString());
            }
            intent.putExtras(bundle);
            intent.setClass(WisqQuickLoginActivity.this, RegisterActivity.activityClass);
            startActivityForResult(intent, 10001);
            ret = true;
        } else if (url.startsWith("cmd://return/")) {
            finish();
            ret = true;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared every time the screen comes back to the foreground, including after a
        // third-party app returns.
        authInProgress = false;
        if (wxLoginPending) {
            // The flag is cleared before the code is read, so each WeChat attempt is checked only
            // once. An empty code (the slot is reset to "" before the request) means nothing is
            // sent.
            wxLoginPending = false;
            String code = UserApp.getApp().getDataValue("APP_DATA.WX_LOGIN_CODE");
            if (code != null && code.length() != 0) {
                fetchWxAccessToken(code);
            }
        }
    }

    /**
     * Exchanges the WeChat code with the server for the linked account. On success the response
     * map goes to applyLoginResult.
     */
    private void fetchWxAccessToken(String code) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this, 1);
        // tk carries the current time in milliseconds, so no two requests share a URL.
        loader.custDataUrl = "/ctwx_access.nx?action=access_token&code=" + NetUtil.urlEncode(code) + "&tk=" + System.currentTimeMillis() + "&addparam=P_APPTYPE:" + UserApp.getAppType();
        loader.needVerifyCode = true;
        loader.cacheExpireTm = 0;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }

            @Override
            public void onDataError(String errMessage) {
                UserApp.showAlert(WisqQuickLoginActivity.this, "错误", errMessage);
            }

            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                Map<String, Object> dataMap = ctDataLoader.dataMap;
                applyLoginResult(dataMap);
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.loadingMessage = "正在检查登录信息...";
        loader.loadData();
    }

    /**
     * Expects openid and account keys in the response. The password is cleared, so submitLogin
     * passes its password check only because openId is set; if openid comes back empty, the user
     * instead sees the "enter password" toast.
     */
    protected void applyLoginResult(Map<String, Object> dataMap) {
        String openId = DataUtil.asString(dataMap.get("openid"));
        String accountName = DataUtil.asString(dataMap.get("account"));
        accountNameEdit.setText(accountName);
        passwordEdit.setText("");
        this.openId = openId;
        submitLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The bind and register results are only used on RESULT_OK; the QQ request codes below are
        // forwarded whatever the result, so a cancel still reaches qqListener.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2534) {
                // 绑定成功
                Map<String, Object> dataMap = DataUtil.asMap(data.getSerializableExtra("bindResult"));
                String openId = DataUtil.asString(dataMap.get("openid"));
                String accountName = DataUtil.asString(dataMap.get("account"));
                accountNameEdit.setText(accountName);
                passwordEdit.setText("");
                this.openId = openId;
                submitLogin();
                this.openId = "";
            }
            if (requestCode == 10001) {
                String username = data.getStringExtra("username");
                String password = data.getStringExtra("password");
                // The registered credentials go into the visible fields and into the intent extras
                // under both key pairs. A later prefillAccount reads username and password from
                // these extras.
                CtActEnvHelper.setViewValue(this, "account_name", username);
                CtActEnvHelper.setViewValue(this, "account_password", password);
                this.getIntent().putExtra("username", username);
                this.getIntent().putExtra("password", password);
                this.getIntent().putExtra("account_name", username);
                this.getIntent().putExtra("account_password", password);


            }
        }
        if (requestCode == 11101 || requestCode == 10102) {
            // Hands QQ request codes 11101 and 10102 to the Tencent SDK, which reports the outcome
            // through qqListener.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
    }

    @Override
    protected void prefillAccount() {
        // The name comes from the intent extra, falling back to the saved lastUserName parameter
        // and then to "".
        String username = this.getIntent().getStringExtra("username");
        if (username == null || username.length() == 0) username = UserApp.getApp().getAppParam("lastUserName", "");
        String password = this.getIntent().getStringExtra("password");
        // A logged-in user's name always replaces the one found above. The stored encoded password
        // is read and decoded only when the intent supplied none.
        if (UserApp.getApp().isLoggedIn()) {
            username = UserApp.getApp().getUserName();
            if (password == null || password.length() == 0) {
                try {
                    password = UserApp.getApp().getUserInfo("PASSWORD");
                    password = CryptUtil.decode(password);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Stored under the same tag names, account_name and account_password, that submitLogin
        // reads back through CtActEnvHelper.
        this.getIntent().putExtra("account_name", username);
        this.getIntent().putExtra("account_password", password);
        // Every URL fired by a tagged view is routed to handleCommandUrl.
        CtActEnvHelper.createCtTagUI(this,null,new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity act, View srcObj, String url) {
                return handleCommandUrl(act, srcObj, url);
            }
        });
    }

    @Override
    protected void submitLogin() {
        // Values come through CtActEnvHelper rather than from the EditText fields directly.
        String userName = CtActEnvHelper.getCtViewValue(this,"account_name");
        String password = CtActEnvHelper.getCtViewValue(this,"account_password");
        if (userName == null || userName.length() == 0) {
            UserApp.showShortToast(this, "请输入用户名或手机号");
            return;
        }
        // An empty password is accepted only when a third-party openId is present.
        if ((password == null || password.length() == 0)
                && (openId == null || openId.length() == 0)) {
            UserApp.showShortToast(this, "请输入密码");
            return;
        }

        // Hides the soft keyboard before the login request starts.
        AppUrlManager.gotoURL(this, null, "cmd://hidekb/");
        CtDataLoader.OnCtDataEvent dataEvt = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                onLoginCanceled();
            }

            @Override
            public void onDataError(String errMessage) {
                onLoginError(errMessage);
            }

            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                onLoginSuccess();
            }

            @Override
            public void afterFetchData() {
            }
        };
        // Null becomes "" so LoginLoader always receives a string.
        if (this.openId == null) this.openId = "";
        LoginLoader.startLogin(this, userName, password, this.openId, true, dataEvt);
        // Cleared once the login is started, so a later manual login does not reuse the
        // third-party openid.
        this.openId = "";
    }

    @Override
    protected void onLoginCanceled() {
        UserApp.showMessage("操作被中止");
    }

    @Override
    protected void onLoginError(String errMessage) {
        UserApp.showAlert(this, "登录失败", errMessage);
    }

    @Override
    protected void onLoginSuccess() {
        // Carries guest favorites over to the account and sets a flag in app data before any
        // return navigation.
        FavoriteSync.migrateGuestFavorites(this);
        UserApp.getApp().setDataValue("lastLoginStatMayChanged", "1");
        UserApp.showShortToast(this, "登录成功");
        // An optional returnurl extra is opened before this screen finishes.
        String returnUrl = this.getIntent().getStringExtra("returnurl");
        if (returnUrl != null && returnUrl.length() > 0) {
            AppUrlManager.gotoURL(this, null, returnUrl);
        }
        String needBroadcast = this.getIntent().getStringExtra("needBroadcast");
        // The LOGIN_SUCCESS broadcast is sent only when the extra equals exactly "1".
        if (needBroadcast != null && "1".equals(needBroadcast)) {
            Intent broadcastIntent = new Intent("LOGIN_SUCCESS");
            WisqQuickLoginActivity.this.sendBroadcast(broadcastIntent);
        }
        finish();
    }

    private void loginWithWeixin() {
        // Without a configured WeChat app id, the command does nothing.
        String appId = UserApp.getApp().getDataValue("APP_SETTINGS.SHARE_ID_WEIXIN");
        if (appId != null) {
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(this, appId, false);
            }
            // Returns with a message if WeChat is not installed, before anything is sent or any
            // flag is set.
            if (!wxApi.isWXAppInstalled()) {
                UserApp.showMessage("没有安装微信");
                return;
            }
            wxApi.registerApp(appId);
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // A unique suffix makes the state value different for each request.
            req.state = "wisq_wx_login_" + DataUtil.uniqueString();
            wxLoginPending = true;
            authInProgress = true;
            // Resets the code slot to "" before sending, so onResume cannot pick up a code left
            // from an earlier attempt.
            UserApp.getApp().setDataValue("APP_DATA.WX_LOGIN_CODE", "");
            wxApi.sendReq(req);

            //发起微信授权回调
            UMShareAPI.get(WisqQuickLoginActivity.this).doOauthVerify(WisqQuickLoginActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {

                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {

                }
            });


            UserApp.showLongToast(this, "正在调用微信，请稍候...");
        }
    }

    private void loginWithQq() {
        // Without a configured QQ app id, the command does nothing.
        String appId = UserApp.getApp().getDataValue("APP_SETTINGS.SHARE_ID_QQ");
        if (appId != null) {
            if (tencent == null) {
                tencent = Tencent.createInstance(appId, this);
            }
            UserApp.showLongToast(this,"正在调用QQ，请稍候...");
            authInProgress = true;
            // The result arrives in qqListener, either directly or through onActivityResult.
            tencent.login(this, "all", qqListener);
        }
    }

    /**
     * Casts each completed response to JSONObject and passes it to onJsonResult, which subclasses
     * override. An error or cancel shows a toast and dismisses the ToastHelper dialog.
     */
    class UiListenerAdapter implements com.tencent.tauth.IUiListener {
        @Override
        public void onComplete(Object o) {
            JSONObject jsonObject = (JSONObject)o;
            onJsonResult(jsonObject);
        }

        protected void onJsonResult(JSONObject jsonObject){

        }

        @Override
        public void onError(UiError uiError) {
            ToastHelper.showToast(WisqQuickLoginActivity.this,"onError: " + uiError.errorDetail);
            ToastHelper.dismissDialog();
        }

        @Override
        public void onCancel() {
            ToastHelper.showToast(WisqQuickLoginActivity.this,"登录失败");
            ToastHelper.dismissDialog();
        }
    }

    /**
     * Get user info from QQ
     *
     * @param openId QQ open id
     */
    final void fetchQqUserInfo(final String openId) {
        // Proceeds only when the session is valid, which depends on saveQqToken having set the
        // token and openid on the same Tencent instance.
        if (tencent != null && tencent.isSessionValid()) {
            com.tencent.tauth.IUiListener listener = new com.tencent.tauth.IUiListener() {
                @Override
                public void onError(UiError e) {

                }

                @Override
                public void onComplete(final Object response) {
                    // Any JSONException here skips loginWithQqProfile, so the QQ login ends with
                    // no message.
                    try {
                        String nickName = ((JSONObject)response).has("nickname") ? ((JSONObject) response).getString("nickname") : "";
                        String figure = ((JSONObject)response).has("figureurl") ? ((JSONObject) response).getString("figureurl_qq_2") : "";
                        // Gender maps "男" to "1", "女" to "2" and any other value to "0"; a
                        // response with no gender key gives "".
                        String gender = ((JSONObject)response).has("gender") ? "男".equals(((JSONObject) response).getString("gender")) ? "1" : ("女".equals(((JSONObject) response).getString("gender")) ? "2" : "0") : "";
                        loginWithQqProfile(nickName, gender, figure, openId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {

                }
            };
            // Built from the token held by the shared Tencent instance.
            qqUserInfo = new UserInfo(this, tencent.getQQToken());
            qqUserInfo.getUserInfo(listener);
        }
    }

    /**
     * The token and openid are set only when all three values are non-empty. A missing key throws,
     * the exception is swallowed, and the session stays as it was.
     */
    private void saveQqToken(JSONObject object) {
        try {
            String accessToken = object.getString("access_token");
            String expires = object.getString("expires_in");
            String openId = object.getString("openid");
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(accessToken, expires);
                tencent.setOpenId(openId);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends the QQ openid and profile to the server to look up the linked account. On success the
     * result goes to applyLoginResult, the same step the WeChat flow uses.
     */
    private void loginWithQqProfile(String nickName, String gender, String figure, String openId) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this, 1);
        // openid and nickname are URL-encoded; tk makes each URL unique.
        loader.custDataUrl = "/ctqq_access.nx?action=access_token&openid=" + NetUtil.urlEncode(openId) + "&nickname=" + NetUtil.urlEncode(nickName) + "&headimgurl=" + figure + "&sex=" + gender + "&tk=" + System.currentTimeMillis() + "&addparam=P_APPTYPE:" + UserApp.getAppType();
        loader.needVerifyCode = true;
        loader.cacheExpireTm = 0;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }

            @Override
            public void onDataError(String errMessage) {
                UserApp.showAlert(WisqQuickLoginActivity.this, "错误", errMessage);
            }

            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                Map<String, Object> dataMap = ctDataLoader.dataMap;
                applyLoginResult(dataMap);
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.loadingMessage = "正在检查登录信息...";
        loader.loadData();
    }


}
