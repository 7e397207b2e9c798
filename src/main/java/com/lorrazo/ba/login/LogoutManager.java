/*
 * Logs the user out by sending a signed logout request on a background AsyncTask and, on success,
 * clearing user state and notifying a listener. startLogout creates the class named by loaderClass
 * and calls logout. logout stores the context, listener and silent flag, shows a non-cancelable
 * progress dialog unless silent, builds the URL, notifies the app and starts LogoutTask. The task
 * runs fetchUrl off the UI thread and returns either the response or the caught Throwable.
 * onPostExecute then dismisses the dialog and passes the result to handleResult.
 */
package com.lorrazo.ba.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;

public class LogoutManager {

	/**
	 * Can point to a subclass; if it cannot be created or cast, the exception is only printed and
	 * no logout takes place.
	 */
	public static Class<?> loaderClass = LogoutManager.class;
	
	public static void startLogout(Context context, boolean isSilent, LogoutListener listener)
	{
	    try {
	        LogoutManager mgr = (LogoutManager)loaderClass.newInstance();
	        mgr.logout(context, isSilent, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public static interface LogoutListener
	{
	    public void afterLogout();
	}
	
	private ProgressDialog progressDialog=null;
    private Context context;
    private LogoutListener listener;
    private boolean silent;
    private String logoutUrl;

    public void logout(Context cxt, boolean isSilent, LogoutListener aListener){
	    if (cxt == null)
	        cxt = UserApp.getInstance();
	    this.context=cxt;
	    this.listener=aListener;
	    this.silent=isSilent;
		if (!silent) {
	        progressDialog=UserApp.createProgressDialog(cxt);
	        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
	        progressDialog.setMessage(UserApp.getResStringOrDefault("ba_logging_out", "正在注销..."));
	        progressDialog.setCancelable(false);
	        final LogoutManager self = this;
	        // Back aborts connections for logoutUrl and dismisses the dialog; other keys are not
	        // consumed. logoutUrl is assigned further down, after the dialog is shown, but before
	        // the task starts.
	        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
	                boolean ret = false;
	                if (arg1 == KeyEvent.KEYCODE_BACK) {
	                    //中断连接并退出
	                    NetUtil.abortConnectionsByUrl(self.logoutUrl);
	                    UserApp.dismissDialog(self.progressDialog);
	                    ret = true;
	                }
	                return ret;
	            }
	        });
	        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	            public void onDismiss(DialogInterface arg0) {
	            	// Nulling the field means the later dismiss in onPostExecute is passed null
	            	// once the dialog has already closed.
	            	self.progressDialog = null;
	            }
	        });
	        UserApp.showDialog(progressDialog);
		}
        logoutUrl = buildLogoutUrl();
        // The app is notified before the request is sent, not after it succeeds.
        UserApp.getInstance().notifyBeforeLogout();
	    LogoutTask t = new LogoutTask();
	    t.execute(logoutUrl);
	}

    class LogoutTask extends AsyncTask<String, Integer, Object> {
        private LogoutManager outer = LogoutManager.this;
        /**
         * Catching Throwable turns any failure into the task's result, so errors reach
         * handleResult on the UI thread instead of ending the background thread.
         */
        private Object fetchInBackground(String...params) {
            Object ret;
            try {
                String dataUrl = params[0];
                ret = outer.fetchUrl(dataUrl);
            } catch(Throwable e) {
                ret = e;
            }
            return ret;
        }

        @Override
        protected Object doInBackground(String... paramses) {
            return fetchInBackground(paramses);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            UserApp.dismissDialog(outer.progressDialog);
            outer.handleResult(result);
        }
    }

    public void handleResult(Object res)
    {
        // A cancelled or interrupted request, for example after Back, shows no toast, calls no
        // listener and does not run onUserLogout.
        if (UserApp.isCancelOrInterrupt(res))
            return;
        if (res instanceof Throwable) {
            if (!silent) {
                UserApp.showShortToast(context, UserApp.formatResString("ba_logout_error", "注销出错-%s", ((Exception)res).getMessage()));
            }
        }
        else {
            // Only the non-silent path resets and saves the stored user info before the listener
            // runs. Both paths then call onUserLogout.
            if (!silent) {
                UserApp.getInstance().resetUserInfo();
                UserApp.getInstance().saveUserInfo();
                if (listener!=null)
                    listener.afterLogout();
            } else {
                if (listener!=null)
                    listener.afterLogout();
            }
            UserApp.getInstance().onUserLogout();
        }
    }

    public String buildLogoutUrl()
    {
        // 组装注销url
        String dataUrl = UserApp.getServerBaseUrl() + UserApp.logoutUrl;
        dataUrl += "&addparam=P_CURVER:"+UserApp.getAppVersion();
        dataUrl += "&addparam=P_APPTYPE:"+ UserApp.getAppType();
        dataUrl += "&addparam=P_DEVID:"+ UserApp.getInstance().getDeviceId2();
        dataUrl += "&addparam=P_DEVINFO:"+ NetUtil.URLEncode(UserApp.getInstance().getDeviceModelInfo());

        //生成tk参数
        dataUrl += "&tk=" + Long.toString(System.currentTimeMillis());
        //生成verifyCode
        String verifyCode = NetUtil.jniSignQuery(dataUrl);
        // Signed the same way as the login URL: the timestamp tk is appended, then the whole
        // string so far is signed.
        dataUrl += "&verifyCode="+verifyCode;
        return dataUrl;
    }

    public Object fetchUrl(String dataUrl)
    {
        return UserApp.getInstance().requestJson(dataUrl, null, 0L);
    }

}
