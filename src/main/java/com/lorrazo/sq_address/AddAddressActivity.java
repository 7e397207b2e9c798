/*
 * Provides the form for adding a new delivery address or editing an existing one, started by
 * MyAddressActivity with a "type" extra and, when editing, the row as JSON under "map". onCreate
 * runs readIntent, findViews and fillForm in that order, because fillForm needs both the mode and
 * the bound widgets. Choosing a region opens ChooseCommunityActivity, and its result replaces
 * addressList and rebuilds the area text. Saving validates the fields, sends them to the server
 * through CtUrlDataLoader, and on success returns the response with needRefresh set. Leaving by
 * back key or return command while any field has text first asks for confirmation.
 */
package com.lorrazo.sq_address;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.selectlist.sq.ChooseCommunityActivity;
import com.lorrazo.sq_products.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddAddressActivity extends Activity {

	/**
	 * Bound in findViews, so they are null until onCreate has called it.
	 */
	private EditText usernameEdit;
	private EditText phoneEdit;
	private TextView areaView;
	private EditText detailAddrEdit;

	// 是否默认地址,1是,0否
	private CheckBox defaultCheck;

	// 收货人地址
	private String addressId;
	/**
	 * Region text shown in areaView; set from the row in fillForm and rebuilt from addressList by
	 * buildAreaText.
	 */
	private String area;

	/**
	 * Only the starting value; readIntent replaces it with the "type" extra, or with 0 when the
	 * extra is missing.
	 */
	private int type = MyAddressActivity.TYPE_ADD;// 添加或修改地址标志
	/**
	 * Chosen region path; submit reads only the last entry's "ID" and whether it has an "areaType"
	 * key, while buildAreaText joins every entry's "显示名称".
	 */
	private List<Map<String, Object>> addressList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_address);

		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this, "middle_title", "新增地址");
		readIntent();
		findViews();
		fillForm();
	}

	/**
	 * True when any of the four fields is non-blank after trimming; in edit mode the prefilled
	 * fields make it true, so leaving always asks first.
	 */
	private boolean hasInput() {
		if (!TextUtils.isEmpty(usernameEdit.getText().toString().trim())
				|| !TextUtils.isEmpty(phoneEdit.getText().toString().trim())
				|| !TextUtils.isEmpty(areaView.getText().toString().trim())
				|| !TextUtils.isEmpty(detailAddrEdit.getText().toString()
						.trim())) {
			return true;
		} else {
			return false;
		}
	}

	private void findViews() {
		areaView = (TextView) findViewById(R.id.tv_myarea);
		usernameEdit = (EditText) findViewById(R.id.et_username);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		detailAddrEdit = (EditText) findViewById(R.id.et_detailAddr);
		defaultCheck = (CheckBox) findViewById(R.id.is_defalut);
	}

	private void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives 0, which is neither mode, so the title stays as added and
			// submit takes the add branch.
			type = intent.getIntExtra("type", 0);
		}
	}

	private void fillForm() {
		if (type == MyAddressActivity.TYPE_MODIFY) {
			CtActEnvHelper.setViewValue(this, "middle_title", "修改地址");
			CtActEnvHelper.setViewValue(this, "button", "提交");
			if (getIntent().hasExtra("map")) {
				Map<String, Object> map = DataUtil.jsonToMap(getIntent()
						.getStringExtra("map"));
				if (map != null) {
					usernameEdit.setText(DataUtil.objToText(map.get("收货人")));
					phoneEdit.setText(DataUtil.objToText(map.get("电话")));
					detailAddrEdit.setText(DataUtil.objToText(map.get("地址")));
					area = DataUtil.objToText(map.get("地区"));
					areaView.setText(area);
					defaultCheck.setChecked(DataUtil.objToStr(map.get("是否默认"))
							.equals("1"));
					addressId = DataUtil.objToText(map.get("ID"));
					// Seeds a one-entry list from the stored row so that submitting without
					// choosing a new region keeps the old area ID and type.
					addressList = new ArrayList<Map<String, Object>>();
					Map<String, Object> map1 = new HashMap<String, Object>();
					int areaType = DataUtil.objToInt(map.get("地区类型"), 0);
					// Only the key's presence matters to submit, so the entry carries "areaType"
					// only when the stored region type is 1.
					if (areaType == 1) {
						map1.put("areaType", "1");
					}
					map1.put("ID", DataUtil.objToStr(map.get("区域ID")));
					addressList.add(map1);
				}
			}
		}
	}

	// 有未保存的输入时拦截返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes only the key-down of back while input exists; otherwise default handling
		// finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN && hasInput()) {
			confirmExit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public boolean handleCommand(View v, String url) {
		boolean r = true;
		// A return command on an empty form matches no branch, so r becomes false and the caller's
		// default handling runs.
		if (url.startsWith("cmd://return/") && hasInput()) {
			confirmExit();
		} else if (url.startsWith("cmd://choose_community/")) {
			Intent intent = new Intent(this, ChooseCommunityActivity.class);
			intent.putExtra("chooseType", "3");
			// onActivityResult ignores the request code, so any RESULT_OK with "jddata" updates
			// the region.
			startActivityForResult(intent, MyAddressActivity.TYPE_ADD);
		} else if (url.startsWith("cmd://save")) {
			submit();
		} else {
			r = false;
		}
		return r;
	}

	private void confirmExit() {
		UserApp.showDialog(UserApp.createAlertBuilder(this).setTitle("提示")
				.setMessage("资料尚未保存，是否退出？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AddAddressActivity.this.finish();
					}
				}).setNegativeButton("取消", null).create());
	}

	/**
	 * Resets area and joins each entry's "显示名称" with no separator, e.g. entries "A" and "B" give
	 * "AB".
	 */
	private String buildAreaText() {
		area = "";
		Map<String, Object> map;
		for (int i = 0; i < addressList.size(); i++) {
			map = addressList.get(i);
			area += DataUtil.objToStr(map.get("显示名称"));
		}
		return area;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null) {
			String jsonStr = data.getStringExtra("jddata");
			if (jsonStr != null) {
				Map<String, Object> map = DataUtil.jsonToMap(jsonStr);
				// If the JSON does not parse, addressList keeps its earlier value.
				if (map != null)
					addressList = DataUtil.objToMapList(map.get("addr"));
				// An empty region list leaves the shown area text unchanged.
				if (addressList != null && addressList.size() > 0) {
					areaView.setText(buildAreaText());
					areaView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	// 输入验证
	private boolean validateInput() {
		// Name, phone and detail are tested as typed, while the area text is trimmed first.
		if (TextUtils.isEmpty(usernameEdit.getText())
				| TextUtils.isEmpty(phoneEdit.getText())
				| TextUtils.isEmpty(detailAddrEdit.getText())
				| TextUtils.isEmpty(areaView.getText().toString().trim())) {
			UserApp.showShortToast(this, "您还有信息未填好");
			return false;
		} else {
			return true;
		}
	}

	private void submit() {
		if (validateInput()) {
			String isdefault = "0";
			String areaId = null;
			String areaType = "0";
			if (defaultCheck.isChecked()) {
				isdefault = "1";
			}
			// With no region chosen, areaId stays null and areaType stays "0".
			if (addressList != null && addressList.size() > 0) {
				Map<String, Object> map = addressList.get(addressList.size() - 1);
				if (map.containsKey("areaType")) {
					areaType = "1";
				}
				areaId = DataUtil.objToStr(map.get("ID"));
			}
			CtUrlDataLoader loader = new CtUrlDataLoader();
			loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
				@Override
				public void onDataLoaded(CtDataLoader loader) {
					// The server response map becomes the activity result through
					// finishWithResult.
					finishWithResult(loader.dataMap);
				}

				@Override
				public void onDataCanceled() {
					UserApp.showMessage("提交数据操作中止");
				}

				@Override
				public void afterFetchData() {
				}

				@Override
				public void onDataError(String msg) {
					// The error goes to the parent activity when there is one that is not
					// finishing, otherwise to this activity unless it is finishing.
					if (getParent() != null && !getParent().isFinishing())
						UserApp.showAlert(getParent(), "错误", msg);
					else if (!isFinishing())
						UserApp.showAlert(AddAddressActivity.this, "错误", msg);
				}
			});
			loader.showProgress = true;
			// Editing posts the fields as postParams with itemId set to the stored ID; adding puts
			// every value in the query string, url-encoding only the three text fields.
			if (type == MyAddressActivity.TYPE_MODIFY) {
				loader.custDataUrl = UserApp.getServerBaseUrl()
						+ "ct/utf8cv.nx?dataType=json&cvId=710856&ctAction=ModifyAndSave";
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("main.ADDRESS", detailAddrEdit.getText().toString());
				map.put("main.CONSIGNEE", usernameEdit.getText().toString());
				map.put("main.ISDEFAULT", isdefault);
				map.put("main.PHONE", phoneEdit.getText().toString());
				map.put("itemId", addressId);
				map.put("main.AREA_ID", areaId);
				map.put("main.AREATYPE", areaType);
				loader.postParams = map;
			} else {
				loader.custDataUrl = UserApp.getServerBaseUrl()
						+ "ct/utf8cv.nx?dataType=json&cvId=710843"
						+ "&itemId=1" + "&addparam_address="
						+ NetUtil.urlEncode(detailAddrEdit.getText().toString())
						+ "&addparam_consignee="
						+ NetUtil.urlEncode(usernameEdit.getText().toString())
						+ "&addparam_isDefault=" + isdefault
						+ "&addparam_phone=" + NetUtil.urlEncode(phoneEdit.getText().toString())
						+ "&addparam_areaId=" + areaId + "&addparam_areatype="
						+ areaType;
			}
			// init must precede loadData so the loader is attached to this activity.
			loader.init(this, 1);
			loader.loadData();
		}
	}

	/**
	 * Returns the response JSON under "data" with needRefresh true, which MyAddressActivity checks
	 * to reload its list.
	 */
	private void finishWithResult(Map<String, Object> map) {
		String str = DataUtil.mapToJson(map);
		Intent intent = new Intent();
		intent.putExtra("data", str);
		intent.putExtra("needRefresh", true);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Created when the instance is built, so it already exists when onCreate registers it.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View sender, String url) {
			return handleCommand(sender, url);
		}
	};

}
