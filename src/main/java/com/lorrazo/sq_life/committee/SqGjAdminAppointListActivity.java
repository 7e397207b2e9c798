/*
 * Lists pending appointments for one committee in the current community, requested with state 0
 * and role 3. loadAppoints fetches the data and showAppoints refills the shared appointList, which
 * the adapter holds. That path runs on first load, on pull-to-refresh, and when the detail screen
 * finishes with RESULT_OK. Tapping a row opens the detail screen, passing the appointment id with
 * request code 1.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqGjAdminAppointListActivity extends Activity  {

	private XListView listView;
	private AppointListAdapter2 adapter;
	private List<Map<String, Object>> appointList = new ArrayList();
	/**
	 * The "0" default is always overwritten in onCreate, and getStringExtra gives null when the
	 * extra is absent.
	 */
	private String committeeId="0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sqgj_admin_approintlist);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(SqGjAdminAppointListActivity.this, "middle_title", "待处理预约列表");
		committeeId = getIntent().getStringExtra("committeeid");

		initListView();
		//请求数据
		loadAppoints();
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new  CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			return handleUrl(view,url);
		}
	};

	//读取待处理预约
	private void loadAppoints(){
		CtUrlDataLoader eul = new CtUrlDataLoader();
		eul.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showAppoints(loader.dataMap);
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(SqGjAdminAppointListActivity.this, "错误", errMsg);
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
		// The community id comes from the current preference, not from the intent.
		eul.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=appoint/pendingAppoint&userId=" + UserApp.getInstance().getUserId()+"&communityid="
				+ OrgPrefs.getCurXqId() + "&committeeid="+committeeId +"&role=3&state=" + 0;
		eul.cacheExpireTm = 0L;
		eul.init(SqGjAdminAppointListActivity.this, 1);
		eul.loadData();
	}

	protected void showAppoints(Map<String, Object> result) {

		appointList.clear();
		// One method serves both the first load and pull-to-refresh, so any refresh in progress is
		// stopped before the rows are replaced.
		listView.stopRefresh(false);

		// The instanceof test rejects null too; a missing or non-list itemList leaves the list
		// empty and shows the hint.
		if (result.get("itemList") != null && result.get("itemList") instanceof List) {
			appointList.addAll(DataUtil.toMapList(result.get("itemList")));
		}

		if(appointList !=null && appointList.size() == 0){
			listView.setPullLoadEnable(true);
			listView.setNoMoreData(true);
			listView.setNoMoreDataHint("暂无工作数据");
		}else{
			listView.setPullLoadEnable(false);
			listView.setNoMoreData(false);
			listView.setNoMoreDataHint("暂无工作数据");
		}

		// The adapter is created once; later loads notify it, since it shares appointList.
		if(adapter ==null){
			adapter = new AppointListAdapter2(SqGjAdminAppointListActivity.this, appointList);
			listView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		listView = (XListView) findViewById(R.id.lv_appoint);
		// A pull-to-refresh reruns the full request; onLoadMore does nothing because load-more is
		// switched off below.
		listView.setXListViewListener(new XListView.XListViewListener() {
			@Override
			public void onRefresh() {
				loadAppoints();
			}

			@Override
			public void onLoadMore() {
			}
		});
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(false);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SqGjAdminAppointListActivity.this,SqAppointDetailActivity.class);
				// id is the adapter's id, used here as an index into appointList.
				intent.putExtra("appointid",DataUtil.toInt(appointList.get((int)id).get("appointid")));
				// Request code 1 is the value onActivityResult checks for before reloading.
				startActivityForResult(intent,1);
			}
		});
	}


	public boolean handleUrl(View view,String url){
		return false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK for request 1 reloads the list; a cancelled detail screen leaves it as it
		// is.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			loadAppoints();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		TitleBarHelper.pauseActivity(SqGjAdminAppointListActivity.this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		TitleBarHelper.resumeActivity(SqGjAdminAppointListActivity.this);

		super.onResume();
	}
}
