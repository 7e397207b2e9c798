/*
 * Shows the honor-wall ranking screen. onCreate sets up the layout and title, then initViews adds
 * a header and finds the empty-state view, then loadHonorData requests the ranking for the current
 * user id. On success, showHonorList unwraps a JSON string nested in the response and refills the
 * list shared with HonorWallAdapter. initViews must run before the load because the callback uses
 * listView and emptyView.
 */
package com.lorrazo.sq_find.honor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_find.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqHonorWallActivity extends Activity {

	private ListView listView;
	private TextView emptyView;

	private HonorWallAdapter adapter;
	/**
	 * The same instance is handed to the adapter. It is refilled with clear/addAll rather than
	 * replaced, so a notifyDataSetChanged call is enough to redraw.
	 */
	private List<Map<String, Object>> honorList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_honorwall);

		// 注册标签事件
		CtActEnvHelper.createCtTagUI(this, null, null);
		CtActEnvHelper.setViewValue(this, "middle_title", "荣誉墙");

		initViews();

		loadHonorData();

	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		View headerView = LayoutInflater.from(this).inflate(R.layout.act_honorwall_headerview, null);
		CtActEnvHelper.createCtTagUIEx(this, headerView, null, null);
		// The header goes on before any adapter is set; the adapter is attached only later, in
		// showHonorList.
		listView.addHeaderView(headerView);
		emptyView = (TextView) findViewById(R.id.nodata);
	}

	private void loadHonorData() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader cdl) {
				showHonorList(cdl.dataMap);
			}

			@Override
			public void onDataError(String error) {
				UserApp.showMessage(SqHonorWallActivity.this, "错误", error);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {

			}

		});
		loader.showProgress = true;
		loader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=11042&itemId=1&addparam_USERID="
				+ UserApp.getInstance().getUserId();
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}

	protected void showHonorList(Map<String, Object> dataMap) {
		// The value under "allrbtranklist" is itself a JSON string that is parsed a second time,
		// and the rows sit under its "allrbtrank" key. If the key is absent, the empty view
		// replaces the list.
		if (dataMap.containsKey("allrbtranklist")) {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			String jsonStr = (String) dataMap.get("allrbtranklist");
			dataMap = DataUtil.parseJsonMap(jsonStr);
			List<Map<String, Object>> list = DataUtil.toMapList(dataMap.get("allrbtrank"));
			this.honorList.clear();
			this.honorList.addAll(list);
			// The first successful load creates and attaches the adapter; later loads only refresh
			// the shared list.
			if (adapter == null) {
				adapter = new HonorWallAdapter(this, this.honorList);
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}
}
