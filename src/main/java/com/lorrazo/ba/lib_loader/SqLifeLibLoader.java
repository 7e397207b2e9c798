package com.lorrazo.ba.lib_loader;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.sq_life.alarm.SqAlarmActivity;
import com.lorrazo.sq_life.alarm.SqAlarmRecordInfoActivity;
import com.lorrazo.sq_life.alarm.SqAlarmRecordListActivity;
import com.lorrazo.sq_life.committee.SqCommitteeListActivity;
import com.lorrazo.sq_life.committee.SqCommitteeMyAppointActivity;
import com.lorrazo.sq_life.committee.SqCommitteeMyQuestionActivity;
import com.lorrazo.sq_life.committee.SqGjAdminAppointListActivity2;
import com.lorrazo.sq_life.committee.SqGjAdminReplyAppointActivity;
import com.lorrazo.sq_life.committee.SqSendQuestionActivity;
import com.lorrazo.sq_life.convenience.SqConvenienceActivity;
import com.lorrazo.sq_life.mailbox.SqAdminMailboxActivity;
import com.lorrazo.sq_life.mailbox.SqMailboxActivity;
import com.lorrazo.sq_life.mailbox.SqMailboxInfoActivity;
import com.lorrazo.sq_life.microaction.SqMicroActionListActivity;
import com.lorrazo.sq_life.property.SqGjApplyPropertyActivity;
import com.lorrazo.sq_life.property.SqGjPropertyActivity;
import com.lorrazo.sq_life.property.SqGjPropertyDetailActivity;
import com.lorrazo.sq_life.quntuan.SqGjGroupTeamActvity;
import com.lorrazo.sq_life.secretary.SqGjApplySecretaryActivity;
import com.lorrazo.sq_life.zyservice.HumbleWishListActivity;

import java.util.Map;

/**
 * 和社区生活相关lib加载器
 */
public class SqLifeLibLoader extends AppLibLoader {
    @Override
    public void onAppInit() {
        AppUrlManager.registerActParser("sq_alarm", SqAlarmActivity.class.getName());
        AppUrlManager.registerActParser("sq_alarmList", SqAlarmRecordListActivity.class.getName());
        AppUrlManager.registerActParser("sq_alarm_info", SqAlarmRecordInfoActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_alarm/", "act://sq_alarm/");
        AppUrlManager.registerUrlReplacer("app://sq_alarmList/", "act://sq_alarmList/");
        AppUrlManager.registerUrlReplacer("app://sq_alarm_info/", "act://sq_alarm_info/");
        AppUrlManager.registerActParser("my_appoint", SqCommitteeMyAppointActivity.class.getName());
        AppUrlManager.registerActParser("committee", SqCommitteeListActivity.class.getName());
        AppUrlManager.registerActParser("send_question", SqSendQuestionActivity.class.getName());
        AppUrlManager.registerActParser("my_question", SqCommitteeMyQuestionActivity.class.getName());
        AppUrlManager.registerActParser("appoint_list", SqGjAdminAppointListActivity2.class.getName());
        AppUrlManager.registerActParser("reply_appoint", SqGjAdminReplyAppointActivity.class.getName());
        AppUrlManager.registerActParser("send_secretary", SqGjApplySecretaryActivity.class.getName());
        // find_secretary has no activity of its own. Its replacement points at the send_secretary
        // route and appends the fixed query string checkLogin=4&checkChooseOrg=1.
        AppUrlManager.registerUrlReplacer("app://find_secretary/","act://send_secretary/?checkLogin=4&checkChooseOrg=1");
        AppUrlManager.registerActParser("property_service", SqGjPropertyActivity.class.getName());
        AppUrlManager.registerActParser("property_detail", SqGjPropertyDetailActivity.class.getName());
        AppUrlManager.registerActParser("send_property", SqGjApplyPropertyActivity.class.getName());
        AppUrlManager.registerActParser("admin_mailbox",SqAdminMailboxActivity.class.getName());
        AppUrlManager.registerActParser("mailbox",SqMailboxActivity.class.getName());
        AppUrlManager.registerActParser("mailbox_info",SqMailboxInfoActivity.class.getName());
        AppUrlManager.registerActParser("wishList", HumbleWishListActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://wishList/", "act://wishList/");
        AppUrlManager.registerActParser("alliance", SqGjGroupTeamActvity.class.getName());
        AppUrlManager.registerUrlReplacer("app://alliance/", "act://alliance/");
        AppUrlManager.registerActParser("convenience", SqConvenienceActivity.class.getName());
        AppUrlManager.registerActParser("micro_action", SqMicroActionListActivity.class.getName());

    }

    /**
     * Returns the URL to continue with, or null when the phone-binding dialog was shown. A null or
     * empty result from the base loader is returned without any checks.
     */
    @Override
    public String onAppURLCall(final Context context, final View view, String url) {
        // The base loader runs first, so the parameters below are parsed from whatever URL it
        // hands back.
        url = super.onAppURLCall(context, view, url);
        if (url!=null && url.length()>0) {
            Map<String, Object> params = NetUtil.parseUrlParams(url);
            // Logged-out users, and URLs for which parseUrlParams gives null, pass through
            // unchanged.
            if (UserApp.getInstance().isLoggedIn() && params!=null) {
                String s = DataUtil.toStr(params.get("checkBindPhone"));
                // Only the exact string "1" turns the check on; any other value, such as
                // checkBindPhone=0, leaves the URL as it is.
                if ("1".equals(s)) {
                    s = UserApp.getInstance().getPhoneNum();
                    if (s == null || s.length() == 0) {
                        String msg = DataUtil.toStr(params.get("alertBindPhoneMsg"));
                        // A URL can carry its own dialog text in alertBindPhoneMsg; when that is
                        // null or empty, the built-in message is used.
                        if (msg==null || msg.length()==0)
                            msg = "该功能需要绑定手机号码后才能使用，请先绑定手机号码";
                        UserApp.createAlertBuilder(context).setTitle("提示")
                                .setMessage(msg)
                                .setPositiveButton("绑定手机", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The positive button only opens the bind-phone route; the
                                        // URL that triggered the dialog is not reopened
                                        // afterwards.
                                        UserApp.gotoUrlCtx(context, "act://bindPhone/");
                                    }
                                })
                                .setNegativeButton("取消", null).create().show();
                        // Returning null in place of the URL hands the caller no target while the
                        // dialog is up.
                        url = null;
                    }
                }
            }
        }
        return url;
    }
}
