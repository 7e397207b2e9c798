/*
 * Shows the events of one service type in an SqEventsListFragment, with add and search actions in
 * the title bar. onCreate reads typeId and title from the intent, then setupFragment picks the
 * list URL from the title and the current org ids, and adds a clickable header row for three
 * titles. onResume builds a key from the user token and an update counter, and reloads the list
 * only when that key has changed. The add action checks login, org choice and drafts, in that
 * order, before opening SqPublishEventActivity with typeId and title.
 */
package com.lorrazo.sq_find.lifeservice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_events.SqEventsListFragment;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;
import com.lorrazo.sq_events.search.SqEventsSearchActivity;
import com.lorrazo.sq_find.R;

public class SqLifeServiceSubListActivity extends CtFragmentActivity {
	private SqEventsListFragment eventsFragment;
	/**
	 * Holds the key of the last loaded list. Because it starts empty, the first onResume always
	 * reloads.
	 */
	private String listParams = "";
	private String typeId;
	private String title = "";
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View view, String url) {
			return handleUrl(view, url);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_lifeservice_sublist);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		// Must run before setupFragment, which chooses the URL and the header from title and
		// typeId.
		readIntentExtras();
		setupFragment();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent.hasExtra("typeId"))
			typeId = intent.getStringExtra("typeId");
		if (intent.hasExtra("title")) {
			title = intent.getStringExtra("title");
			CtActEnvHelper.setViewValue(this, "middle_title", title);
		}
	}
	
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
	
	
	/**
	 * Example: token abc and counter 3 give UID=abc&DTID=3. Returning with the same values skips
	 * the reload, while a changed token or counter triggers one.
	 */
	public void refreshList() {
		String ps = "UID=" + UserApp.getInstance().getUserToken() + "&DTID="
				+ UserApp.getInstance().getUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId());
		if (!listParams.equals(ps)) {
			listParams = ps;
			eventsFragment.reloadList(true);
		}
	}
	/**
	 * Created only once and then kept, so the header is never added to the list twice.
	 */
	private View headerView;
	/**
	 * Returns true for the add and search commands it handles, and false for any other URL.
	 */
	public boolean handleUrl(View view, String url) {
		if (url.startsWith("cmd://add/")) {
			onAddClicked();
		}else if (url.startsWith("cmd://search/")) {
			UserApp.gotoUrlCtx(this, "act://" + SqEventsSearchActivity.class.getName());
		} else
			return false;
		return true;
	}
	
	private void onAddClicked() {
		// Each failed check sends the user to the login or org-choice step and stops there. Only a
		// logged-in user with a chosen org reaches publishing.
		if (!UserApp.getInstance().isLoggedIn()) {
			UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");

		} else if (OrgPrefs.getCurSqId() == null) {
			UserApp.gotoUrlNoView(this, "cmd://sww/?checkChooseOrg=1");

		} else {
			// When drafts exist in the sq_event1 table, a dialog lets the user publish anyway,
			// open the drafts screen for that table, or cancel.
			if (DraftWriter.hasRecords(this, "sq_event1")) {
				UserApp.showDialog(UserApp.createAlertBuilder((Context) this).setTitle("提示").setMessage("您的草稿箱里有草稿，是否继续发布新活动？")
						.setPositiveButton("发布新活动", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								UserApp.gotoUrlCtx(SqLifeServiceSubListActivity.this, "act://" + SqPublishEventActivity.class.getName() + "/?typeId=" + typeId + "&typeName=" + title);
							}
						}).setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								Intent intent = new Intent(SqLifeServiceSubListActivity.this, SqDraftsActivity.class);
								intent.putExtra("draftTableName", "sq_event1");
								startActivity(intent);
							}
						}).setNegativeButton("取消", null).create());
			} else
				UserApp.gotoUrlCtx(this, "act://" + SqPublishEventActivity.class.getName() + "/?typeId=" + typeId + "&typeName=" + title);
		}
	
	}
	private void setupFragment() {
		eventsFragment = (SqEventsListFragment)getPageFragmentById(R.id.frg_wxlist);
		String listUrl;
		// 文体服务 loads from a separate endpoint with its own cvId, while other titles load the type
		// list filtered by typeId. Without a current Xq id, both branches send 0 for the org ids.
		if("文体服务".equals(title)) {
			if (OrgPrefs.getCurXqId() != null)
				listUrl = "/ct/utf8cv.nx?isWM=1&cvId=711065&itemId=1&addparam_SQID=" + OrgPrefs.getCurXqId()
				+ "&addparam_QID=" + OrgPrefs.getCurSqPId()+ "&addparam_appType="+UserApp.getAppType();
				else
					listUrl = "/ct/utf8cv.nx?isWM=1&cvId=711065&itemId=1&addparam_SQID="
							+ "0&addparam_QID=0&addparam_appType="+UserApp.getAppType();

		}else {
			if (OrgPrefs.getCurXqId() != null)
				listUrl = "/sq/sqActivityOfTypeList.nx?qId=" + OrgPrefs.getCurSqPId() + "&sqId="
						+ OrgPrefs.getCurXqId() + "&typeId=" + typeId+ "&addparam_appType="+UserApp.getAppType();
			else
				listUrl = "/sq/sqActivityOfTypeList.nx?qId=" + "0" + "&sqId=" + "0" + "&typeId="
						+ typeId+ "&addparam_appType="+UserApp.getAppType();
		}
		
		
		eventsFragment.loadUrl(listUrl);
		// Only these three titles get a header row, and each has its own icon, label and target
		// route.
		if("文体服务".equals(title)
				|| "法律服务".equals(title)
				|| "关爱服务".equals(title)) {
			if(headerView==null) {
				headerView = LayoutInflater.from(this).inflate(R.layout.act_sq_lifeservice_sublist_header, null);
				ImageView imageView = (ImageView) headerView.findViewById(R.id.iv_image);
				TextView textView = (TextView) headerView.findViewById(R.id.tv_name);
				if("文体服务".equals(title)) {
					imageView.setImageResource(R.drawable.life_function_07);
					textView.setText("身边团体组织");
					headerView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							UserApp.gotoUrlCtx(SqLifeServiceSubListActivity.this, "act://alliance/?title=身边团体组织");
						}
					});
				}else if("关爱服务".equals(title)) {
					imageView.setImageResource(R.drawable.life_function_06);
					textView.setText("微心愿");
					headerView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							UserApp.gotoUrlCtx(SqLifeServiceSubListActivity.this, "act://wishList/?checkLogin=4&checkChooseOrg=1&pageType=0");
						}
					});
				}else {
					imageView.setImageResource(R.drawable.icon_news_cg);
					textView.setText("身边的法律工作者");
					headerView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The page address is URL-encoded so that its own query string stays
							// inside the url parameter of the sqweb route.
							UserApp.gotoUrlCtx(SqLifeServiceSubListActivity.this, "act://sqweb/?url=" + NetUtil.urlEncode("http://huodong.example/2018/gov8/law.html?communityId=" + OrgPrefs.getCurSqId()));
						}
					});
				}
				eventsFragment.listView.addHeaderView(headerView);
			}
			
		}
		// The add button is hidden whenever AppPackageChecker.isGuanjiaApp() returns true.
		if (AppPackageChecker.isGuanjiaApp()) {
			findViewById(com.lorrazo.sq_events.R.id.iv_add).setVisibility(View.GONE);
		}
		
	}


}
