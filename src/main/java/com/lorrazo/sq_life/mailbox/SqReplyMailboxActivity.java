/*
 * Reply form for one mailbox item, built on the submit flow of SqCommonSeekActivity. initExtra
 * reads PID and mailboxType and trims the form, getCustomDataUrl chooses the save endpoint by
 * type, buildPostParams supplies the reply fields, and onSubmitResult handles the response. When
 * the checkbox is ticked, a successful save is followed by a status update to "2" before the
 * screen closes with RESULT_OK, and that result makes the detail page reload.
 */
package com.lorrazo.sq_life.mailbox;

import android.view.View;
import android.widget.CheckBox;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 回复信箱;
 */
public class SqReplyMailboxActivity extends SqCommonSeekActivity {

    private String pid = "";
    private String mailboxType = "";
    private CheckBox checkBox;

    @Override
    public void initExtra() {
        CtActEnvHelper.setViewValue(this, "middle_title", "输入回复内容");
        pid = getIntent().getStringExtra("PID");
        mailboxType = getIntent().getStringExtra("mailboxType");
        addressLayout.setVisibility(View.GONE);
        nameEdit.setVisibility(View.GONE);
        phoneEdit.setVisibility(View.GONE);
        checkBox = findViewById(R.id.checkBox);
        // Only secretaries and property staff see the checkbox that also marks the item processed.
        if (OrgRoleManager.getInstance().isSecretary() || OrgRoleManager.getInstance().isProperty()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public String getCustomDataUrl() {
        // Types "1" and "2" select different save endpoints; any other type yields null.
        if (mailboxType.equals("1")) {
            return UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=13281";
        } else if (mailboxType.equals("2")) {
            return UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=13282";
        }
        return null;
    }


    @Override
    public Map<String, Object> buildPostParams() {
        Map<String, Object> par = new HashMap<String, Object>();
        par.put("main.作者名称", UserApp.getInstance().getRealName());
        par.put("main.内容", contentEdit.getText().toString());
        par.put("main.扩展属性", UserApp.getInstance().getPhoneNum());
        // The activity time uses the pattern yyyy年MM月dd日 HH:mm:ss in the device's default locale
        // and time zone.
        par.put("main.活动时间", new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis())));
        par.put("main.用户编号", UserApp.getInstance().getUserId());
        par.put("main.CREATOR", UserApp.getInstance().getUserId());
        par.put("addparam_ATTSESSIONID", sessionId);
        par.put("addparam_userId", UserApp.getInstance().getUserId());
        par.put("addparam_QID", OrgPrefs.getCurSqPId());
        par.put("addparam_SQID", OrgPrefs.getCurOrgId());
        // main.PID links the new reply to the mailbox item.
        par.put("main.PID", pid);
        return par;
    }

    @Override
    public void onSubmitResult(CtDataLoader aldr) {
        // A failed save only shows a toast and keeps the form open for another try.
        if (aldr.resultCode.equals("0")) {
            if (checkBox.isChecked()) {
                submitReply("2");
            } else {
                UserApp.showShortToast(this, "回复成功!");
                setResult(RESULT_OK);
                finish();
            }
        } else {
            UserApp.showShortToast(this, "回复失败!");
        }
    }

    /**
     * Sends the same status request as the detail page's updateStatus, cvId 13442 with this item's
     * id and the given status. Only result code "0" closes the screen with RESULT_OK. Otherwise
     * the reply stays saved, the status is unchanged and the form remains open.
     */
    private void submitReply(final String status) {
        CtUrlDataLoader resultLoader = new CtUrlDataLoader();
        resultLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader aldr) {
                if (aldr.resultCode.equals("0")) {
                    UserApp.showShortToast(SqReplyMailboxActivity.this, "回复成功!");
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onDataError(String errmsg) {
                UserApp.showAlert(SqReplyMailboxActivity.this, "出错", errmsg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        resultLoader.showProgress = true;
        resultLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=13442&addparam_id=" + pid + "&addparam_status=" + status;
        resultLoader.init(this, 1);
        resultLoader.loadData();
    }
}
