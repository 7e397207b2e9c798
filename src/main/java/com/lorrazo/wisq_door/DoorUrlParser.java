package com.lorrazo.wisq_door;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.CryptUtil;
import com.dortador.sdk.HttpRespListener;
import com.dortador.sdk.bluetooth.IBluetoothRespListener;
import com.dortador.sdk.result.BaseResult;
import com.dortador.sdk.utils.HttpUtils;
import com.dortador.sdk.utils.ToolsUtil;

import java.util.HashMap;
import java.util.Map;

public class DoorUrlParser implements AppUrlParserIntf {
    public static boolean enabled=false;
    @Override
    public String getParserName() {
        return "SqDoorUrlParser";
    }

    @Override
    public String getDescribe() {
        return "一键开门";
    }

    @Override
    public String getSampleUrl() {
        return "app://sq_door/?act=one_click_open";
    }

    @Override
    public String getUrlProtocol() {
        return "app://sq_door/";
    }

    @Override
    public boolean isMyUrl(String AUrl) {
        return AUrl.trim().startsWith("app://sq_door/");
    }

    @Override
    public boolean gotoUrl(final Context context, String AUrl) {
        // True is returned for every URL with this prefix, including an act that matches neither
        // value, which then does nothing.
        if(isMyUrl(AUrl)){
            if(!UserApp.getInstance().isLoggedIn()){
                // A logged-out user only gets the login form; no token is fetched for this URL.
                AppUrlManager.showLoginForm(context,null,"5");
                return true;
            }else {
                String act= NetUtil.getUrlParam(AUrl,"act");
                if("one_click_open".equals(act)){
                    fetchDoorToken(context, false,true);
                }
                if ("get_bluetooth_key".equals(act)) {
                    fetchDoorToken(context, false,false);
                }
                return true;
            }
        }
        return false;
    }



    /**
     * refresh selects refreshData over loadData and is handed on to verifyAndOpenDoor; every
     * caller here passes false.
     */
    private void fetchDoorToken(final Context context, final boolean refresh, final boolean isOpenDoor) {
        CtUrlDataLoader dLoader = new CtUrlDataLoader();
        dLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(final CtDataLoader dataLoader) {
                // The reply must carry a Map under result before code is even read; otherwise the
                // generic failure toast is shown.
                if(dataLoader.dataMap.get("result")==null
                        || !(dataLoader.dataMap.get("result") instanceof Map)){
                    UserApp.showToast(context, "获取开门授权失败");
                    return;
                }
                Map<String,Object> resultMap= DataUtil.toMap(dataLoader.dataMap.get("result"));
                // A missing or unreadable code becomes -1 and goes to the failure branch, whose
                // toast appends the server's msg.
                if(DataUtil.toInt(dataLoader.dataMap.get("code"),-1)==0){
                    // dead_time is used only on the open-door path, where it is sent as dealtime.
                    long dealTime=DataUtil.toLong(resultMap.get("dead_time"));
                    if (isOpenDoor) {
                        //上面获取数据成功后，拿着token和username和dealTime去调取开门
                        verifyAndOpenDoor(context,
                                CryptUtil.decode(DataUtil.toStr(resultMap.get("token"))),
                                UserApp.getInstance().getUserName(), "100004", dealTime, refresh);
                    }
                    // The key is saved for both acts; for one_click_open this runs right after the
                    // open request is started, without waiting for its result.
                    saveBluetoothKey(context, UserApp.getInstance().getUserName(),
                            CryptUtil.decode(DataUtil.toStr(resultMap.get("token"))), "100004");
                } else {
                    UserApp.showToast(context, "获取开门授权失败:"+dataLoader.dataMap.get("msg"));
                }
            }

            @Override
            public void onDataError(String AErrMsg) {
                UserApp.showToast(context, AErrMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        dLoader.custDataUrl = UserApp.getServerUrl()+"asq_getdoortoken.nx?xxxx";
        dLoader.showProgress = true;
        dLoader.loadingMessage = "正在验证用户信息...";
        dLoader.cacheExpireTm=0;
        dLoader.needVerifyCode=true;
        dLoader.init(context,1);
        if (refresh) dLoader.refreshData();
        else dLoader.loadData();
    }

    private void verifyAndOpenDoor(final Context context, String token, String userName,
                                   String neibor_flag, long dealtime, boolean refresh) {
        // Each empty input stops with its own toast before any dialog opens; from fetchDoorToken
        // neibor_flag is always the constant, so only token or userName can fail here.
        if (TextUtils.isEmpty(token)) {
            ToolsUtil.toast(context, "token不能为空！");
            return;
        }
        if (TextUtils.isEmpty(userName)) {
            ToolsUtil.toast(context, "userName不能为空！");
            return;
        }
        if (TextUtils.isEmpty(neibor_flag)) {
            ToolsUtil.toast(context, "neibor_flag不能为空");
            return;
        }
        // dataMap carries the token, the user name and dealtime as a decimal string, while
        // requestMap carries the user name and the group flag; both go to the SDK call.
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("token", token);
        dataMap.put("username", userName);
        dataMap.put("dealtime", dealtime+"");
        Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("username", userName);
        requestMap.put("neibor_flag",neibor_flag);
        final ProgressDialog progressDialog = UserApp.createProgressDialog(context);
        progressDialog.setMessage("正在验证用户信息...");
        // The dialog cannot be closed by touching outside it and is dismissed in both callbacks;
        // an exception from dismiss is printed, so the failure toast still shows.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        ToolsUtil.goToOpenDoor(context,dataMap,requestMap, new HttpRespListener() {
            @Override
            public void onSuccess(int AReqID, BaseResult AResult) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int AReqID, String AErrMsg) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ToolsUtil.toast(context, "失败: " + AErrMsg);
            }
        });
    }


    private void saveBluetoothKey(final Context context, final String userName, String token,
                                  String neibor_flag) {
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("token", token);
        dataMap.put("username", userName);
        Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("username", userName);
        requestMap.put("neibor_flag",neibor_flag);
        // The application context is passed here rather than the caller's context.
        HttpUtils.saveBluetoothKey(UserApp.getInstance().getApplicationContext(),dataMap, requestMap, new IBluetoothRespListener() {
            @Override
            public void onSuccess(int AReqID, String ABluetoothKey) {
                // The key is written only if the user is still logged in when the reply arrives,
                // and saveUserInfo then stores the updated user info.
                if(UserApp.getInstance().isLoggedIn()) {
                    UserApp.getInstance().getUserInfo().put("BLUETOOTH_KEY",ABluetoothKey);
                    UserApp.getInstance().saveUserInfo();
                }
            }

            @Override
            public void onFail(int AReqID, String AErrMsg) {
                UserApp.showMessage(AErrMsg);
            }
        });
    }
}
