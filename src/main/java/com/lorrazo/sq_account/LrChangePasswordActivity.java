/*
 * Changes the logged-in user's password. onSubmit checks the old password, the length of the new
 * one and its confirmation, then posts all three with the user id to the modifyPassword action.
 * handleChangeResult treats one exact server message as success; on success it re-saves the stored
 * password if the user chose to keep it, then shows the outcome.
 */
package com.lorrazo.sq_account;

import android.os.Bundle;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.lorrazo.account.AccountRequestCodes;
import com.lorrazo.account.ChangePasswordActivity;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.CryptUtil;

import java.util.HashMap;
import java.util.Map;

public class LrChangePasswordActivity extends ChangePasswordActivity {

    /**
     * Request code from AccountRequestCodes, passed to the loader's init.
     */
    private int requestCode = AccountRequestCodes.changePasswordCode;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The heading is set to 修改密码 after the parent's onCreate has run.
        CtActEnvHelper
                .setViewValue(LrChangePasswordActivity.this, "middle_title", "修改密码");
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    @Override
    protected void onSubmit() {
        CtUrlDataLoader ld = new CtUrlDataLoader();
        ld.init(this, this.requestCode);
        ld.showProgress = true;
        String oldPassword = CtActEnvHelper.getCtViewValue(this, "oldpassword");
        String newPassword1 = CtActEnvHelper.getCtViewValue(this, "password");
        String newPassword2 = CtActEnvHelper.getCtViewValue(this, "password2");
        Map params = new HashMap();
        // Checks stop at the first failure: the old password must be present, the new one must be
        // 6 to 12 characters inclusive (5 or 13 are rejected), and the confirmation must be
        // present and equal to the new password.
        if (oldPassword == null || oldPassword.length() == 0) {
            showMessage("请输入原密码");
            return;
        }
        if (newPassword1 == null || newPassword1.length() == 0) {
            showMessage("请输入新密码!");
            return;
        }else if (newPassword1.length() < 6) {
            showMessage("密码不能少于6个字符!");
            return;
        }else if (newPassword1.length() > 12) {
            showMessage("密码不能多于12个字符!");
            return;
        }
        if (newPassword2 == null || newPassword2.length() == 0) {
            showMessage("请输入确认密码!");
            return;
        }
        if(!newPassword1.equals(newPassword2)){
        	showMessage("两次输入的新密码不一致!");
        	return;
        }

        params.put("newPassword2", newPassword2);
        params.put("newPassword1", newPassword1);
        params.put("oldPassword", oldPassword);
        params.put("userId", ""+UserApp.getInstance().getUserId());
        // The passwords and user id go as POST parameters through postParams rather than in the
        // query string.
        ld.custDataUrl = UserApp.getServerBaseUrl()+"ctuser.nx?action=modifyPassword";
        ld.postParams = params;
        ld.cacheExpireTm = 0;
        ld.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader ld) {
                // The result is handled, and the keyboard hidden, only when the loader has a
                // current data map.
                if (ld.getCurrentDataMap() != null) {
                    handleChangeResult(ld);
                    ((InputMethodManager) getSystemService("input_method"))
                            .hideSoftInputFromWindow(getInputToken(), 0);
                }
            }

            @Override
            public void onDataError(String errmsg) {
                // Every loader error is reported with the same text, saying the old password is
                // incorrect.
                showMessage("原密码不正确！");
            }

            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
                showMessage("操作中止");
            }

        });
        ld.loadData();
    }

    protected IBinder getInputToken() {
        return null;
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    private void handleChangeResult(CtDataLoader ld) {
        Map m = (Map) ld.getCurrentDataMap();
        // A missing or empty msg counts as failure; only the exact text 密码修改成功！ counts as success,
        // and any other msg is shown as it is.
        if (m.get("msg") == null || m.get("msg").toString().length() == 0) {
        	 showMessage("密码修改失败！");
         
        } else {
        	 String msg=  m.get("msg").toString();
            if ("密码修改成功！".equals(msg)) {
            	// The stored password is refreshed only when the SAVEPWD user-info value is "1":
            	// the new password from the "password" view goes through CryptUtil, is stored as
            	// PASSWORD and the user info is saved.
            	boolean savePwd=	("1".equals(UserApp.getInstance().getUserInfo(
                        "SAVEPWD")));
                
                    try {
                    	if(savePwd==true){
                    		String passStr=CtActEnvHelper.getCtViewValue(this,
                    				"password");
                    	    String pwdStr = CryptUtil.encode(passStr);
                            pwdStr = CryptUtil.decodeSafe(pwdStr);
                            //重新保存用户信息
                            UserApp.getInstance().getUserInfoMap()
                                    .put("PASSWORD", pwdStr);
                    		UserApp.getInstance().saveUserInfo();
                    	}
                    } catch (Exception e) {
                    	// If encoding or saving fails, an error message is shown, but the success
                    	// alert below still appears.
                    	e.printStackTrace();
                    	
                    	 showMessage("保存密码出错: " + "信息加密失败");
                    }
                  
              
                UserApp.showAlertDialog(this, "密码修改", "密码修改成功！", true);
            } else {
            	  showMessage((String) m.get("msg"));
            }
           
        }

    }

}
