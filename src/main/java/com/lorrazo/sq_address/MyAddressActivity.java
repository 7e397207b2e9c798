package com.lorrazo.sq_address;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_products.R;

import java.util.Map;

/**
 * 地址管理
 */
public class MyAddressActivity extends CtFragmentActivity {
	/**
	 * Used both as the "type" extra for AddAddressActivity and as request codes; editing is also
	 * started with TYPE_ADD, so one result branch covers both.
	 */
	public static int TYPE_ADD = 10001;// 添加地址的标志
	public static int TYPE_MODIFY = 10002;// 修改地址标志

	/**
	 * Starts empty so the first onResume always refreshes.
	 */
	private String lastRequestKey = "";
	private MyAddressListFragment listFragment;
	/**
	 * 1 means pick mode; any other value keeps the plain management behaviour.
	 */
	private int pickMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_address);
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this, "middle_title", "地址管理");
		if (getIntent().hasExtra("whiceType")) {
			pickMode = Integer.valueOf(getIntent().getStringExtra("whiceType"));
		}
		bindList();
	}

	private void bindList() {
		// Needs the layout set first; sharing urlExecListener lets commands from list rows reach
		// handleUrl.
		listFragment = (MyAddressListFragment) getPageFragmentById(R.id.frg_wxlist);
		listFragment.listView.setOnItemClickListener(onListItem);
		listFragment.setExtraParams("type=1");
		listFragment.urlExecEvent = urlExecListener;
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshIfChanged();
	}

	public void refreshIfChanged() {
		// The key changes when the user token or the address update counter changes, e.g.
		// "UID=t&DTID=3" becoming "UID=t&DTID=4" triggers a refresh.
		String newTag = "UID=" + UserApp.getInstance().getUserToken() + "&DTID="
				+ UserApp.getInstance().getUpdateCounter("ADDRESS_" + UserApp.getInstance().getUserId());
		if (!lastRequestKey.equals(newTag)) {
			lastRequestKey = newTag;
			listFragment.refreshList(true);
		}
	}

	public boolean handleUrl(View v, final String url) {
		boolean r = true;
		if (url.startsWith("cmd://add_address")) {
			Intent intent = new Intent(this, AddAddressActivity.class);
			intent.putExtra("type", TYPE_ADD);
			startActivityForResult(intent, TYPE_ADD);
		}
		// 删除地址事件
		else if (url.startsWith("cmd://del_address/")) {
			UserApp.createAlertBuilder(this).setTitle("提示").setMessage("确定要删除该地址？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The address ID comes from the url's "ID" parameter, and deletion
							// runs only after the user confirms.
							String id = NetUtil.getUrlParam(url, "ID");
							deleteAddress(id);
						}
					}).setNegativeButton("取消", null).show();
		}
		// 修改地址事件
		else if (url.startsWith("cmd://modify_address/")) {
			// The tapped row's data map goes to AddAddressActivity as JSON under "map", which its
			// fillForm reads back.
			Map<String, Object> data = CtActEnvHelper.getDataMapOfView(v);
			if (data != null) {
				Intent intent = new Intent(this, AddAddressActivity.class);
				intent.putExtra("type", TYPE_MODIFY);
				String str = DataUtil.mapToJson(data);
				intent.putExtra("map", str);
				startActivityForResult(intent, TYPE_ADD);
			}
		} else if (url.startsWith("cmd://all_item/")) {
			Map<String, Object> data = CtActEnvHelper.getDataMapOfView(v);
			// Outside pick mode this command is consumed but does nothing.
			if (data != null && pickMode == 1) {
				Intent intent = new Intent();
				String str = DataUtil.mapToJson(data);
				intent.putExtra("addressInfo", str);
				setResult(RESULT_OK, intent);
				finish();
			}
		} else
			r = false;
		return r;
	}

	private void deleteAddress(String itemId) {
		CtUrlDataLoader ctLoader = new CtUrlDataLoader();
		ctLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// The list reloads only when the server reports result code "0".
				if (loader.resultCode.equals("0")) {
					listFragment.refreshList(true);
				}
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataError(String msg) {
				if (getParent() != null && !getParent().isFinishing())
					UserApp.showAlert(getParent(), "错误", msg);
				else if (!isFinishing())
					UserApp.showAlert(MyAddressActivity.this, "错误", msg);
			}
		});
		ctLoader.showProgress = true;
		ctLoader.cacheExpireTm = 0;
		ctLoader.custDataUrl = UserApp.getServerBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=710856&ctAction=Delete" + "&itemId=" + itemId;
		ctLoader.init(this, 1);
		ctLoader.loadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			// Both add and edit return with this request code.
			if (requestCode == MyAddressActivity.TYPE_ADD) {
				boolean needRefresh = data.getBooleanExtra("needRefresh", false);
				if (needRefresh)
					listFragment.refreshList(true);
			}
		}
	}

	private AdapterView.OnItemClickListener onListItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
			// Outside pick mode a row tap does nothing here; in pick mode the tapped index selects
			// the row from the fragment's data list.
			if (pickMode == 1) {
				@SuppressWarnings("unchecked")
				Map<String, Object> addr = (Map<String, Object>) listFragment.dataSource.getDataList().get(index);
				Intent intent = new Intent();
				String str = DataUtil.mapToJson(addr);
				intent.putExtra("addressInfo", str);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View sender, String url) {
			return handleUrl(sender, url);
		}
	};
}
