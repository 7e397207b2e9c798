/*
 * Binds a phone number to the logged-in user in two steps: request an SMS verification code, then
 * submit the number with that code. Typing in the phone field switches the send-code button
 * between red and clickable or grey and disabled, except while a countdown is running. A
 * successful code request, handled in onRequestResult, starts a one-second countdown that
 * reschedules itself and shares countdownSeconds and isCounting with the text watcher. onSubmit
 * validates the input and sends the bind request through a CtUrlDataLoader. On success it records
 * the new number in the user info and closes the screen.
 */
package com.lorrazo.sq_account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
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
 * 绑定手机
 *
 * 页面布局：act_bind_phone.xml
 * 对应布局id:phone、yzm
 *
 */
public class BindPhoneActivity extends VerPwdActivity {
    /**
     * Request and result codes that initViews copies into the inherited verify fields; they are
     * public and non-final, so any code can read or reassign them.
     */
    public static int requestCode = 10039;
    public static int resultCode = 10040;
    private EditText phoneInput;
    private TextView sendCodeView;
    /**
     * Seconds shown on the resend label; lowered after each display and reset to 60 when the
     * countdown ends.
     */
    private int countdownSeconds = 60;
    /**
     * True from a successful code request until the countdown ends; while it is set the text
     * watcher leaves the send button alone, so typing cannot re-enable it early.
     */
    private boolean isCounting;

    @Override
    protected void initViews() {
        setContentView(R.layout.act_bind_phone);
        this.verifyRequestCode = requestCode;
        this.verifyResultCode = resultCode;
        // An optional "title" extra replaces the default heading 绑定手机 (bind phone).
        String islogin = getIntent().getStringExtra("title");
        if (null != islogin) {
            CtActEnvHelper.setViewValue(BindPhoneActivity.this, "middle_title", islogin);
        } else {
            CtActEnvHelper.setViewValue(BindPhoneActivity.this, "middle_title", "绑定手机");
        }
        sendCodeView = (TextView) this.findViewById(R.id.sendyzm);
        // The send button starts grey and unclickable because the phone field is empty when the
        // screen opens.
        sendCodeView.setBackgroundResource(R.drawable.btn_bg_gray);
        sendCodeView.setClickable(false);
        sendCodeView.setText("获取验证码");
        phoneInput =  ((EditText) findViewById(R.id.phone));
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // During a countdown nothing is restyled; otherwise a non-empty phone field makes
                // the button red and clickable and an empty one makes it grey and disabled.
                if(!isCounting){
                    if(!TextUtils.isEmpty(phoneInput.getText().toString())){
                        sendCodeView.setBackgroundResource(R.drawable.btn_bg_red);
                        sendCodeView.setTextColor(getResources().getColor(R.color.lr_red));
                        sendCodeView.setText("发送验证码");
                        sendCodeView.setClickable(true);
                    }else{
                        sendCodeView.setBackgroundResource(R.drawable.btn_bg_gray);
                        sendCodeView.setTextColor(getResources().getColor(R.color.lr_grayD2));
                        sendCodeView.setClickable(false);
                        sendCodeView.setText("获取验证码");
                    }
                }

            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onRequestResult(Map<String,Object> m){
        // A null map is ignored. A missing status, or one equal to "error" ignoring case, counts
        // as failure; codes 90102 and 90105 get fixed texts and any other code shows the server's
        // "message" field.
        if(m!=null){
            String status=(String)m.get("status");
            if(status==null || status.toLowerCase().equals("error")){
                int code= DataUtil.getIntValue(m.get("code"),0);
                if(code ==90102){
                    showMessage("该手机号码尚未注册，请检查手机号码");
                }else if(code==90105){
                    showMessage("获取验证码过于频繁，请稍后重试");
                }else{
                    showMessage("" + m.get("message"));
                }
            }else{
                sendCodeView.setBackgroundResource(R.drawable.btn_bg_gray);
                sendCodeView.setTextColor(getResources().getColor(R.color.lr_grayD2));
                // The post-decrement shows the current value before lowering it: the first label
                // reads 60 and countdownSeconds becomes 59, so the scheduled ticks continue from
                // 59.
                sendCodeView.setText("重新发送(" + countdownSeconds-- + ")");
                sendCodeView.setClickable(false);
                // isCounting is set before the countdown starts, so edits to the phone field
                // during it do not restyle the button.
                isCounting = true;
                startCountdown();
                showMessage("验证码短信已发送给该手机号码");
            }
        }

    }

    /**
     * Posts one tick a second on the button and calls itself again while seconds remain. Trace:
     * each tick shows the value, then lowers it; the tick that shows 1 leaves 0, which ends the
     * chain, so the labels run from 60 down to 1 over about a minute. The final tick restyles the
     * button from the current phone text, clears isCounting and resets the counter to 60 for the
     * next request.
     */
    private void startCountdown(){
        // Stops the chain when the view is missing or the activity is finishing, so no further
        // ticks are queued once the screen is closing.
        if(sendCodeView==null || isFinishing())
            return;
        sendCodeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCodeView.setText("重新发送(" + countdownSeconds-- + ")");
                if(countdownSeconds>0){
                    startCountdown();
                }else{
                    if(!TextUtils.isEmpty(phoneInput.getText().toString())){
                        sendCodeView.setBackgroundResource(R.drawable.btn_bg_red);
                        sendCodeView.setTextColor(getResources().getColor(R.color.lr_red));
                        sendCodeView.setText("发送验证码");
                        sendCodeView.setClickable(true);
                    }else{
                        sendCodeView.setBackgroundResource(R.drawable.btn_bg_gray);
                        sendCodeView.setTextColor(getResources().getColor(R.color.lr_grayD2));
                        sendCodeView.setClickable(false);
                        sendCodeView.setText("获取验证码");
                    }
                    isCounting = false;
                    countdownSeconds = 60;
                    sendCodeView.setClickable(true);
                }
            }
        }, 1000);
    }

    @Override
    protected String getRequestUrl() {
        // The code-request URL uses type=binding for the number in the "phone" view; the number is
        // URL-encoded so characters such as + or spaces survive in the query string.
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        return UserApp.getServerBaseUrl() + "wisq_apidata.nx?api_act=user/code&type=binding&tel=" + NetUtil.urlEncode(phone);
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    protected void onSubmit() {
        // The loader is set up before validation; if validateInput fails, the method returns and
        // nothing is loaded.
        CtUrlDataLoader ld = new CtUrlDataLoader();
        ld.init(this, 1);
        ld.showProgress = true;
        if (!validateInput())
            return;
        final String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        String code = CtActEnvHelper.getCtViewValue(this,"yzm");
        // The bind request carries the number, the code from the "yzm" view (both URL-encoded) and
        // the current user id from UserApp.
        ld.custDataUrl = UserApp.getServerBaseUrl()
                + "/wisq_apidata.nx?api_act=user/binding&tel=" + NetUtil.urlEncode(phone) + "&type=bind&code=" + NetUtil.urlEncode(code) + "&userId=" + UserApp.getInstance().getUserId();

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
                        // The failure rule matches the code request: a missing status or "error".
                        // Codes 1001, 90111, 90103 and 90104 map to fixed messages, and any other
                        // code shows the generic bind-failure text.
                        String status=(String)ld.dataMap.get("status");
                        if(status==null || status.toLowerCase().equals("error")){
                            int code= DataUtil.getIntValue(ld.dataMap.get("code"),0);
                            if(code==1001){
                                showMessage("参数有误");
                            }else if(code==90111){
                                showMessage("缺少密码");
                            }else if(code==90103){
                                showMessage("验证码过期或不存在");
                            }else if(code==90104){
                                showMessage("错误的验证码");
                            }else{
                                showMessage("绑定失败");
                            }

                        }else{
                            // On success the number is stored as PHONENUM and the user info is
                            // saved, and MYINFO_UPDATE gets the current time in milliseconds.
                            String m = DataUtil.getStringValue(ld.dataMap.get("msg"));
                            UserApp.getInstance().putCityObject(
                                    "MYINFO_UPDATE", System.currentTimeMillis());
                            UserApp.getInstance().getUserInfoMap()
                                    .put("PHONENUM", phone);
                            UserApp.getInstance().saveUserInfo();
                            // A non-empty server msg is shown in a dialog, and the screen closes
                            // when that dialog is dismissed; the isFinishing check keeps finish
                            // from running twice. With an empty msg, a short success message
                            // appears and the screen closes at once.
                            if (m.length() >0) {
                                UserApp.getInstance();
                                AlertDialog.Builder bd = UserApp.createAlertBuilder((Context) BindPhoneActivity.this);
                                bd.setTitle("提示");
                                bd.setMessage(m);
                                bd.setPositiveButton("确定", null);
                                final AlertDialog dlg = bd.create();
                                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (!BindPhoneActivity.this.isFinishing())
                                            BindPhoneActivity.this.finish();
                                    }
                                });
                                dlg.show();
                            } else {
                                UserApp.showMessage("绑定手机成功");
                                finish();
                            }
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
                        // The loader's error text is shown unchanged, and the screen stays open so
                        // the request can be retried.
                        showMessage(errmsg);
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

}
