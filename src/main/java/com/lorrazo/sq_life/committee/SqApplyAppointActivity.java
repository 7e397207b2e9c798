package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.sq_common.activity.TimePickDialog;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;
import com.umeng.socialize.utils.Log;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * 预约/办理
 * 
 */
public class SqApplyAppointActivity extends Activity {
	/**
	 * Holds the picked time as text. submitAppoint reads it back and parses it with dateFormat, so
	 * the text written here must keep that pattern.
	 */
	private TextView appointTimeView;
	private CheckBox serviceCheckBox;
	/**
	 * Falls back to 0 when the Intent has no "appoint_typeid" extra. It is appended to the submit
	 * URL as is.
	 */
	private int appointTypeId;
	private int committeeId;
	/**
	 * Stays null unless the Intent carries "parentTitle". initViews and submitAppoint compare it
	 * with one literal to decide on the extra rows and the extra checks.
	 */
	private String parentTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_apply_appoint);
		// Field initializers run at construction, so urlExecListener already exists here. Commands
		// from the tagged views end up in handleExecUrl.
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		appointTypeId = getIntent().getIntExtra("appoint_typeid", 0);
		committeeId = getIntent().getIntExtra("committeeid", 0);
		if (getIntent().hasExtra("parentTitle")) {
			parentTitle = getIntent().getStringExtra("parentTitle");
		}
		initViews();
	}
	
	/**
	 * The shared pattern for parsing in toTimestamp and isWithinWorkHours. It has minute
	 * precision, so parsed values carry zero seconds and milliseconds. Parsing uses the device's
	 * default time zone.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	protected void initViews() {
		appointTimeView = (TextView) findViewById(R.id.appoint_time);
		serviceCheckBox = (CheckBox) findViewById(R.id.cb_service);
		
		appointTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				TimePickDialog picker = new TimePickDialog(SqApplyAppointActivity.this);
				// The current moment is given as the picker's minimum.
				picker.setMinDate(c.getTimeInMillis());
				picker.setListener(new TimePickDialog.OnDateTimeSetListener() {
					@Override
					public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
						// "#00" pads each part to two digits, so 5 becomes "05" and the text keeps
						// the "yyyy-MM-dd HH:mm" shape that dateFormat parses.
						DecimalFormat format = new DecimalFormat("#00");
						appointTimeView.setText(year + "-" + format.format(monthOfYear) + "-" + format.format(dayOfMonth)
								+ " " + format.format(hourOfDay) + ":" + format.format(minute));
					}
				});
				picker.show();
			}
		});
		
		// The service, market, card-number and address rows show only for this parent title.
		// submitAppoint uses the same comparison before it requires the card number and the
		// address.
		if ("政务服务".equals(parentTitle)) {			
			findViewById(R.id.ll_service).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_market).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_cardno).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_address).setVisibility(View.VISIBLE);
		}
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity hostActivity, View curView, String actUrl) {
			return handleExecUrl(curView, actUrl);
		}
	};

	/**
	 * Returns true only when the command was handled. Any other URL returns false and is left to
	 * the caller.
	 */
	public boolean handleExecUrl(View curView, String actUrl) {
		if (actUrl.contains("cmd://submit/")) {
			submitAppoint();
			return true;
		}
		return false;
	}
	
	/**
	 * Parses the text and divides the milliseconds by 1000, giving whole epoch seconds as a
	 * string. On a ParseException it returns null. submitAppoint only reaches this call after
	 * isWithinWorkHours has parsed the same text.
	 */
	public String toTimestamp(String t) {
		String real_time = null;
		try {
			real_time = String.valueOf(dateFormat.parse(t).getTime() / 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Log.i("real_time:" + real_time);
		return real_time;
	}
	
	/**
	 * True only for Monday to Friday at 08:30–12:00 or 14:30–17:30, both ends included. Text that
	 * cannot be parsed gives false.
	 */
	public boolean isWithinWorkHours(String t) {
		Date date;
		try {
			date = dateFormat.parse(t);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				return false;
			}
			
			// tt is the requested instant. The same Calendar is then moved to each boundary of
			// that day, and seconds and milliseconds stay 0 from the parse.
			long tt = cal.getTimeInMillis();
			
			cal.set(Calendar.HOUR_OF_DAY, 8);
			cal.set(Calendar.MINUTE, 30);
			long at = cal.getTimeInMillis();
			cal.set(Calendar.HOUR_OF_DAY, 12);
			cal.set(Calendar.MINUTE, 0);
			long bt = cal.getTimeInMillis();
			
			cal.set(Calendar.HOUR_OF_DAY, 14);
			cal.set(Calendar.MINUTE, 30);
			long ct = cal.getTimeInMillis();
			cal.set(Calendar.HOUR_OF_DAY, 17);
			cal.set(Calendar.MINUTE, 30);
			long dt = cal.getTimeInMillis();
			// For example, 12:00 equals bt and passes, 12:01 and 14:29 fail, and 17:30 equals dt
			// and passes.
			if((tt >= at && tt <= bt) || (tt >= ct && tt <= dt)) {
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return false;
			
	}

	private void submitAppoint() {
		String appointTime = appointTimeView.getText().toString();
		String appointUser = CtActEnvHelper.getCtViewValue(this, "appoint_user");
		String appointContact = CtActEnvHelper.getCtViewValue(this, "appoint_contact");
		String appointAddress = CtActEnvHelper.getCtViewValue(this, "appoint_address");
		String appointCardNo = CtActEnvHelper.getCtViewValue(this, "appoint_cardno");
		String market = CtActEnvHelper.getCtViewValue(this, "et_market");
		// The order of the checks decides which single message the user sees: time present,
		// working hours, applicant, contact, then the conditional fields.
		if (appointTime == null || "".equals(appointTime)) {
			UserApp.showMessage("办理时间不能为空");
			return;
		}
		if (!isWithinWorkHours(appointTime)) {
			UserApp.showAlert(this, "温馨提醒", "请在工作时间内预约办理。（周一至周五08:30-12:00，14:30-17:30）");
			return;
		}
		if (appointUser == null || "".equals(appointUser)) {
			UserApp.showMessage("办理人不能为空");
			return;
		}
		if (appointContact == null || "".equals(appointContact)) {
			UserApp.showMessage("联系方式不能为空");
			return;
		}
		
		// The default is 2. It becomes 1 only for the matching parent title with the service box
		// checked, and that path also requires a card number and an address.
		int post_visit = 2;
		if ("政务服务".equals(parentTitle) && serviceCheckBox.isChecked()) {
			if (TextUtils.isEmpty(appointCardNo)) {
				UserApp.showMessage("身份证号不能为空");
				return;
			}
			if (TextUtils.isEmpty(appointAddress)) {
				UserApp.showMessage("预约地址不能为空");
				return;
			}
			post_visit = 1;
		}

		// The result arrives through the callbacks below, not as a return value.
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				handleSubmitResult(dataLoader.dataMap);
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqApplyAppointActivity.this, "错误", errorMsg);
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
		// Free-text fields are URL-encoded, while numeric ids and the epoch-seconds time are
		// appended raw.
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=appoint/send&userId="
				+ UserApp.getInstance().getUserId() + "&appoint_typeid=" + appointTypeId + "&post_phone=" + NetUtil.urlEncode(appointContact)
				+ "&post_name=" + NetUtil.urlEncode(appointUser) + "&post_address=" + NetUtil.urlEncode(appointAddress)+ "&post_idcard=" + NetUtil.urlEncode(appointCardNo)
				+ "&post_visit=" + post_visit + "&msg=" + NetUtil.urlEncode(market) + "&appoint_time=" + toTimestamp(appointTime) 
				+ "&committeeid=" + committeeId + "&community_id=" + OrgPrefs.getCurXqId();
		dataLoader.cacheExpireTm = 0; // 数据不需要缓存
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	protected void handleSubmitResult(Map<String, Object> dataMap) {
		if (dataMap != null) {
			// Concatenating with "" turns a missing status into a String, so startsWith below
			// cannot throw.
			String status = dataMap.get("status") + "";
			if ("success".equals(status)) {
				UserApp.showMessage("预约成功");
				// The result is set before finish, so the caller's onActivityResult receives
				// RESULT_OK.
				setResult(RESULT_OK);
				finish();
			} else if (status.startsWith("请重新登录")) { // 登录失效， 重新登录
				UserApp.showDialog(UserApp.createAlertBuilder((Context) this).setTitle("错误").setMessage("登录信息已失效， 请重新登录")
						.setPositiveButton("登录", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								UserApp.gotoUrlNoView(SqApplyAppointActivity.this, "app://login/");
							}
						}).setNegativeButton("取消", null).create());
			} else {
				UserApp.showMessage("发送失败，请稍后重试");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// A result for request 101 writes the returned "address" extra into the
			// appoint_address view. It is ignored when data is null.
			case 101:
				if (data != null) {
					CtActEnvHelper.setViewValue(this, "appoint_address", data.getStringExtra("address"));
				}
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The title bar helper is paused and resumed together with the activity lifecycle.
		TitleBarHelper.pauseActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TitleBarHelper.resumeActivity(this);
	}

}
