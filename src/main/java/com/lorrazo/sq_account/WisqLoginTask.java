/*
 * Builds the code-login request URL from the inherited login fields, the static SMS code and
 * device details, then signs it. startLogin2 cancels the loader held by DataLoaderHolder, makes a
 * fresh loader and starts the login.
 */
package com.lorrazo.sq_account;

import android.app.Activity;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.login.DataLoaderHolder;
import com.lorrazo.ba.login.LoginLoader;
import com.lorrazo.ba.util.CtRuntimeException;

public class WisqLoginTask extends LoginLoader {
    public static Class<?> selfClass = WisqLoginTask.class;

    /**
     * Shared by every instance and read when the URL is built, so it must be set before a login
     * starts.
     */
    public static String smsCode;

    @Override
    public String getDataUrl() {
        String dataurl = UserApp.getServerBaseUrl() +
                "/ct/codelogin.nx?isWM=1&isPost=1" +
                "&cvId=710930&itemId=1" +
                "&rememberMe=1" +
                "&phone=" + NetUtil.urlEncode(username) +
                "&code=" + NetUtil.urlEncode(smsCode) + "&appType=" + UserApp.getAppType() +
                "&itemId=1&addparam=P_CURVER:" + UserApp.getAppVersion() +
                "&username=" + NetUtil.urlEncode(username) +
                "&password=" + NetUtil.urlEncode(password) +
                "&encrypt=2" +
                "&isAutoLogin=0" +
                "&addparam=P_LASTUPID:" + lastCacheUpId + "" +
                "&addparam=P_DEVID:" + UserApp.getInstance().getDeviceId2() +
                "&addparam=P_DEVINFO:" + NetUtil.urlEncode(UserApp.getInstance().getDeviceModelInfo()) +
                "&addparam=P_APPTYPE:" + UserApp.getAppType() +
                "&addparam=P_MARKET:" + UserApp.getInstance().getAppFlavor() +
                "&addparam=P_APPID:" + UserApp.getPackageName2() +
                "&token=" + NetUtil.urlEncode(loginToken)
                ;
        // The timestamp is appended before signing, so it is covered by verifyCode.
        dataurl += "&tk=" + System.currentTimeMillis();
        // The signature is computed over the whole URL built so far and is appended last, so any
        // parameter added after this line would not be signed.
        dataurl += "&verifyCode=" + NetUtil.jniSignQuery(dataurl);
        return dataurl;
    }

    public static void startLogin2(Activity a, String username, String password, String loginToken, boolean isAutoLogining,
                                  CtDataLoader.OnCtDataEvent evt) {
        DataLoaderHolder.cancel();
        WisqLoginTask currentLoader;
        try {
            // Built through selfClass rather than a constructor call, so assigning a subclass to
            // it changes which loader runs. The cast fails if that class is not a WisqLoginTask.
            currentLoader = (WisqLoginTask)selfClass.newInstance();
        } catch (Exception e) {
            throw new CtRuntimeException(e);
        }
        // init(a) runs before performLogin so the loader is set up with the activity before the
        // request starts.
        currentLoader.init(a);
        currentLoader.performLogin(a, username, password, loginToken, isAutoLogining, evt);
    }
}
