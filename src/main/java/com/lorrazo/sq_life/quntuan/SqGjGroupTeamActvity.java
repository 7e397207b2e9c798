/*
 * Two-pane screen: a list of team categories on the left and the teams of the chosen category on
 * the right. onCreate starts one load for the categories. Its callback refills the categories and
 * selects the first, which marks it and starts a second load for its teams. Both requests use
 * load, and its isSorts flag picks which list the response fills. Both use the current community
 * id from OrgPrefs.
 */
package com.lorrazo.sq_life.quntuan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtListViewAdapter;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 身边团体组织：左边为团体分类，右边为所选分类下的团体
 */
public class SqGjGroupTeamActvity extends Activity {
	/**
	 * Backs sortAdapter and is refilled in place, so selectSort can read a category's ID by its
	 * list position.
	 */
	private List<Map<String, Object>> sorts = new ArrayList<Map<String, Object>>();
	private TeamSortAdapter sortAdapter;
	private CtListViewAdapter teamAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_groupteam);
		CtActEnvHelper.createCtTagUI(this, null, null);
		String title = getIntent().getStringExtra("title");
		CtActEnvHelper.setViewValue(this, "middle_title", title != null ? title : "身边团体组织");
		sortAdapter = new TeamSortAdapter(sorts, this);
		ListView sortList = (ListView) findViewById(R.id.lv_sort);
		sortList.setAdapter(sortAdapter);
		sortList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectSort(position);
			}
		});
		teamAdapter = new CtListViewAdapter(this, new ArrayList<Map<String, Object>>(), R.layout.act_sq_groupteam_item);
		((ListView) findViewById(R.id.lv_team)).setAdapter(teamAdapter);
		// Only the categories are fetched here; the team list is filled once the first category is
		// selected in the callback.
		load("team/sorts&community_id=" + OrgPrefs.getCurXqId(), true);
	}

	private void selectSort(int position) {
		sortAdapter.setSelectedPosition(position);
		sortAdapter.notifyDataSetChanged();
		// The selected category's ID becomes sortid; position must be within sorts.
		load("team/lists&community_id=" + OrgPrefs.getCurXqId() + "&sortid=" + DataUtil.toStr(sorts.get(position).get("ID")), false);
	}

	private void load(String apiAct, final boolean isSorts) {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				List<Map<String, Object>> list = DataUtil.toMapList(loader.dataMap.get("itemList"));
				// isSorts is fixed for each request, so a categories response never fills the team
				// list.
				if (isSorts) {
					sorts.clear();
					sorts.addAll(list);
					sortAdapter.notifyDataSetChanged();
					// With no categories, nothing is selected and the team list stays empty.
					if (sorts.size() > 0)
						selectSort(0);
				} else
					teamAdapter.setItemList(list, false);
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqGjGroupTeamActvity.this, "错误", errorMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "wisq_apidata.nx?api_act=" + apiAct;
		dataLoader.cacheExpireTm = 0;
		dataLoader.init(this, 1);
		dataLoader.loadData();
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
	}
}
