/*
 * Reuses the SqSendQuestionActivity screen and submit flow with its own layout, checks, parameters
 * and address, so a staff member can send a reply to an appointment.
 */
package com.lorrazo.sq_life.committee;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 工作人员回复并办结预约（extra: appointid）
 */
public class SqGjAdminReplyAppointActivity extends SqSendQuestionActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.act_sq_reply_appoint;
	}

	@Override
	protected Map<String, Object> buildParams() {
		String reply = CtActEnvHelper.getCtViewValue(this, "et_content").trim();
		// An empty reply after trimming shows a message and returns null, and the base submit then
		// stops before any request.
		if (reply.length() == 0) {
			UserApp.showMessage("回复内容不能为空");
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// appointid is read as a String extra.
		params.put("appointid", getIntent().getStringExtra("appointid"));
		params.put("reply_msg", reply);
		return params;
	}

	@Override
	protected String getSubmitUrl() {
		return UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=appoint/reply&userId=" + UserApp.getInstance().getUserId();
	}
}
