/*
 * Fetches a list of service categories from the server and shows them through LifeServiceAdapter.
 * onCreate reads pageType and title from the intent, sets the title bar, then starts a single
 * load. The loader callback refills the shared items list, creating the adapter on the first data
 * and refreshing it on later data. pageType picks both the cvtId in the request and the adapter's
 * row icon.
 */
package com.lorrazo.sq_find.lifeservice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_find.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqLifeServiceActvity extends Activity{
	private ListView sortListView;
	
	private List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
	private LifeServiceAdapter adapter;
	/**
	 * Passed to createCtTagUI so that tag URLs from the layout reach handleUrl, which returns
	 * false for every URL.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View view, String url) {
			return handleUrl(view, url);
		}
	};
	private int pageType = 0;// 标记  0居民服务 1五微行动
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_lifeservice);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		if(getIntent().hasExtra("pageType")) {
			// pageType arrives as a string extra and is parsed with 0 passed as the default.
			int type = DataUtil.toInt(getIntent().getStringExtra("pageType"), 0);
			pageType = type;
		}
		if(pageType==1) {
			CtActEnvHelper.setViewValue(this, "middle_title", "五微行动");
		}else {
			CtActEnvHelper.setViewValue(this, "middle_title", "居民服务");
		}if(getIntent().hasExtra("title")) {
			CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("title"));
		}
		
		initListView();
		loadSortData();

	}
	private void initListView() {
		sortListView = (ListView) findViewById(R.id.lv_sort);
	}
	/**
	 * 加载数据
	 */
	private void loadSortData(){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				bindData(loader.dataMap);
			}

			@Override
			public void onDataError(String message) {
				UserApp.showAlert(SqLifeServiceActvity.this, "错误", message);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});
		dataLoader.showProgress = true;
		
		//pageType为1时，为五微行动。
		if(pageType==1) {
			dataLoader.custDataUrl = UserApp.getBaseUrl()+"ct/cvt.nx?cvtId=17500&isWM=1&addparam_appType=${APPTYPE}";
		}else {
			dataLoader.custDataUrl = UserApp.getBaseUrl()+"ct/cvt.nx?cvtId=17499&isWM=1&addparam_appType=${APPTYPE}";
		}
		dataLoader.cacheExpireTm = 0L;
		dataLoader.init(this, 1);
		dataLoader.loadData();

	}
	
	/**
	 * Nothing changes when the response lacks colNameList or the nested list is empty, so rows
	 * from an earlier load stay on screen. New rows are copied into the same items instance
	 * because the adapter holds that reference and would not see a replaced list.
	 */
	private void bindData(Map<String, Object> dataMap) {
		if (dataMap.containsKey("colNameList")) {
			List<Map<String, Object>> list = DataUtil.getNestedList(dataMap, null, "itemList", "colNameList");
			if (list != null && list.size() > 0) {
				items.clear();
				items.addAll(list);

				if (adapter == null) {
					adapter = new LifeServiceAdapter(this, items, pageType);
					sortListView.setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();

			}
		}
	}
	protected boolean handleUrl(View view, String url) {

		return false;
	}
	
}
