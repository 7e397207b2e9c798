/*
 * Shows one appointment item chosen by "subid": its name, time and place, plus two HTML panes
 * switched by tabs. The appointment button opens either the apply screen or the user's existing
 * appointment. loadCommitteeDetail fetches appoint/detail. showCommitteeDetail stores
 * committeeInfo and, for a logged-in user, chains loadAppointStatus, which reads appoint_typeid
 * from committeeInfo. The status call fills appointState and appointId. A state of -1 or 1 opens
 * SqApplyAppointActivity with request 1, and 0 opens SqAppointDetailActivity with request 2. A
 * RESULT_OK from either screen sets the state directly and reloads.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.sq_life.R;

import java.util.Map;

/**
 * 居委会预约事项详情
 * 
 */
public class SqCommitteeDetailActivity extends Activity {
	/**
	 * Null until the first detail load succeeds. Until then the appointment button does nothing
	 * for a logged-in user.
	 */
	private Map<String, Object> committeeInfo;
	private int subId;
	private int committeeId;
	private TextView tab1View;
	private TextView tab2View;
	private TextView appointConditionView;
	private TextView appointRequestView;
	private Button appointButton;
	/**
	 * -1 means no appointment is known. The button treats 1 the same as -1, so a new request can
	 * be made.
	 */
	private int appointState = -1;
	/**
	 * Filled by loadAppointStatus (0 when absent) and passed to SqAppointDetailActivity.
	 */
	private int appointId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_committee_detail);
		// The listener only delegates to handleExecUrl, which handles no commands here.
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		subId = getIntent().getIntExtra("subid", 0);
		committeeId = getIntent().getIntExtra("committeeid", 0);
		// The title comes straight from the "subname" extra.
		CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("subname"));
		initViews();
		loadCommitteeDetail();
	}

	protected void initViews() {
		tab1View = (TextView) findViewById(R.id.tab1);
		tab2View = (TextView) findViewById(R.id.tab2);
		appointConditionView = (TextView) findViewById(R.id.appoint_condition);
		appointRequestView = (TextView) findViewById(R.id.appoint_request);
		appointButton = (Button) findViewById(R.id.btn_appoint);
		
		tab1View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tab1View.setSelected(true);
				tab2View.setSelected(false);
				appointConditionView.setVisibility(View.VISIBLE);
				appointRequestView.setVisibility(View.GONE);
			}
		});
		
		tab2View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tab1View.setSelected(false);
				tab2View.setSelected(true);
				appointConditionView.setVisibility(View.GONE);
				appointRequestView.setVisibility(View.VISIBLE);
			}
		});
		
		appointButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserApp.getInstance().isLoggedIn()) {
					// A user who is not logged in is sent to the command with checkLogin=4 instead
					// of either screen.
					UserApp.gotoUrlNoView(SqCommitteeDetailActivity.this, "cmd://sww/?checkLogin=4");
				} else {
					if (committeeInfo != null) {
						// A state of 0, set by the status call or by a returning apply screen,
						// opens the detail view instead.
						if (appointState == -1 || appointState == 1) { // 未预约
							Intent intent = new Intent(SqCommitteeDetailActivity.this, SqApplyAppointActivity.class);
							intent.putExtra("appoint_typeid", DataUtil.toInt(committeeInfo.get("appoint_typeid")));
							intent.putExtra("committeeid", committeeId);
							// Forwards the parent title so the apply screen can show and require
							// its extra fields.
							if (getIntent().hasExtra("parentTitle")) {
								intent.putExtra("parentTitle", getIntent().getStringExtra("parentTitle"));
							}
							startActivityForResult(intent, 1);							
						} else { // 显示预约详情
							Intent intent = new Intent(SqCommitteeDetailActivity.this, SqAppointDetailActivity.class);
							intent.putExtra("appointid", appointId);
							startActivityForResult(intent, 2);
						}
					}
				}
				
			}
		});
		
		// Tab 1 starts selected, matching the condition pane that its click handler shows.
		tab1View.setSelected(true);
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity hostActivity, View curView, String actUrl) {
			return handleExecUrl(curView, actUrl);
		}
	};

	/**
	 * Always returns false, so no command URL is consumed here.
	 */
	public boolean handleExecUrl(View curView, String actUrl) {
		return false;
	}

	private void loadCommitteeDetail() {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				showCommitteeDetail(dataLoader.dataMap);
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqCommitteeDetailActivity.this, "错误", errorMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});
		dataLoader.showProgress = true;
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=appoint/detail&subid=" + subId;
		dataLoader.cacheExpireTm = 0; // 数据不需要缓存
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	protected void showCommitteeDetail(Map<String, Object> dataMap) {
		// A null map, or an itemList that is missing or not a Map, leaves committeeInfo and the
		// views unchanged.
		if (dataMap != null && dataMap.get("itemList") != null && dataMap.get("itemList") instanceof Map) {
			committeeInfo = DataUtil.toMap(dataMap.get("itemList"));
			// Concatenating with "" turns each value, even a missing one, into a String for the
			// view.
			CtActEnvHelper.setViewValue(this, "appoint_user", "" + committeeInfo.get("appoint_name"));
			CtActEnvHelper.setViewValue(this, "appoint_time", "" + committeeInfo.get("appoint_time"));
			CtActEnvHelper.setViewValue(this, "appoint_place", "" + committeeInfo.get("appoint_place"));
			// The condition and requirement texts are rendered from HTML markup.
			appointConditionView.setText(Html.fromHtml("" + committeeInfo.get("appoint_condition")));
			appointRequestView.setText(Html.fromHtml("" + committeeInfo.get("appoint_required")));
			
			// For users who are not logged in, appointState stays -1 and the button keeps its
			// default text.
			if (UserApp.getInstance().isLoggedIn()) {
				loadAppointStatus();
			}
		}
	}

	private void loadAppointStatus() {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				// Without an itemList map, the earlier state and id are kept.
				if (dataLoader.dataMap != null && dataLoader.dataMap.get("itemList") != null && dataLoader.dataMap.get("itemList") instanceof Map) {
					Map<String, Object> appointInfo = DataUtil.toMap(dataLoader.dataMap.get("itemList"));
					// The state defaults to -1. Values other than -1, 0 and 1 leave the button
					// text unchanged.
					appointState = DataUtil.toInt(appointInfo.get("state"), -1);
					appointId = DataUtil.toInt(appointInfo.get("appointid"), 0);
					if (appointState == -1 || appointState == 1) {
						appointButton.setText("我要预约");				
					} else if (appointState == 0){ // 预约中
						appointButton.setText("预约中");
					}
				}
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqCommitteeDetailActivity.this, "错误", errorMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});
		dataLoader.showProgress = true;
		// Uses committeeInfo, which showCommitteeDetail sets right before calling this method. The
		// type id is appended raw.
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=appoint/userstatus&userId="
				+ UserApp.getInstance().getUserId() + "&appoint_typeid=" + committeeInfo.get("appoint_typeid");
		dataLoader.cacheExpireTm = 0; // 数据不需要缓存
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 (apply succeeded) shows the pending text at once. Request 2 comes back with
		// RESULT_OK only after a cancellation, so the state resets to -1. Both cases then reload
		// the detail and the status.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				appointState = 0;
				appointButton.setText("预约中");
				loadCommitteeDetail();
			}
			if (requestCode == 2) {
				appointState = -1;
				appointButton.setText("我要预约");
				loadCommitteeDetail();
			}
		}
		// The base class is called after this activity's own handling.
		super.onActivityResult(requestCode, resultCode, data);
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
