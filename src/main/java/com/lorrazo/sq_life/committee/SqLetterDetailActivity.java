/*
 * Reuses the question detail loading and display with the letter layout and the mail detail
 * address; a missing mailid extra is sent as 0.
 */
package com.lorrazo.sq_life.committee;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_life.R;

/**
 * 查看写给书记信箱的信件及回复（int extra: mailid）
 */
public class SqLetterDetailActivity extends SqQuestionDetailActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.act_sq_letter_detail;
	}

	@Override
	protected String getDetailUrl() {
		return UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=mail/userdetail&userId="
				+ UserApp.getInstance().getUserId() + "&mailid=" + getIntent().getIntExtra("mailid", 0);
	}
}
