/*
 * Shows the user's houses and lets them switch each house's do-not-disturb flag or, for owners,
 * open child account management. onCreate needs a stored token and user name, loads the house list
 * over HTTP into a static list shared with a static adapter, and refills it in place. The
 * top-right button enters a toggle mode (isTopRightShow false) in which every row is marked shown
 * and a tap sends a disturbing change; the top-left button or the back key leaves that mode before
 * they would close the screen. A successful change request flips the local flag through the static
 * updateDisturbing.
 */
package com.dortador.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortador.sdk.HttpRespListener;
import com.dortador.sdk.adapter.HouseManageAdapter;
import com.dortador.sdk.bean.HouseBean;
import com.dortador.sdk.bean.HouseInfoBean;
import com.dortador.sdk.result.BaseResult;
import com.dortador.sdk.result.HouseResult;
import com.dortador.sdk.utils.HttpUtils;
import com.dortador.sdk.utils.SharedPreferencesUtil;
import com.dortador.sdk.utils.ToolsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HouseManageActivity extends BaseActivity {
	
	/**
	 * Static, so the static update methods reach whichever list and adapter the latest onCreate
	 * set up.
	 */
	private static ListView ls_houses;
	private LinearLayout ll_top_left, ll_top_right;
	private TextView tv_top_left, tv_top_right;
	private String path;
	private String token;
	private String neigbor_id;
	/**
	 * True in normal mode; false while rows are in do-not-disturb toggle mode.
	 */
	private boolean isTopRightShow = true;
	private static List<HouseBean> houses;
	private static HouseManageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(ToolsUtil.getIdByName(getApplication(), "layout", "dortador_activity_house_manage"));
			ll_top_left = (LinearLayout) findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ll_top_left"));
			tv_top_left = (TextView) findViewById(ToolsUtil.getIdByName(getApplication(), "id", "tv_top_left"));
			ll_top_right = (LinearLayout) findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ll_top_right"));
			tv_top_right = (TextView) findViewById(ToolsUtil.getIdByName(getApplication(), "id", "tv_top_right"));
			ls_houses = (ListView) findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ls_houses"));
			
			tv_top_left.setText("房产管理");
			ll_top_right.setVisibility(View.VISIBLE);
			tv_top_right.setText("免打扰");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		if(getIntent() != null){
			Intent intent = getIntent();
			path = intent.getStringExtra("dortador_path_url");
			neigbor_id = intent.getStringExtra("dortador_neigbor_id");
		}
		
		token = SharedPreferencesUtil.getToken(HouseManageActivity.this);
		userName = SharedPreferencesUtil.getUserName(HouseManageActivity.this);
		// Both values are sent with every request, so the screen closes at once without them.
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(userName)) {
			finish();
			return;
		}

		// The adapter keeps this instance, which updateAdapter clears and refills rather than
		// replacing.
		houses = new ArrayList<HouseBean>();
		adapter = new HouseManageAdapter(this, houses);
		ls_houses.setAdapter(adapter);

		loadHouseMessage();

		ll_top_left.setOnClickListener(new View.OnClickListener() {
			
			 @Override
			public void onClick(View v) {
				// In toggle mode the button only returns to normal mode by hiding the row toggles;
				// it closes the screen only in normal mode.
				if(!isTopRightShow){
					tv_top_right.setText("免打扰");
					if(houses != null && houses.size() > 0){
						for (HouseBean house : houses) {
							house.setIsShow(false);
						}
						
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
					isTopRightShow = true;
				}else {
					finish();
				}
			}
		});
		
		ll_top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only in normal mode; clearing the label leaves a blank button until normal
				// mode restores it.
				if (isTopRightShow) {
					tv_top_right.setText("");
					if (houses != null && houses.size() > 0) {
						for (HouseBean house : houses) {
							house.setIsShow(true);
						}

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					isTopRightShow = false;
				} 
			}
		});

		ls_houses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (houses != null) {
					HouseBean bean = houses.get(position);
					if (bean != null) {
						if(bean.isShow()){
							// The request asks for the opposite of the current value: 1 sends 0,
							// and 0 or any other value sends 1.
							if(bean.getDisturbing() == 1){
								updateDisturbing(position, bean.getHouse_id(), 0);
							}else {
								updateDisturbing(position, bean.getHouse_id(), 1);
							}
						}else {
							// Outside toggle mode only owners may open child account management
							// for that house; others get a toast.
							if(bean.isIs_owner()){
								Intent intent = new Intent(HouseManageActivity.this, ChildAccountManageActivity.class);
								intent.putExtra("dortador_house_id", bean.getHouse_id());
								startActivity(intent);
							}else {
								ToolsUtil.toast(HouseManageActivity.this, "非业主没有操作权限");
							}
						}
					}
				} 
			}
		});
	}

	/**
	 * 设置免打扰
	 * @param position
	 */
	public static void updateDisturbing(Context context, int position){
		// Runs after the server accepts a change; a position of -1 or no list means there is
		// nothing to update.
		if (position == -1 || houses == null) {
			return;
		}
		
        HouseBean bean = houses.get(position);
        if (bean == null || bean == null) {
			return;
		}
        
        // The local value is flipped rather than set to the requested one, so 0 becomes 1 with the
        // "set" toast and any other value becomes 0.
        if(bean.getDisturbing() == 0){
        	ToolsUtil.toast(context,"设置免打扰成功");
        	bean.setDisturbing(1);
        }else {
        	ToolsUtil.toast(context,"取消免打扰成功");
        	bean.setDisturbing(0);
        }
        
        if(adapter != null){
        	adapter.notifyDataSetChanged();
        }
	}
	
	/**
	 * 设置免打扰
	 * @param position
	 * @param house_id
	 * @param is_disturbing
	 */
	private void updateDisturbing(final int position, String house_id,
			final int is_disturbing) {
		
		// token and username go in the common parameters, while the house and the new value go in
		// the extra ones.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("username", userName);
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("house_id", house_id);
		extraParams.put("is_disturbing", is_disturbing+"");
		
		// The requested value and row position are stored before the server answers, so they stay
		// stored even if the request fails.
		SharedPreferencesUtil.saveData(this, "dortador_is_disturbing_key", is_disturbing+"");
		SharedPreferencesUtil.saveData(this, "dortador_position_key", position);
		
		HttpUtils.setDisturbing(this, path, params, extraParams,
				new HttpRespListener() {

					@Override
					public void onSuccess(int responseCode, BaseResult result) {
						updateDisturbing(HouseManageActivity.this, position);
					}

					@Override
					public void onFail(int responseCode, String errorMessage) {
						// Response code 3 is reported by broadcast with callback code 9 instead of
						// a toast.
						if (responseCode == 3) {
							Intent intent = new Intent();
							intent.setAction("com.dortador.sdk.action.token.fail");
							intent.putExtra("dortador_callback_code", 9);
							intent.putExtra("dortador_error_msg", "token重新获取失败");
							sendBroadcast(intent);
						} else {
							ToolsUtil.toast(HouseManageActivity.this, errorMessage);
						}
					}
				});
	}

	/**
	 * Accepts only a HouseResult with a non-null result; its house list replaces the shown rows.
	 */
	public static void updateAdapter(BaseResult result){
		if (result instanceof HouseResult) {
			HouseResult houseResult = (HouseResult) result;
			if (houseResult == null) {
				return;
			}
			HouseInfoBean houseInfoBean = houseResult.getResult();
			if (houseInfoBean == null) {
				return;
			}
			List<HouseBean> info = houseInfoBean.getSipInfoList();
			if(houses == null || adapter == null){
				return;
			}
			houses.clear();
			houses.addAll(info);
			adapter.updateListView(houses);
		}
	}
	
	/**
	 * Requests the house list for the user and the neigbor_id from the intent, with type "1";
	 * success goes to updateAdapter.
	 */
	private void loadHouseMessage() {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("username", userName);
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("username", userName);
		extraParams.put("neigbor_id", neigbor_id);
		extraParams.put("type", "1");
		
		HttpUtils.getHouseMessage(this, path, params, extraParams,new HttpRespListener() {
							
					@Override
					public void onSuccess(int responseCode, BaseResult result) {
						updateAdapter(result);
					}

					@Override
					public void onFail(int responseCode, String errorMessage) {
						// Here response code 3 is broadcast with callback code 3, unlike the
						// disturbing request.
						if (responseCode == 3) {
							Intent intent = new Intent();
							intent.setAction("com.dortador.sdk.action.token.fail");
							intent.putExtra("dortador_callback_code", 3);
							intent.putExtra("dortador_error_msg", "token重新获取失败");
							sendBroadcast(intent);
						} else {
							ToolsUtil.toast(HouseManageActivity.this, errorMessage);
						}
					}
				});
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back in toggle mode only restores normal mode and consumes the key; otherwise default
		// back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!isTopRightShow){
				tv_top_right.setText("免打扰");
				if(houses != null && houses.size() > 0){
					for (HouseBean house : houses) {
						house.setIsShow(false);
					}
					
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}
				isTopRightShow = true;
				return true;
				
			} 
		}
		
		return super.onKeyUp(keyCode, event);
	}
}
