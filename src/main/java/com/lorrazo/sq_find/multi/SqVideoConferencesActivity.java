/*
 * Shows the video conference list. It uses the same resume-time reload as the safety course list,
 * reloading only when the user token or the PLAZAWXBBS_ counter changes. Rows are decorated with
 * BlankMsgHolder. The screen has no add flow, and its URL handler reports every URL as unhandled.
 */
package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_find.R;

public class SqVideoConferencesActivity extends CtFragmentActivity {

    // UID=xxx&DTID=xxx
    private String lastQueryKey = "";
    /**
     * Looked up again from the page each time refreshList reloads.
     */
    private MultiListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_videoconferences);

        CtActEnvHelper.createCtTagUI(this, null, urlExecHandler);
        CtActEnvHelper.setViewValue(this, "middle_title", "视频会议");
    }

    @SuppressLint("NewApi")
    public boolean handleCmdUrl(View activeView, String url) {
        // No URL is handled, so doExecUrl returns false for all of them.
        boolean handled = false;

        return handled;
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecHandler = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override    
        public boolean doExecUrl(Activity ctActivity, View target, String url) {
            return handleCmdUrl(target, url);
        }
    };

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        refreshList();
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    public void refreshList() {
        // E.g. UID=abc&DTID=3; an unchanged key skips the reload, and the empty initial
        // lastQueryKey makes the first resume load.
        String queryKey = "UID=" + UserApp.getInstance().getUserToken() + "&DTID="
                + UserApp.getInstance().getUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (!lastQueryKey.equals(queryKey)) {
            lastQueryKey = queryKey;
            listFragment = (MultiListFragment) getPageFragmentById(R.id.frg_wxlist);
            if (OrgPrefs.getCurOrgId() != null)
                listFragment.listParams.extraParams = "&addparam_QID=" + OrgPrefs.getCurSqPId() + "&addparam_SQID=" + OrgPrefs.getCurOrgId();
            else                 
                listFragment.listParams.extraParams = "";  
            ((MultiListAdapter)(listFragment.adapter)).viewDecorator = new BlankMsgHolder();
            ((MultiListAdapter)(listFragment.adapter)).viewDecorator.attach(this, listFragment.listParams);
            // The scope and decorator are set before the query and refresh, so the reloaded rows
            // use them.
            listFragment.setQueryParams("type=1");
            listFragment.refresh(true);
            listFragment.urlExecEvent = urlExecHandler;
        }
    }

}
