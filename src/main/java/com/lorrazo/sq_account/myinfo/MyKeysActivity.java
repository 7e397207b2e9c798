/*
 * Lists the signed-in user's keys. onCreate builds the tag UI, sets the title and calls loadKeys,
 * which fetches JSON from a URL that carries the user id. The load callback passes the result map
 * to showKeys, which turns its itemList into rows of the ListView. The URL listener returns false
 * for every URL, so no URL is handled here.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.wisq_account.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyKeysActivity extends Activity {
	private List<Map<String, Object>> keyList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_keys);
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this, "middle_title", "我的钥匙");
		loadKeys();
	}

	private void loadKeys() {
		// A new loader is built on each call, and custDataUrl is set before init.
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// The result map goes straight to showKeys, which lists the keys.
				showKeys(loader.dataMap);
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(MyKeysActivity.this, "错误", errMsg);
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
		loader.custDataUrl = UserApp.getBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11042&itemId=1&addparam_USERID=" + UserApp.getApp().getUserId();
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}

	protected void showKeys(Map<String, Object> map) {
		// Clearing first means a reload replaces the rows instead of adding to them. Each item map
		// fills text1 and text2 of the two-line row from its 门禁名称 and 所属小区 keys, and an item
		// missing either key shows that line blank.
		keyList.clear();
		keyList.addAll(DataUtil.toMapList(map.get("itemList")));
		ListView listView = (ListView) findViewById(R.id.lv_keys);
		listView.setAdapter(new SimpleAdapter(this, keyList, android.R.layout.simple_list_item_2, new String[]{"门禁名称", "所属小区"}, new int[]{android.R.id.text1, android.R.id.text2}));
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity actInst, View srcView, String strUrl) {
			// Returns false for every URL, so this screen consumes none of them.
			return false;
		}
	};

}
