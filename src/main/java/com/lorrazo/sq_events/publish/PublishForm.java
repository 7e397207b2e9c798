/*
 * Connects the publishing screen's fields to the PublishListener callbacks. attach looks up the
 * views in the activity, and onInit copies their text, the author and the target organisation into
 * the request parameters. attach must run first, because onInit reads the views it stores.
 * selectedIndex and the session ID are set from outside and read only in onInit, and the remaining
 * callbacks have empty bodies.
 */
package com.lorrazo.sq_events.publish;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_events.R;
import com.lorrazo.weixun.wxpub.PublishListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发布活动表单信息处理类
 */

public class PublishForm implements PublishListener {
	private Activity activity;
	/**
	 * Sent unchanged as addparam_typeId.
	 */
	public String typeId;
	public String attachSessionId;

	protected ImageView mainImage;
	public TextView sortView;
	public String sortId = null;
	protected EditText titleEdit;
	protected EditText contentEdit;
	public EditText fareEdit;
	public TextView startTimeView;
	public TextView endTimeView;
	public TextView addressView;
	public EditText remarksEdit;
	public List<Map<String, Object>> extraParams = new ArrayList<Map<String, Object>>();
	/**
	 * -1 means no scope was chosen; onInit treats it the same as 3.
	 */
	public int selectedIndex = -1;
	public TextView rangeView;
	
	@Override
	public void attach(Activity activity) {
		this.activity = activity;
		this.mainImage = (ImageView) this.activity.findViewById(R.id.mainview);
		this.sortView = (TextView) this.activity.findViewById(R.id.select_sort);
		this.rangeView = (TextView) this.activity.findViewById(R.id.select_range);
		
		this.titleEdit = (EditText) this.activity.findViewById(R.id.et_title);
		this.contentEdit = (EditText) this.activity.findViewById(R.id.et_context);
		this.fareEdit = (EditText) this.activity.findViewById(R.id.et_fare);
		this.startTimeView = (TextView) this.activity.findViewById(R.id.et_time);
		this.endTimeView = (TextView) this.activity.findViewById(R.id.et_endtime);
		this.addressView = (TextView) this.activity.findViewById(R.id.et_address);

		this.remarksEdit = (EditText) this.activity.findViewById(R.id.et_remarks);
		// The scope selector is shown for any admin or ROLETYPE "150", but onInit chooses the
		// target organisation on isAnyAdmin alone.
		if (OrgRoleManager.getInstance().isAnyAdmin() || "150".equals(DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
			this.rangeView.setVisibility(View.VISIBLE);
		} else {
			this.rangeView.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void clear() {
	}

	@Override
	public void onInit(Map<String, Object> inputParams) {
		inputParams.put("main.标题", titleEdit.getText().toString());
		
		inputParams.put("main.内容", contentEdit.getText().toString());
		
		// Activity time is the start and end texts joined by "~", stored as a StringBuffer rather
		// than a String.
		inputParams.put("main.活动时间", new StringBuffer(startTimeView.getText().toString()).append("~").append(endTimeView.getText().toString()));
		
		 inputParams.put("addparam_starttime", startTimeView.getText().toString());        
		 if("".equals(endTimeView.getText().toString())){
	            inputParams.put("addparam_stoptime", "");
	        }else{
	            inputParams.put("addparam_stoptime", endTimeView.getText().toString());
	        }

		String fee = fareEdit.getText().toString();

		// Empty text or exactly "0" becomes 免费; other text, such as "0.00", is sent as typed.
		if ("".equals(fee) || fee.equals("0")) {
			fee = "免费";
		}
		
		inputParams.put("main.活动地点", addressView.getText().toString());
		
		inputParams.put("main.活动金额", fee);
		
		inputParams.put("main.备注", remarksEdit.getText().toString());
		
		inputParams.put("main.作者编号", UserApp.getInstance().getUserId());
		
		inputParams.put("main.作者名称", UserApp.getInstance().getRealName());
		
		inputParams.put("main.消息类别", "11");

		if (OrgRoleManager.getInstance().isAnyAdmin()) {
			// For admins, -1 or 3 keeps to the current community, while 0, 1 and 2 send a parent
			// organisation ID as QID with SQID "0"; an index outside -1 to 3 puts neither key.
			if (selectedIndex == -1 || selectedIndex == 3) {
				inputParams.put("addparam_QID","0");
				inputParams.put("addparam_SQID", OrgPrefs.getCurOrgId());
			} else if (selectedIndex == 0){
				// Scopes 0 and 1 read entries 1 and 2 of getPIds, so that list needs at least
				// three entries here.
				inputParams.put("addparam_QID",OrgPrefs.getPIds(activity).get(1));
				inputParams.put("addparam_SQID", "0");
			} else if (selectedIndex == 1){
				inputParams.put("addparam_QID", OrgPrefs.getPIds(activity).get(2));
				inputParams.put("addparam_SQID", "0");
			} else if (selectedIndex == 2){
				inputParams.put("addparam_QID", OrgPrefs.getCurSqPId());
				inputParams.put("addparam_SQID", "0");
			}
		} else {
			// Non-admins always publish to the current community.
			inputParams.put("addparam_QID","0");
			inputParams.put("addparam_SQID", OrgPrefs.getCurOrgId());
		}
		inputParams.put("addparam_typeId", typeId);
		
		inputParams.put("addparam_userId",UserApp.getInstance().getUserId());
		inputParams.put("addparam_TITLE", titleEdit.getText().toString());
		// Stays null unless setSessionId was called before onInit.
		inputParams.put("addparam_ATTSESSIONID", attachSessionId);
	}

	@Override
	public void uploadAll(Map<String, Object> inputParams) {
	}

	@Override
	public void onFinish(Map<String, Object> inputParams) {
	}

	@Override
	public void onFailed(String message) {
	}

	@Override
	public void onDataReady(CtDataLoader loader) {
	}

	@Override
	public void setSessionId(String sessionId) {
		this.attachSessionId = sessionId;
	}

}
