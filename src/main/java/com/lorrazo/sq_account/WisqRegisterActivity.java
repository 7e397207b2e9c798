/*
 * Drives a phone-number sign-up screen: it builds the form, sends a verification code request, and
 * submits the registration to the server. Text watchers on the phone, password and code fields
 * keep the send-code and submit buttons in step with what has been typed. The flag codeCounting
 * and the countdown counter are shared between the send-code response, the repeating one-second
 * countdown and the phone watcher, so the label is not reset while a countdown runs. Commands
 * arrive through handleCmdUrl, which routes them to sendVerifyCode or doRegister; a successful
 * registration ends in finishWithResult, which hands phone and password back to the caller.
 */
package com.lorrazo.sq_account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.account.RegisterActivity;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.KeyboardUtil;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.StatusBarUtil;
import com.lorrazo.wisq_account.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Registration screen whose static fields can be reassigned before the screen is built, because
 * initView reads layoutId and copies lastUpId and tokenCode at that moment.
 */
public class WisqRegisterActivity extends RegisterActivity {
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private Button submitButton;
    private TextView sendCodeView;
    private TextView agreementView;
    public EditText inviteCodeEdit;
    private ImageView showPassView;

    public static Class<?> activityClass = WisqRegisterActivity.class;
    public static int layoutId = R.layout.act_wisqregister;
    /**
     * Copied into the inherited currentLastUpId and currentTokenCode during initView, so a change
     * made after the screen is built has no effect on it.
     */
    public static int lastUpId = 10038, tokenCode = 10037;

    @Override
    protected void initView() {
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        setContentView(layoutId);
        CtActEnvHelper.setViewValue(this, "middle_title", "注册");
        // Set before any request is made, so the loaders started later see this screen's values
        // rather than those of the parent class.
        currentLastUpId = lastUpId;
        currentTokenCode = tokenCode;
        inviteCodeEdit = (EditText)findViewById(R.id.invite_code);
        // The invite code field is hidden when AppPackageChecker.isGuanjiaApp() reports true and
        // shown in every other case.
        if (AppPackageChecker.isGuanjiaApp())
            inviteCodeEdit.setVisibility(View.GONE);
        else
            inviteCodeEdit.setVisibility(View.VISIBLE);
        agreementView = (TextView) findViewById(R.id.register_info);
        // 高亮两个条款名称
        SpannableString spannableString = new SpannableString("注册即代表同意《服务条款》和《爱社区隐私条款》");
        // Index 7 is the first opening bracket and the end index 13 is exclusive, so this span
        // covers the first bracketed title, characters 7 to 12 inclusive.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0076FF")), 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Starts at index 14, the second opening bracket (index 13 is the joining character), and
        // runs to the end of the string.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0076FF")), 14, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementView.setText(spannableString);

        passwordEdit = (EditText)findViewById(R.id.password);
        codeEdit = (EditText)findViewById(R.id.yzm);
        submitButton = (Button) findViewById(R.id.login_Bt);
        sendCodeView = (TextView)findViewById(R.id.sendyzm);

        showPassView = (ImageView) findViewById(R.id.showpass);
        // The send-code label starts grey and not clickable until a phone number is typed.
        showPassView.setVisibility(View.VISIBLE);
        sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
        sendCodeView.setClickable(false);
        sendCodeView.setText("获取验证码");

        phoneEdit = (EditText)findViewById(R.id.phone);

        // 监听输入框变化
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While a countdown runs, the label belongs to startCountdown, and this watcher
                // leaves both the label and the submit state untouched.
                if(!codeCounting){
                    if (!TextUtils.isEmpty(phoneEdit.getText().toString())) {
                        sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_red);
                        sendCodeView.setText("发送验证码");
                        sendCodeView.setClickable(true);
                    } else {
                        sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
                        sendCodeView.setClickable(false);
                        sendCodeView.setText("获取验证码");
                    }
                    // Recomputed here as well, because the phone number is one of the two inputs
                    // that decide the submit state.
                    updateSubmitState();
                }
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSubmitState();
            }
        });

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The code field's watcher calls the same check even though canSubmit does not
                // read the code field.
                updateSubmitState();
            }
        });

        showPassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view's selected state records whether the password is currently shown in
                // plain text. Each click flips that state and the transformation together.
                if (view.isSelected()) {
                    view.setSelected(false);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    view.setSelected(true);
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                passwordEdit.invalidate();
                // Puts the cursor back at the end of the text after the display mode changes.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
    }

    private void updateSubmitState() {
        // Submitting is allowed once phone and password are both non-empty; the verification code
        // field is not part of this test.
        boolean canSubmit = !TextUtils.isEmpty(phoneEdit.getText().toString()) &&
                !TextUtils.isEmpty(passwordEdit.getText().toString());
        if (canSubmit) {
            submitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_solid_red));
            submitButton.setClickable(true);
            submitButton.setEnabled(true);
        } else {
            submitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_solid_gray));
            submitButton.setClickable(false);
            submitButton.setEnabled(false);
        }
    }

    @Override
    public boolean handleCmdUrl(Activity a, View v, String url) {
        // Returns true for the two commands handled here; any other URL goes to the parent, and
        // the parent's result is returned.
        boolean rv = true;
        if (url.startsWith("cmd://finishReg/")) {
            doRegister();
        }
        else if (url.startsWith("cmd://sendCode/")) {
            // Hides the keyboard from the view that sent the command before the request starts.
            KeyboardUtil.hideKeyboard(v);
            sendVerifyCode();
        }
        else
            rv = super.handleCmdUrl(a, v, url);
        return rv;
    }

    @Override
    protected String getCodeUrl() {
        // Reads the phone number by its view name and URL-encodes it so it can be placed in the
        // query string.
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        return UserApp.getServerBaseUrl() + "wisq_apidata.nx?api_act=user/code&type=register&tel=" + NetUtil.urlEncode(phone);
    }


    private boolean codeCounting;
    /**
     * Holds the next number to show on the label. It drops by one each time it is shown and goes
     * back to 60 when the countdown ends.
     */
    private int countdown = 60;

    private void startCountdown() {
        // Stops the chain of delayed calls once the activity is finishing, so no tick runs against
        // a closing screen.
        if (sendCodeView == null || isFinishing())
            return;
        (sendCodeView).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Worked numbers: after a send the label shows 60 and countdown is 59. Each tick
                // then shows the current value and decrements it. The tick that shows 1 leaves
                // countdown at 0, so it runs the restore branch straight away, about 59 seconds
                // after the send.
                sendCodeView.setText("重新发送(" + countdown-- + ")");
                if (countdown > 0) {
                    // 1000毫秒后再次调用 run()
                    startCountdown();
                } else {
                    // 倒计时结束，恢复状态
                    if (!TextUtils.isEmpty(phoneEdit.getText().toString())) {
                        sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_red);
                        sendCodeView.setText("发送验证码");
                        sendCodeView.setClickable(true);
                    } else {
                        sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
                        sendCodeView.setClickable(false);
                        sendCodeView.setText("获取验证码");
                    }
                    // Resets the counter and clears codeCounting, so the phone watcher controls
                    // the label again.
                    countdown = 60;
                    codeCounting = false;
                    sendCodeView.setClickable(true);
                }
            }
        }, 1000);
    }
    private boolean canSendCode = true;



    @Override
    protected void sendVerifyCode() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this, 1);
        loader.showProgress = true;
        // The phone must pass checkPhone and must also be non-blank after trimming before any
        // request is sent.
        if (!checkPhone()) return;
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        if (phone == null || phone.trim().length() == 0) { showMessage("请输入手机号"); return; }
        loader.custDataUrl = getCodeUrl();
        loader.needVerifyCode = true;
        // A cache expiry of zero is set along with the verification flag for this request.
        loader.cacheExpireTm = 0;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ldr) {
                if (ldr.getCurrentDataMap() == null) return;
                String status = (String) ldr.dataMap.get("status");
                // A response with no status, or with a status of "error" in any letter case,
                // counts as a failure. A missing or unreadable code becomes 0 and falls through to
                // the server's own message.
                if (status == null || status.toLowerCase().equals("error")) {
                    int code = DataUtil.toInt(ldr.dataMap.get("code"), 0);
                    // 90101 is reported as a number that is already registered, and 90105 as
                    // requests sent too often; every other code shows the server's message text.
                    if (code == 90101)
                        showMessage("获取验证码失败，该手机号码已被注册");
                    else if (code == 90105)
                        showMessage("获取验证码过于频繁，请稍后重试");
                    else
                        showMessage(ldr.dataMap.get("message") + "");
                    return;
                }
                sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
                // Shows 60 at once and leaves 59 for the first tick. Setting codeCounting then
                // stops the phone watcher from re-enabling the label during the countdown.
                sendCodeView.setText("重新发送(" + countdown-- + ")");
                sendCodeView.setClickable(false);
                codeCounting = true;
                startCountdown();
                showMessage("验证码短信已发送给该手机号码");
            }
            @Override
            public void onDataError(String msg) {
                showMessage(msg);
            }

            @Override
            public void onDataCanceled() {
                showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.loadData();
    }

    @Override
    protected void showPopupMessage(Map<String, Object> dataMap) {
        // Shows a non-empty popup message as a toast and also writes it into the view named
        // "yzm_msg"; a missing or empty message does nothing.
        String popupMsg = (String)dataMap.get("CTMESSAGE_POPUP");
        if (popupMsg != null && popupMsg.length() > 0) {
            showMessage(popupMsg);
            CtActEnvHelper.setViewValue(this, "yzm_msg", popupMsg);
        }
    }

    @Override
    protected void doRegister() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this, 1);
        loader.showProgress = true;
        // Both checkPhone and checkRegisterInfo must pass. The password is then required to be
        // non-empty, but unlike the phone it is not trimmed.
        if (!checkPhone()||!checkRegisterInfo()) return;
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        String pwd = CtActEnvHelper.getCtViewValue(this, "password");
        if (pwd == null || pwd.length() == 0) { showMessage("请输入密码"); return; }

        loader.custDataUrl = getRegisterUrl();
        // the password travels in the request's body, not in its address
        loader.postParams = new HashMap<String, Object>();
        loader.postParams.put("password", pwd);
        loader.needVerifyCode = true;
        loader.cacheExpireTm = 0;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ldr) {
                String status = (String)ldr.dataMap.get("status");
                if (status == null || status.toLowerCase().equals("error")) {
                    int code = DataUtil.toInt(ldr.dataMap.get("code"), 0);
                    // 90102 reports an unregistered number, 90103 an expired or missing code,
                    // 90104 a wrong code, and 1001 a general input problem. Any other failure
                    // shows "错误：" followed by the server's message.
                    if (code == 90102)
                        showMessage("该手机号码尚未注册，请检查手机号码");
                    else if (code == 90103)
                        showMessage("验证码过期或不存在");
                    else if (code == 90104)
                        showMessage("错误的验证码");
                    else if (code == 1001)
                        showMessage("提交失败，请检查输入的信息");
                    else
                        showMessage("错误：" + ldr.dataMap.get("message"));
                    return;
                }
                // phone and pwd are read before the request starts, so the values passed back are
                // the ones that were submitted, even if the fields change while the request runs.
                finishWithResult(phone, pwd);
            }
            @Override
            public void onDataError(String msg) {
                showMessage(msg);
            }

            @Override
            public void onDataCanceled() {
                showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.loadData();
    }

    @Override
    protected String getRegisterUrl() {
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        String code = CtActEnvHelper.getCtViewValue(this, "yzm");
        // Sends the phone number both as tel and as nickname. The invite code is trimmed and
        // URL-encoded, and it is sent even when the field is hidden, as an empty string.
        String url = UserApp.getServerBaseUrl() + "wisq_apidata.nx?api_act=user/register&tel=" + NetUtil.urlEncode(phone)
                + "&code=" + NetUtil.urlEncode(code) + "&nickname=" + NetUtil.urlEncode(phone) + "&invitationCode=" + NetUtil.urlEncode(inviteCodeEdit.getText().toString().trim()) + "&community_id=";
        Map<String,String> orgInfo=OrgPrefs.getOrgInfo(this);
        // The community id comes from the stored org info's "sqId" entry; with no org info or no
        // such entry it falls back to "1", giving "&community_id=1".
        if (orgInfo!=null && orgInfo.get("sqId")!=null) {
            url += (String)orgInfo.get("sqId");
        }
        else
            url += "1";
        // Adds the current time in milliseconds, so the URL differs on each call.
        url += "&tk=" + System.currentTimeMillis();
        return url;
    }

    @Override
    protected void finishWithResult(String username, String password) {
        showMessage("操作执行成功，请重新登录");
        String returnurl = this.getIntent().getStringExtra("returnurl");
        // A caller that passed no "returnurl" gets back an empty string instead of null.
        if (returnurl == null) returnurl = "";
        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("returnurl", returnurl);
        // Returns RESULT_OK with the phone as username, the password, and the return URL, then
        // closes the screen.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
