package com.lorrazo.sq_find.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_find.R;

public class SqVolunteerServiceActivity extends CtFragmentActivity{
    public VolunteerServiceListFragment listFragment;
    /**
     * Query string of the last reload. It starts empty, so the first resume always loads.
     */
    private String lastParams = "";
    private ImageView addButton;
    
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
  		@Override
  		public boolean doExecUrl(Activity activity, View view, String url) {
  			return handleViewUrl(view, url);
  		}
  	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_volunteer_service);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this, "middle_title", "志愿服务");
        addButton = (ImageView)findViewById(R.id.iv_add);
        String roleType = DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE"));

        
        // The add button is hidden when AppPackageChecker.isGuanjiaApp() is true. Otherwise it is
        // shown only to an admin of any level or to role type "150".
        if(AppPackageChecker.isGuanjiaApp()) {
            addButton.setVisibility(View.GONE);
        }
        else if(!OrgRoleManager.getInstance().isAnyAdmin() && !"150".equals(roleType))
            addButton.setVisibility(View.GONE);	// 没有添加按钮
        else
        	addButton.setVisibility(View.VISIBLE);		// 管理员或角色150可添加
    }
    
    @SuppressLint("NewApi")
	public boolean handleViewUrl(View v, String url) {
		boolean handled = false;
		// Matching is by prefix, so anything after the slash is ignored. Unmatched URLs return
		// false.
		if(url.startsWith("cmd://add/")) {
			startPublish();
			handled = true;
		}
		else if(url.startsWith("cmd://search/")) {
			Intent intent = new Intent(SqVolunteerServiceActivity.this, SqServiceSearchActivity.class);
			startActivity(intent);

			handled = true;
		}
		return handled;
	}
  	
    public void startPublish() {
        if (!UserApp.getInstance().isLoggedIn()) {
            UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
        } else if (OrgPrefs.getCurSqId() == null) {
            UserApp.gotoUrlNoView(this, "cmd://sww/?checkChooseOrg=1");
        } else if (DraftWriter.hasRecords(this, "sq_service")) {//检查是否有草稿箱该表的记录，如果有弹出对话框
            // When drafts exist, the user chooses between a new post, the drafts screen filtered
            // to "sq_service", and cancel.
            AlertDialog dlg = UserApp.createAlertBuilder((Context) this).setTitle("提示").setMessage("您的草稿箱里有草稿，是否继续发布新教程？")
            .setPositiveButton("发布新教程", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UserApp.gotoUrlCtx(SqVolunteerServiceActivity.this, "act://" + SqPublishServiceActivity.class.getName());
                }
            }).setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SqVolunteerServiceActivity.this, SqDraftsActivity.class);
                    intent.putExtra("draftTableName", "sq_service");
                    startActivity(intent);
                }
            }).setNegativeButton("取消", null).create();
            UserApp.showDialog(dlg);
        } else
            UserApp.gotoUrlCtx(this, "act://" + SqPublishServiceActivity.class.getName());
    }
    
    @Override
	protected void onResume() {
    	// TitleBarHelper is resumed before super.onResume and paused before super.onPause.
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
		// The counter key includes the user id. A change in this user's "PLAZAWXBBS_" counter or a
		// new token changes params and forces a reload, while an unchanged pair skips it.
		String params = "UID="+UserApp.getInstance().getUserToken()+"&DTID="+
				UserApp.getInstance().getUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId());
		if(!lastParams.equals(params)) {
			lastParams = params;
			listFragment = (VolunteerServiceListFragment) getPageFragmentById(R.id.frg_wxlist);
			// Adds the org scope as extra params when a current org is set, and clears it
			// otherwise so an earlier scope does not linger.
			if(OrgPrefs.getCurOrgId() != null)
				listFragment.cacheConfig.extraParams = "&addparam_QID=" + OrgPrefs.getCurSqPId() + "&addparam_SQID=" +OrgPrefs.getCurOrgId();
			else
				listFragment.cacheConfig.extraParams = "";
			
			listFragment.setQueryParams("type=1");
			listFragment.reloadData(true);
			// The URL handler is attached after reloadData, and only on resumes that trigger a
			// reload.
			listFragment.urlExecEvent = urlExecListener;
		}
	}
	
}
