/*
 * Shows two fixed lists, one of cards and one of coupons, built in code when the screen is
 * created. onCreate sets up the tag UI and title, finds the two containers in initViews, then
 * fills them in fillCards. Every URL from the tag UI goes to urlExecEvent, which returns false.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.wisq_account.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的卡卷Activity
 */
public class MyCardsActivity extends Activity{
	

	private LinearLayout couponsLayout;
	private LinearLayout cardsLayout;
	/**
	 * Filled nowhere in this class; the rows below are built without it.
	 */
	private List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_cards);		
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(MyCardsActivity.this, "middle_title", "我的卡卷");
		initViews();
		fillCards();
		
	}
	

	private void initViews() {
		couponsLayout = (LinearLayout)findViewById(R.id.ll_coupons);	
		cardsLayout = (LinearLayout)findViewById(R.id.ll_cards);
	}


	/**
	 * Must run after initViews, because it adds rows to the two containers found there. Each loop
	 * adds three rows; the loops differ only in background and target container. Each row's count
	 * is its loop index, giving "0张", "1张", "2张".
	 */
	private void fillCards() {
		// 卡片列表
		for(int i=0;i<3;i++){
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			// Rows are 150 pixels tall with a 5 pixel margin on each side.
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 150);
			lp.setMargins(5, 5, 5, 5);
			row.setLayoutParams(lp);
			row.setBackgroundResource(R.drawable.bg_opening);
			row.setGravity(Gravity.CENTER_VERTICAL);

			TextView t_title = new TextView(this);
			// Weight 1 lets the title take the width left over after the count text.
			t_title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1));
			t_title.setText("骑车VIP");
			t_title.setTextColor(getResources().getColor(R.color.white));
			t_title.setTextSize(16);
			t_title.setPadding(10, 10, 10, 10);

			TextView t_count = new TextView(this);
			t_count.setText(i+"张");
			t_count.setTextColor(getResources().getColor(R.color.white));
			t_count.setTextSize(12);
			t_count.setPadding(10, 10, 10, 10);

			row.addView(t_title);
			row.addView(t_count);
			cardsLayout.addView(row);
		}
		// 第二次循环优惠券
		for(int i=0;i<3;i++){
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 150);
			lp.setMargins(5, 5, 5, 5);
			row.setLayoutParams(lp);
			row.setBackgroundResource(R.drawable.bg_parking);
			row.setGravity(Gravity.CENTER_VERTICAL);

			TextView t_title = new TextView(this);
			t_title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1));
			t_title.setText("骑车VIP");
			t_title.setTextColor(getResources().getColor(R.color.white));
			t_title.setTextSize(16);
			t_title.setPadding(10, 10, 10, 10);

			TextView t_count = new TextView(this);
			t_count.setText(i+"张");
			t_count.setTextColor(getResources().getColor(R.color.white));
			t_count.setTextSize(12);
			t_count.setPadding(10, 10, 10, 10);

			row.addView(t_title);
			row.addView(t_count);
			couponsLayout.addView(row);
		}

	}	
	
	/**
	 * The field is set when the object is built, so it is non-null when onCreate passes it.
	 * Returning false leaves every URL to the caller's default handling.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View iv, String url) {
				return false;
		}
	};
}
