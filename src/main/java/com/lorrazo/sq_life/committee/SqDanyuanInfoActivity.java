/*
 * Builds a committee information page on top of an events list fragment. The header of the
 * fragment's list holds the committee introduction and at most one appointment-service entry.
 * onCreate reads the int committee id and an optional title, and inserts the header into the
 * fragment's list. It then starts two independent loads, one for the intro and one for
 * appointments; each callback fills its own header view. On every resume, refreshFragment builds a
 * key from the user token and an update counter, and reloads the events only when that key has
 * changed.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_events.SqEventsListFragment;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqDanyuanInfoActivity extends CtFragmentActivity  {
	/**
	 * getIntExtra falls back to 0 when the extra is missing, and a string-typed extra under this
	 * key is not read as a number.
	 */
	private	int		committeeId;

	View headerView ;
	ExpandableTextView introTextView;


	private NoScrollListView appointListView;
	private CommitteeInfoAdapter appointAdapter;
	private List<Map<String,Object>> appointList = new ArrayList<Map<String,Object>>();

	private SqEventsListFragment eventsFragment;
	/**
	 * Starts empty while every built key begins with "UID=", so the first onResume always
	 * refreshes the events.
	 */
	private String lastLoadKey="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_dangyuan_info);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		committeeId = getIntent().getIntExtra("committeeid",0);
		if(getIntent().hasExtra("title")){
			CtActEnvHelper.setViewValue(SqDanyuanInfoActivity.this,"middle_title", getIntent().getStringExtra("title"));
		}

		// Must run before the loads, because their callbacks write into introTextView and
		// appointListView, which are created in initViews.
		initViews();
		//加载数据
		loadIntro();
		loadAppoints();
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new  CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			return handleUrl(view,url);
		}
	};

	protected void initViews() {

		eventsFragment = (SqEventsListFragment) getPageFragmentById(R.id.frg_wxlist);
		eventsFragment.setExtraParams("type=1");
		eventsFragment.urlExecEvent=urlExecEvent;

		// The null check stops a repeated initViews from adding a second header to the fragment's
		// list.
		if(headerView ==null) {
			headerView = getLayoutInflater().inflate(R.layout.act_sq_dangyuan_info_header, null);
			appointListView = (NoScrollListView) headerView.findViewById(R.id.listview);
			introTextView = (ExpandableTextView) headerView.findViewById(R.id.expand_text_view);
			TextView title = (TextView) headerView.findViewById(R.id.tv_committee_title);
			title.setText(OrgPrefs.getOrgName(this)+" 简介");
			eventsFragment.listView.addHeaderView(headerView);
		}

		// Writes QID and SQID into this activity's own intent. When a current id exists, QID takes
		// getCurSqPId and SQID takes getCurXqId; otherwise both are the string "0".
		Intent it = getIntent();
		if (OrgPrefs.getCurXqId() != null) {
			it.putExtra("QID", OrgPrefs.getCurSqPId());
			it.putExtra("SQID", OrgPrefs.getCurXqId());
		} else {
			it.putExtra("QID", "0");
			it.putExtra("SQID", "0");
		}

	}

	/**
	 * Returns false for every URL, so no tag URL is handled here.
	 */
	public boolean handleUrl(View view,String url){
		return false;
	}

	public void refreshFragment(){
		// With token "abc" and counter 3 the key is "UID=abc&DTID=3". A new login token or a
		// bumped counter changes it; an unchanged key skips the reload.
		String curTime= "UID="+UserApp.getInstance().getUserToken()+"&DTID="+UserApp.getInstance().getUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId());
		if(!lastLoadKey.equals(curTime)) {
			lastLoadKey = curTime;
			eventsFragment.refreshData(true);
		}
	}

	//加载简介
	private void loadIntro(){
		CtUrlDataLoader eul = new CtUrlDataLoader();
		eul.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Here itemList is read as a single map holding the intro, not a list. If intro is
				// missing, concatenating with "" renders the text "null".
				if (loader.dataMap.get("itemList") != null && loader.dataMap.get("itemList") instanceof Map) {
					Map<String, Object> data = DataUtil.toMap(loader.dataMap.get("itemList"));
					SpannableStringBuilder content = new SpannableStringBuilder(Html.fromHtml(data.get("intro")+""));
					introTextView.setText(content);
				}
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(SqDanyuanInfoActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {

			}
		});
		eul.showProgress = true;
		eul.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=region/committeedetail&committee_id="+committeeId;
		eul.cacheExpireTm = 0L;
		eul.init(SqDanyuanInfoActivity.this, 1);
		eul.loadData();
	}

	//加载预约单位
	private void loadAppoints(){
		CtUrlDataLoader eul = new CtUrlDataLoader();
		eul.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showAppoints(loader.dataMap);
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(SqDanyuanInfoActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {

			}
		});
		eul.showProgress = true;
		eul.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=appoint/lists&committeeid="+committeeId;
		eul.cacheExpireTm = 0L;
		eul.init(SqDanyuanInfoActivity.this, 1);
		eul.loadData();
	}

	protected void showAppoints(Map<String, Object> result) {
		// A missing or non-list itemList returns early and leaves the previous entry and adapter
		// in place.
		if(result ==null || result.get("itemList") ==null || !(result.get("itemList") instanceof List))
			return ;
		List<Map<String,Object>> items = DataUtil.toMapList(result.get("itemList"));
		items = filterEmptySubs(items);
		appointList.clear();
		// Keeps only the first item whose type name equals the fixed service name; the break means
		// appointList holds at most one entry.
		for (Map<String,Object> item:items){
			if(DataUtil.asString(item.get("appoint_typename")).equals("党员服务")){
				appointList.add(item);
				break;
			}
		}

		// A fresh adapter is set on each result instead of notifying an existing one.
		appointAdapter = new CommitteeInfoAdapter(SqDanyuanInfoActivity.this,appointList,committeeId);
		appointListView.setAdapter(appointAdapter);

	}

	/**
	 * For each item with a "sub" key, drops sub entries whose subid and subname are both empty
	 * strings. It returns the same outer list it was given.
	 */
	private List<Map<String,Object>> filterEmptySubs(List<Map<String,Object>> appointList){
		for (int i = 0; i < appointList.size(); i++) {
			Map<String ,Object > item = appointList.get(i);
			if(item.containsKey("sub")){
				List<Map<String,Object>> subList = DataUtil.toMapList(item.get("sub"));
				List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
				// A null or empty sub list is skipped. Matches are gathered first and removed in
				// one removeAll, so subList is never changed while it is being indexed.
				if(subList !=null && subList.size() >0){
					for (int j= 0 ;j<subList.size(); j++){
						if(DataUtil.asString(subList.get(j).get("subid")).equals("") && DataUtil.asString(subList.get(j).get("subname")).equals(""))
							removeList.add(subList.get(j));
					}
					subList.removeAll(removeList);
				}

			}
		}

		return appointList;
	}

	@Override
	protected void onPause() {
		super.onPause();
		TitleBarHelper.pauseActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TitleBarHelper.resumeActivity(this);
		// Runs after the title bar resumes, so returning to this screen reloads the events
		// whenever the key has changed.
		refreshFragment();
	}
}
