/*
 * Publishes a reply through the forum message action. On success it bumps the shared forum counter
 * and the current user's counter, runs the base Callback, and then fires a reply command when
 * urlExecEvent is set.
 */
package com.lorrazo.weixun.wxpub.publish;

import android.app.Activity;

import com.lorrazo.ba.app.UserApp;

import java.util.Map;

public class ReplyPublisher extends PublishTask {
    public ReplyPublisher(Activity act) {
        super(act);
    }

    @Override
    public String buildUrl() {
        return UserApp.getServerBaseUrl() + "ctweixun.nx?action=newBbsMsg";
    };

    @Override
    protected void addPostParams(Map<String, Object> params) {
        super.addPostParams(params);
    }

    @Override
    protected void onPublished() {
        UserApp.getInstance().incrementUpdateCounter("WXBBS");
        UserApp.getInstance().incrementUpdateCounter("WXBBS_" + UserApp.getInstance().getUserId());
        super.onPublished();
        if (urlExecEvent != null)
            urlExecEvent.doExecUrl(activity, null, "cmd://doReplyMsgPubbed/");
    }

}
