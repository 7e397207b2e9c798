/*
 * Handles two broadcasts from the Dortador SDK. A random-code broadcast passes the password and
 * its deadline to RamdonPasswordActivity, started in a new task. A token-failure broadcast with
 * one exact message makes it ask the server for a new door token, which it returns to the SDK
 * through ToolsUtil.callback with the callback code from the broadcast.
 */
package com.lorrazo.wisq_door;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.dortador.sdk.utils.ToolsUtil;

import java.util.Map;

public class RamdonPasswordReceiver extends BroadcastReceiver {

    public RamdonPasswordReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.dortador.sdk.action.random.code".equals(intent.getAction())) {
            String password = intent.getStringExtra("dortador_random_password");
            long deadline = intent.getLongExtra("dortador_random_password_deadline", 0);
            Intent i = new Intent(context, RamdonPasswordActivity.class);
            i.putExtra("dortador_random_password", password);
            i.putExtra("dortador_random_password_deadline", deadline);
            // NEW_TASK is needed because a receiver's context is not an Activity and cannot start
            // one otherwise.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if ("com.dortador.sdk.action.token.fail".equals(intent.getAction())) {
            int callBackCode = intent.getIntExtra("dortador_callback_code", 0);
            String msg = intent.getStringExtra("dortador_error_msg");
            // Only this exact message causes a new request; any other token-failure message is
            // ignored.
            if ("token重新获取失败".equals(msg)) {
                // The only call passes isRefresh as true, so this path always uses refreshData
                // instead of loadData.
                fetchDoorToken(context, true, callBackCode);
            }
        }
    }

    private void fetchDoorToken(final Context context, boolean isRefresh, final int callBackCode) {
        CtUrlDataLoader tim = new CtUrlDataLoader();
        tim.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // The result must be a Map; otherwise the failure toast is shown and the code
                // field is never read.
                if (dataLoader.dataMap.get("result")==null || !(dataLoader.dataMap.get("result") instanceof Map)) {
                    //error message
                    UserApp.showShortToast(context, "获取开门授权失败");
                    return;
                }
                Map<String,Object> retMap = DataUtil.toMap(dataLoader.dataMap.get("result"));
                // A missing or unreadable code becomes -1, which goes to the error toast.
                int rc = DataUtil.getInt(dataLoader.dataMap.get("code"),-1);
                if (rc==0) {
                    //获取会员token成功，执行回调函数
                    long deadline = DataUtil.getLong(retMap.get("dead_time"));
                    // The callback code from the failure broadcast is sent back with the new
                    // token, so the SDK can match the reply to its request.
                    ToolsUtil.callback(context,
                            callBackCode,DataUtil.getString(retMap.get("token")), deadline);
                }
                else {
                    UserApp.showShortToast(context,"获取开门授权失败:"+dataLoader.dataMap.get("msg"));
                }
            }

            @Override
            public void onDataError(String s) {
                //error or fail message
                UserApp.showShortToast(context, s);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("获取数据中止");
            }

            @Override
            public void afterFetchData() {

            }

        });

        tim.custDataUrl = UserApp.getServerBaseUrl()+"asq_getdoortoken.nx?xxxx";
        tim.showProgress = true;
        tim.loadingMessage = "正在验证用户信息...";
        tim.cacheExpireTm = 0;
        tim.needVerifyCode = true;
        // init is called after all loader fields are set and before the request is started.
        tim.init(context, 1);
        if (isRefresh) {
            tim.refreshData();
        } else {
            tim.loadData();
        }
    }
}
