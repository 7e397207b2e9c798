package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_find.R;

public class SqAssistBulletinActivity extends CtFragmentActivity {

    private MultiListFragment listFragment;
    private ImageView addButton;
    /**
     * Holds the key of the last loaded query. It starts empty and every built key begins with
     * "UID=", so the first refreshList always loads.
     */
    private String lastQueryKey = "";
    /**
     * Routes URLs from the page's tagged views, and from the list once refreshList sets it there,
     * to handleUrl. It returns handleUrl's result.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View v, String url) {
            return handleUrl(v, url);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sq_assistbulletin);

        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "协查通报");
        initAddButton();
    }

    private void initAddButton(){
        addButton = (ImageView)findViewById(R.id.iv_add);
        // Either role check alone is enough to show the add button.
        if(OrgRoleManager.getInstance().isCoGovernanceAdmin() || OrgRoleManager.getInstance().isSpecialRoleType()){
            addButton.setVisibility(View.VISIBLE);
        }else {
            addButton.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    public boolean handleUrl(View v, String url) {
        boolean result = false;
        if (url.startsWith("cmd://add/")){
            showAddOptions();
            result = true;
        }
        return result;
    }

    /**
     * 写教程
     */
    public void showAddOptions() {
        // A user who is not logged in is sent to the login check, and nothing else happens.
        if (!UserApp.getInstance().isLoggedIn()) {
            UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
            return;
        }
        // When drafts exist under sq_assist, the dialog offers to publish a new post, to open the
        // drafts screen with the table passed as draftTableName, or to cancel. With no drafts it
        // goes straight to publishing.
        if(Boolean.valueOf(DraftWriter.hasRecords(this,"sq_assist"))) {
            UserApp.showDialog(UserApp.createAlertBuilder((Context)this)
                    .setTitle("提示")
                    .setMessage("您的草稿箱里有草稿，是否继续发布新教程？")
                    .setPositiveButton("发布新教程", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openPublishPage();
                        }
                    })
                    .setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent=new Intent(SqAssistBulletinActivity.this,SqDraftsActivity.class);
                            intent.putExtra("draftTableName","sq_assist");
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", null).create());
            return;
        }
        openPublishPage();
    }
    /**
     * 发布页面
     */
    private void openPublishPage() {
        // Passes the draft table under draftTable and typeId 111, where the sibling pages pass 112
        // and 113.
        Intent intent = new Intent(this, SqPublishMultiActivity.class);
        intent.putExtra("draftTable","sq_assist");
        intent.putExtra("addparam_typeId","111");
        startActivity(intent);
    }

    @Override
    protected  void onResume(){
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        // Runs on every resume, but refreshList reloads only if its key changed.
        refreshList();
    }

    @Override
    protected  void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    public void refreshList() {
        // For example, token t1 with counter 5 gives "UID=t1&DTID=5". Coming back with the same
        // values returns early, while a counter of 6 reloads.
        String qkey = "UID=" + UserApp.getInstance().getUserToken() + "&DTID=" + UserApp.getInstance().getUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (!lastQueryKey.equals(qkey)) {
            lastQueryKey = qkey;
        } else return;
        listFragment = (MultiListFragment) getPageFragmentById(R.id.frg_wxlist);
        if(OrgPrefs.getCurOrgId() != null){
            // With a current org, list requests carry its QID and SQID params; without one, no
            // extra params are sent.
            listFragment.dataSource.extraParams="&addparam_QID="+OrgPrefs.getCurSqPId()+"&addparam_SQID="+ OrgPrefs.getCurOrgId();
        }else {
            listFragment.dataSource.extraParams="";
        }
        ((MultiListAdapter) listFragment.adapter).viewDecorator = new MultiItemBinderThree();
        ((MultiListAdapter) listFragment.adapter).viewDecorator.attach(this, listFragment.dataSource);
        // By this point the item binder is MultiItemBinderThree, replacing the one set in
        // MultiListFragment.onAttach. The list then loads with type=1.
        listFragment.setQueryParams("type=1");
        listFragment.loadData(true);
        listFragment.urlExecEvent = urlExecEvent;
    }
}
