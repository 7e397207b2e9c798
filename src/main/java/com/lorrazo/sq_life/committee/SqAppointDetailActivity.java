package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.sq_common.util.DateFormatUtils;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_life.R;

import java.util.Map;

/**
 * 查看某个预约信息
 * 
 */
public class SqAppointDetailActivity extends Activity {
	private int appointId;
	private TextView stateView;
	private TextView visitView;
	private Button cancelButton;
	private Button replyButton;
	/**
	 * Replaced on each successful load that returns an itemList map.
	 */
	private Map<String, Object> appointInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_appoint_detail);
		// The title is set directly because this onCreate builds no tagged UI; that happens later
		// in showAppointDetail.
		CtActEnvHelper.setViewValue(this, "middle_title", "居委会");
		appointId = getIntent().getIntExtra("appointid", 0);
		initViews();
		loadAppointDetail();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the id changes; the views from the first load stay in place until the reload
		// replaces their values.
		appointId = intent.getIntExtra("appointid", 0);
		loadAppointDetail();
	}

	protected void initViews() {
		stateView = (TextView) findViewById(R.id.state);
		visitView = (TextView) findViewById(R.id.tv_shangmen);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		replyButton = (Button) findViewById(R.id.btn_reply);
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity hostActivity, View curView, String actUrl) {
			return handleExecUrl(curView, actUrl);
		}
	};

	public boolean handleExecUrl(View curView, String actUrl) {
		if (actUrl.contains("cmd://cancel_appoint/")) {
			cancelAppoint();
		} else if (actUrl.contains("cmd://reply_appoint/")) {
			// Passes RESULT_FIRST_USER as the request code, so onActivityResult can recognise the
			// reply screen's result by that code.
			UserApp.gotoUrlCtx(this, "act://reply_appoint/?appointid=" + appointId + "&actRequestCode=" + RESULT_FIRST_USER);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Any successful load counts as a cancellation: no status is checked before it finishes with
	 * RESULT_OK. In SqCommitteeDetailActivity, that result under request 2 resets the button to
	 * the unbooked state.
	 */
	private void cancelAppoint() {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				UserApp.showMessage("取消预约成功！");
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqAppointDetailActivity.this, "错误", errorMsg);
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
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=appoint/usercancel&userId="
				+ UserApp.getInstance().getUserId() + "&appointid=" + appointId;
		dataLoader.cacheExpireTm = 0; // 数据不需要缓存
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	private void loadAppointDetail() {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				showAppointDetail(dataLoader.dataMap);
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqAppointDetailActivity.this, "错误", errorMsg);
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
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=appoint/userdetail&userId="
				+ UserApp.getInstance().getUserId() + "&appointid=" + appointId;
		dataLoader.cacheExpireTm = 0; // 数据不需要缓存
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	protected void showAppointDetail(Map<String, Object> dataMap) {
		// If itemList is missing or not a Map, nothing on screen changes.
		if (dataMap.get("itemList") != null && dataMap.get("itemList") instanceof Map) {
			appointInfo = DataUtil.toMap(dataMap.get("itemList"));
			if (appointInfo != null) {
				CtActEnvHelper.createCtTagUIEx(this, null, appointInfo, urlExecListener);
				// The server gives seconds and the formatter takes milliseconds, so 90 becomes
				// "90000". DataUtil.toLong is applied before the multiplication.
				CtActEnvHelper.setViewValue(this, "appoint_time", DateFormatUtils.formatMillisToDateTime(String.valueOf(DataUtil.toLong(appointInfo.get("appoint_time")) * 1000L)));
				// A missing post_visit reads as 2. Only 1, the value SqApplyAppointActivity sends
				// when the service box is checked, shows visitView.
				if (DataUtil.toInt(appointInfo.get("post_visit"), 2) == 1) {
					visitView.setVisibility(View.VISIBLE);
				} else {
					visitView.setVisibility(View.GONE);
				}
				int state = DataUtil.toInt(appointInfo.get("state"));
				stateView.setVisibility(View.VISIBLE);
				// States 0 and 1 get labels. Any other value hides the state view.
				switch (state) {
				case 0:
					stateView.setText("预约中");
					break;
				case 1:
					stateView.setText("已完结");
					break;
				default:
					stateView.setVisibility(View.GONE);
					break;
				}
				// Buttons appear only while state is 0. isCommitteeStaff is checked first and gets
				// reply. Otherwise isCommittee gets neither button, and everyone else gets cancel.
				// Any state other than 0 hides both buttons.
				if (state == 0) {
					if (OrgRoleManager.getInstance().isCommitteeStaff()) { // 当前用户可以处理居委会预约
						replyButton.setVisibility(View.VISIBLE);
						cancelButton.setVisibility(View.GONE);
					} else if (OrgRoleManager.getInstance().isCommittee()) {
						cancelButton.setVisibility(View.GONE);
						replyButton.setVisibility(View.GONE);
					} else {
						cancelButton.setVisibility(View.VISIBLE);
						replyButton.setVisibility(View.GONE);
					}
				} else {
					cancelButton.setVisibility(View.GONE);
					replyButton.setVisibility(View.GONE);
				}
			}
		}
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the reply screen's successful result gets here. The counter key is
		// "APPROINT_REFRESH" followed by the user id.
		if (resultCode == RESULT_OK && requestCode == RESULT_FIRST_USER) {
			UserApp.getInstance().incrementUpdateCounter("APPROINT_REFRESH" + UserApp.getInstance().getUserId());
			loadAppointDetail();
		}
	}
}
