package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_find.R;

public class SqSafetyCourseActivity extends CtFragmentActivity {

    // UID=xxx&DTID=xxx
    private String lastQueryKey = "";
    /**
     * Fetched again from the page on each reload rather than kept from onCreate.
     */
    private MultiListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_safetycourse);

        CtActEnvHelper.createCtTagUI(this, null, urlExecHandler);
        CtActEnvHelper.setViewValue(this, "middle_title", "安全课程");

        // Users without either role never see the add button, though the handler itself does not
        // check roles.
        if(OrgRoleManager.getInstance().isCoGovernanceAdmin() || OrgRoleManager.getInstance().isSpecialRoleType()){
            findViewById(R.id.iv_add).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.iv_add).setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    public boolean handleCmdUrl(View activeView, String url) {
        boolean handled = false;
        if (url.startsWith("cmd://add/")) {
            handled = true;
            // A user who is not logged in is sent to the login check, and no draft prompt or
            // publish screen opens.
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
            } else {
                Boolean hasDraft = DraftWriter.hasRecords(this, "sq_course");
                if (hasDraft) {
                    // Existing sq_course drafts lead to a choice: publish new, open the drafts
                    // screen for that table, or cancel.
                    AlertDialog dg = UserApp.createDialogBuilder(this)
                            .setTitle("提示")
                            .setMessage("您的草稿箱里有草稿，是否继续发布新教程？")
                            .setPositiveButton("发布新教程", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    openPublishActivity();
                                }
                            })
                            .setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(SqSafetyCourseActivity.this, SqDraftsActivity.class);
                                    intent.putExtra("draftTableName", "sq_course");
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create();
                    UserApp.showDialog(dg);
                } else {
                    openPublishActivity();
                }
            }
        }
        return handled;
    }

    private void openPublishActivity() {
        Intent intent = new Intent(SqSafetyCourseActivity.this, SqPublishSafetyCourseActivity.class);
        // The publish screen sends this value as addparam_typeId unless a loaded draft replaces
        // it.
        intent.putExtra("addparam_typeId","115");
        startActivity(intent);
    }

    /**
     * Field initializers run before onCreate, so createCtTagUI already receives this non-null
     * handler.
     */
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
        // E.g. token abc and counter 3 give UID=abc&DTID=3; after a publish the counter is 4, the
        // key differs, and the list reloads. lastQueryKey starts empty, and a key always begins
        // with UID=, so the first resume always loads.
        String queryKey = "UID=" + UserApp.getInstance().getUserToken() + "&DTID="
                + UserApp.getInstance().getUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (!lastQueryKey.equals(queryKey)) {
            lastQueryKey = queryKey;
            listFragment = (MultiListFragment) getPageFragmentById(R.id.frg_wxlist);
            // With a current org, the list is scoped by the community and org ids; otherwise the
            // extra parameters are cleared.
            if (OrgPrefs.getCurOrgId() != null)
                listFragment.listParams.extraParams = "&addparam_QID=" + OrgPrefs.getCurSqPId() + "&addparam_SQID=" + OrgPrefs.getCurOrgId();
            else                 
                listFragment.listParams.extraParams = "";  
            ((MultiListAdapter)(listFragment.adapter)).viewDecorator = new VideoCoverHolder();
            ((MultiListAdapter)(listFragment.adapter)).viewDecorator.attach(this, listFragment.listParams);
            // The decorator and the scope are set before the query and refresh, so the reloaded
            // rows use them.
            listFragment.setQueryParams("type=1");
            listFragment.refresh(true);
            listFragment.urlExecEvent = urlExecHandler;
        }
    }

}
