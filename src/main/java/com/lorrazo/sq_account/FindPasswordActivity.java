/*
 * Recovers a forgotten password: the user requests an SMS code for a registered number, then
 * submits the number, the code and a new password. A text watcher on the phone field and a
 * one-second countdown that reschedules itself share countdownSeconds and isCounting to decide
 * when the send button is enabled. getRequestUrl and getVerifyUrl build the two request URLs from
 * the current view values. onSubmit validates the input, loads the verify URL and passes success
 * to onResetSuccess, which returns the number and the new password to the caller as an activity
 * result and closes the screen.
 */
package com.lorrazo.sq_account;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.account.VerPwdActivity;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.wisq_account.R;

import java.util.Map;

/**
 * 忘记密码
 * 页面布局：act_find_password.xml
 * 对应布局id:phone、password、yzm
 *
 */
public class FindPasswordActivity extends VerPwdActivity {
    public static int requestCode = 10039;
    public static int resultCode = 10040;
    private EditText phoneInput;
    private TextView sendCodeView;
    private EditText passwordInput;
    /**
     * Seconds shown on the resend label; lowered after each display and reset to 60 when the
     * countdown ends.
     */
    private int countdownSeconds = 60;
    /**
     * Set while the countdown runs; while it is true the text watcher does not restyle the send
     * button.
     */
    private boolean isCounting;
    /**
     * Phone text last read by the watcher or by the countdown's final tick; only used to choose
     * the send button's style.
     */
    private String phoneText;
    private ImageView showPasswordToggle;

    @Override
    protected void initViews() {
        setContentView(R.layout.act_find_password);
        this.verifyRequestCode = requestCode;
        this.verifyResultCode = resultCode;
        String title = getIntent().getStringExtra("title");
        if (null != title) {
            CtActEnvHelper.setViewValue(FindPasswordActivity.this, "middle_title", title);
        } else {
            CtActEnvHelper.setViewValue(FindPasswordActivity.this, "middle_title", "找回密码");
        }
        // The eye icon is made visible here; it toggles whether the new password appears as plain
        // text.
        showPasswordToggle = (ImageView) findViewById(R.id.showpass);
        showPasswordToggle.setVisibility(View.VISIBLE);
        sendCodeView = (TextView) this.findViewById(R.id.sendyzm);
        sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
        sendCodeView.setClickable(false);
        sendCodeView.setText("获取验证码");
        phoneInput = (EditText) findViewById(R.id.phone);
        passwordInput = (EditText) findViewById(R.id.password);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // phoneText is refreshed on every edit, but the button is restyled only when no
                // countdown is running: red and clickable for a non-empty number, grey and
                // disabled for an empty one.
                phoneText = phoneInput.getText().toString();
                if(!isCounting){
                    if(!TextUtils.isEmpty(phoneText)){
                        sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_red);
                        sendCodeView.setText("发送验证码");
                        sendCodeView.setClickable(true);
                    }else{
                        sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
                        sendCodeView.setClickable(false);
                        sendCodeView.setText("获取验证码");
                    }
                }
            }
        });
        showPasswordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's selected state records the current mode: selected means plain text
                // through HideReturnsTransformationMethod, unselected means masked.
                if(v.isSelected()){
                    v.setSelected(false);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else{
                    v.setSelected(true);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                passwordInput.invalidate();
                // Moves the cursor back to the end of the text after the transformation changes,
                // so typing continues after the last character.
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onRequestResult(Map<String,Object> m){
        // A missing status, or "error" ignoring case, counts as failure; 90102 and 90105 get fixed
        // texts and other codes show the server's message. On success the button turns grey and
        // shows 60, and countdownSeconds drops to 59 before the first tick.
        if(m!=null){
            String status=(String)m.get("status");
            if(status==null || status.toLowerCase().equals("error")){
                int code= DataUtil.getIntValue(m.get("code"),0);
                if(code==90102){
                    showMessage("该手机号码尚未注册，请检查手机号码");
                }else if (code==90105){
                    showMessage("获取验证码过于频繁，请稍后重试");
                }else{
                    showMessage("" + m.get("message"));
                }
            }else{
                sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
                sendCodeView.setText("重新发送(" + countdownSeconds-- + ")");
                sendCodeView.setClickable(false);
                isCounting = true;
                startCountdown();
                showMessage("验证码短信已发送给该手机号码");
            }
        }


    }

    /**
     * Each tick shows countdownSeconds and then lowers it, rescheduling itself while the value
     * stays above zero. Starting at 59, the tick that shows 1 leaves 0, so the labels run from 60
     * to 1 over about a minute. Closing the activity stops the next scheduling step.
     */
    private void startCountdown(){
        if(sendCodeView==null || isFinishing())
            return;
        sendCodeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCodeView.setText("重新发送(" + countdownSeconds-- + ")");
                if(countdownSeconds>0){
                    startCountdown();
                }else{
                    isCounting = false;
                    // The phone field is read again so that the button reflects any number typed
                    // during the countdown; the counter then returns to 60.
                    phoneText = phoneInput.getText().toString();
                    if(!isCounting){
                        if(!TextUtils.isEmpty(phoneText)){
                            sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_red);
                            sendCodeView.setText("发送验证码");
                            sendCodeView.setClickable(true);
                        }else{
                            sendCodeView.setBackgroundResource(R.drawable.btn_bg_solid_yzm);
                            sendCodeView.setClickable(false);
                            sendCodeView.setText("获取验证码");
                        }

                    }
                    countdownSeconds = 60;
                    sendCodeView.setClickable(true);
                }
            }
        }, 1000);
    }

    @Override
    protected String getRequestUrl() {
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        // The code request is sent with type=forget and the URL-encoded number from the "phone"
        // view.
        return UserApp.getServerBaseUrl() + "wisq_apidata.nx?api_act=user/code&type=forget&tel=" + NetUtil.urlEncode(phone);
    }
    @Override
    protected String getVerifyUrl() {
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        String code = CtActEnvHelper.getCtViewValue(this, "yzm");
        String pwd = CtActEnvHelper.getCtViewValue(this, "password");
        // All three values are URL-encoded; tk carries the current time in milliseconds, so each
        // built URL differs even when the inputs are the same.
        return UserApp.getServerBaseUrl() + "wisq_apidata.nx?api_act=user/forget&tel=" + NetUtil.urlEncode(phone)+"&password="+NetUtil.urlEncode(pwd)+"&code="+NetUtil.urlEncode(code) +
                "&tk=" + System.currentTimeMillis();
    }


    @SuppressWarnings({ "unchecked" })
    @Override
    protected void onSubmit() {
        CtUrlDataLoader ld = new CtUrlDataLoader();
        ld.init(this, 1);
        ld.showProgress = true;
        // The checks run in order, first checkPhone, then validateInput, then a non-empty
        // password; the first failure returns before anything is loaded.
        if(!checkPhone()){
            return;
        }
        if (!validateInput())
            return;
        final String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        final String password = CtActEnvHelper.getCtViewValue(this,"password");
        if (password == null || password.length() == 0) {
            showMessage("请输入密码");
            return;
        }
        ld.custDataUrl = getVerifyUrl();

        ld.needVerifyCode = true;
        ld.cacheExpireTm = 0;
        ld
                .setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

                    /*
                     * (non-Javadoc)
                     *
                     * @see
                     * com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent#
                     * onDataLoaded
                     * (com.lorrazo.ba.ctact.CtDataLoader)
                     */
                    @SuppressWarnings({ "unchecked"})
                    @Override
                    public void onDataLoaded(CtDataLoader ld) {
                        // Codes 90102, 90103, 90104 and 1001 map to fixed texts; any other code
                        // shows 错误： followed by the server's message.
                        String status=(String)ld.dataMap.get("status");
                        if(status==null || status.toLowerCase().equals("error")){
                            int code= DataUtil.getIntValue(ld.dataMap.get("code"),0);
                            if(code==90102){
                                showMessage("该手机号码尚未注册，请检查手机号码");
                            } else if(code==90103){
                                showMessage("验证码过期或不存在");
                            }else if(code==90104){
                                showMessage("错误的验证码");
                            }else if(code==1001){
                                showMessage("提交失败，请检查输入的信息");
                            }
                            else{
                                showMessage("错误："+ld.dataMap.get("message"));
                            }

                        }else{
                            // phone and password were captured as finals before the request, so
                            // the callback passes on exactly the values that were submitted.
                            onResetSuccess(phone, password);
                        }


                    }

                    /*
                     * (non-Javadoc)
                     *
                     * @see
                     * com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent#
                     * onDataError(java.lang.String)
                     */
                    @Override
                    public void onDataError(String errmsg) {
                        // Loader errors appear in an alert dialog titled 错误 rather than as a short
                        // message.
                        UserApp.showAlert(FindPasswordActivity.this,"错误",errmsg);
                    }

                    /*
                     * (non-Javadoc)
                     *
                     * @see
                     * com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent#
                     * afterFetchData()
                     */
                    @Override
                    public void afterFetchData() {
                    }

                    /*
                     * (non-Javadoc)
                     *
                     * @see
                     * com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent#
                     * onDataCanceled()
                     */
                    @Override
                    public void onDataCanceled() {
                        showMessage("操作中止");
                    }

                });
        ld.loadData();
    }

    @Override
    protected void onResetSuccess(final String username, final String password) {
        showMessage("操作执行成功，请重新登录");
        // The caller receives username (the phone number), password and returnurl with RESULT_OK;
        // a missing returnurl extra is passed back as an empty string.
        String returnUrl = getIntent().getStringExtra("returnurl");
        if(returnUrl == null)
            returnUrl = "";
        Intent rt = new Intent();
        rt.putExtra("username", username);
        rt.putExtra("password", password);
        rt.putExtra("returnurl", returnUrl);
        setResult(RESULT_OK, rt);
        finish();
    }

}
