/*
 * Publishes a forum message. It reuses PublishTask's draft fields and parameters and changes only
 * the target action. On success it bumps two update counters, shows a message and closes the host
 * activity with RESULT_OK.
 */
package com.lorrazo.weixun.wxpub.publish;

import android.app.Activity;

import com.lorrazo.ba.app.UserApp;

import java.util.Map;

public class BbsPublisher extends PublishTask {
    static Activity hostActivity = null;
    public BbsPublisher(Activity act) {
        super(act);
        hostActivity = act;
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
    public void onPublished() {
        // Does not call the base onPublished, so a Callback set on this task is not run.
        UserApp.getInstance().incrementUpdateCounter("WXBBS");
        UserApp.getInstance().incrementUpdateCounter("WXBBS_" + UserApp.getInstance().getUserId());
        UserApp.showMessage("发布成功");
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

}
