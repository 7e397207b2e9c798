package com.lorrazo.sq_life.secretary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class  SqSendSecretaryMsgActivity extends Activity {

	/**
	 * Only loadCommunities fills this list. The picker reads it by index, so a dialog choice maps
	 * to the entry in the same position.
	 */
	private List<Map<String, Object>> communities = new ArrayList<Map<String, Object>>();
	/**
	 * Stays null until the load preselects the first committee or the user picks one, and submit
	 * sends whatever value it holds.
	 */
	private String committeeId;//小区id

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity ctActivity, View ctView, String url) {
			return handleCommand(ctView, url);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_send_secretary_msg);
		// Links in the generated UI go through urlExecEvent to handleCommand.
		CtActEnvHelper.createCtTagUI(this, null,urlExecEvent);
		loadCommunities();
	}


	/**
	 * 处理cmd://命令
	 */
	public boolean handleCommand(View clickView, String url) {
		boolean rtn = false;
		// The fields are checked in order and only the first empty one is reported. trim makes a
		// field that holds only spaces count as empty.
		if (!rtn && url.startsWith("cmd://submit/")) {
			rtn = true;
			if(CtActEnvHelper.getCtViewValue(this,"et_name").trim().length()==0){
				UserApp.showMessage("请填写您的名字");
			}else if(CtActEnvHelper.getCtViewValue(this,"et_contact").trim().length()==0){
				UserApp.showMessage("请正确填写您的联系方式");
			}else if(CtActEnvHelper.getCtViewValue(this,"et_msg_title").trim().length()==0){
				UserApp.showMessage("请填写求助主题");
			}else if(CtActEnvHelper.getCtViewValue(this,"et_msg_content").trim().length()==0){
				UserApp.showMessage("请填写求助详细内容后发送");
			}else{
				submitMessage();
			}
		}else if(!rtn && url.startsWith("cmd://select_community/")){
			rtn = true;
			// names runs parallel to communities. Each label is partyname if it is non-empty,
			// otherwise committeename, so {partyname:"", committeename:"A"} shows as "A".
			final String[] names = new String[communities.size()];
			for(int i=0;i<communities.size();i++){
				if(DataUtil.getStringValue(communities.get(i).get("partyname")).length()>0){
					names[i] = ""+communities.get(i).get("partyname");
				}else{
					names[i] = ""+communities.get(i).get("committeename");
				}
			}
			UserApp.createAlertBuilder((Context) this)
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CtActEnvHelper.setViewValue(SqSendSecretaryMsgActivity.this, "tv_select_community", names[which]);
							// which indexes names and communities alike. The ""+ concatenation
							// turns a missing committeeid into the string "null".
							committeeId = ""+communities.get(which).get("committeeid");
						}
					})
					.create().show();
		}
		// Returns false for unrecognised links so the caller can still handle them.
		return rtn;
	}


	/**
	 * 加载所有大小区cmd://select_community/
	 */
	private void loadCommunities() {

		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader data) {
				// Three cases close the screen with the same "not opened" message: no dataMap, an
				// itemList that is missing or not a list, and an empty list.
				if (data.dataMap != null) {
					if (data.dataMap.get("itemList") == null || !(data.dataMap.get("itemList") instanceof List)) {
						UserApp.showMessage("该社区尚未开通网上找书记功能");
						// The isFinishing check keeps finish from being called again on a screen
						// that is already closing.
						if(!SqSendSecretaryMsgActivity.this.isFinishing()){
							SqSendSecretaryMsgActivity.this.finish();
						}
					}else{
						List<Map<String, Object>> cilistitems = DataUtil.toMapList(data.dataMap.get("itemList"));
						communities.clear();
						communities.addAll(cilistitems);
						// The first committee is preselected so that submit has a committeeId even
						// if the picker is never opened.
						if (communities.size()>0) {
							if(DataUtil.getStringValue(communities.get(0).get("partyname")).length()>0){
								CtActEnvHelper.setViewValue(SqSendSecretaryMsgActivity.this, "tv_select_community", ""+communities.get(0).get("partyname"));
							}else{
								CtActEnvHelper.setViewValue(SqSendSecretaryMsgActivity.this, "tv_select_community", ""+communities.get(0).get("committeename"));
							}
							committeeId = ""+communities.get(0).get("committeeid");
						}else{
							UserApp.showMessage("该社区尚未开通网上找书记功能");
							if(!isFinishing()){
								finish();
							}
						}
					}
				}else{
					UserApp.showMessage("该社区尚未开通网上找书记功能");
					if(!isFinishing()){
						finish();
					}
				}
			}

			@Override
			public void onDataError(String errMsg) {
				// A load error shows an alert but leaves the screen open with an empty community
				// list.
				UserApp.showAlert(SqSendSecretaryMsgActivity.this, "错误", errMsg);

			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
				if(!isFinishing()){
					finish();
				}
			}

			@Override
			public void afterFetchData() {

			}
		});

		loader.showProgress = true;
		// The committee list is scoped to the community id stored in OrgPrefs.
		loader.custDataUrl =  UserApp.getServerBaseUrl() + "wisq_apidata.nx?api_act=region/committee&community_id=" + OrgPrefs.getCurSqId();
		loader.init(this, 1);
		loader.loadData();
	}

	/**
	 * 提交
	 */
	private void submitMessage() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader data) {
				// The status is turned into a string, so a missing status becomes "null" and lands
				// in the generic failure branch.
				String msg = "" + data.dataMap.get("status");

				if ("success".equals(msg)) {
					UserApp.showMessage("发送成功");
					SqSendSecretaryMsgActivity.this.finish();
				} else if (msg.startsWith("请重新登录")) {
					UserApp.showDialog(UserApp.createAlertBuilder((Context) SqSendSecretaryMsgActivity.this)
							.setTitle("错误").setMessage("登录信息已失效， 请重新登录").setPositiveButton("登录", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlgInt, int which) {
									UserApp.gotoUrlNoView(SqSendSecretaryMsgActivity.this, "app://login/");
								}
							}).setNegativeButton("取消", null).create());
				} else {
					// Any other status keeps the form filled in so the user can try again.
					UserApp.showMessage("发送失败，请稍后重试");
				}

			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(SqSendSecretaryMsgActivity.this, "错误", errMsg);

			}

			@Override
			public void onDataCanceled() {
				// Cancelling a send keeps the form open, unlike cancelling the committee load.
				UserApp.showMessage("操作中止");
			}

			@Override
			public void afterFetchData() {

			}
		});

		loader.showProgress = true;
		loader.custDataUrl = UserApp.getServerBaseUrl() + "wisq_apidata.nx?api_act=mail/send";
		Map<String, Object> postParams = new HashMap<String, Object>();
		// The values are read again without trim, so they are sent exactly as typed, including any
		// surrounding spaces.
		String seeker_name = CtActEnvHelper.getCtViewValue(this, "et_name");
		String seeker_contact = CtActEnvHelper.getCtViewValue(this, "et_contact");
		String seeker_title = CtActEnvHelper.getCtViewValue(this, "et_msg_title");
		String seeker_msg = CtActEnvHelper.getCtViewValue(this, "et_msg_content");
		postParams.put("userId", UserApp.getInstance().getUserId());
		postParams.put("committee_id", committeeId);
		postParams.put("post_title", seeker_title);
		postParams.put("post_text",seeker_msg);
		postParams.put("post_phone",seeker_contact);
		postParams.put("post_name",seeker_name);

		loader.postParams = postParams;
		loader.init(this, 1);
		loader.refreshData();
	}

	@Override
	protected void onResume() {
		TitleBarHelper.resumeActivity(this);
		super.onResume();
	}
	@Override
	protected void onPause() {
		TitleBarHelper.pauseActivity(this);
		super.onPause();
	}
}
