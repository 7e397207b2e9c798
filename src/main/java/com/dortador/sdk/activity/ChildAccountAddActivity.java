/*
 * Shows the shared child-account layout with its list hidden, prefilled from the intent's house
 * id, number and nickname extras. The top-right "保存" control checks the number, appends a "number
 * nickname" line to the house's stored list, saves the list back as newline-joined text, and
 * finishes with RESULT_OK and isFresh=true. The top-left control just finishes.
 */
package com.dortador.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortador.sdk.utils.SharedPreferencesUtil;
import com.dortador.sdk.utils.ToolsUtil;

import java.util.List;

/**
 * 为房产添加成员（子账号）：号码与称呼，保存后返回RESULT_OK
 */
public class ChildAccountAddActivity extends BaseActivity {
	private String house_id;
	private EditText et_number, et_nick_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ToolsUtil.getIdByName(getApplication(), "layout", "dortador_activity_child_account"));
		et_number = (EditText) findViewById(ToolsUtil.getIdByName(getApplication(), "id", "et_number"));
		et_nick_name = (EditText) findViewById(ToolsUtil.getIdByName(getApplication(), "id", "et_nick_name"));
		// The manage screen uses the same layout, so its list is hidden here.
		findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ls_accounts")).setVisibility(View.GONE);
		((TextView) findViewById(ToolsUtil.getIdByName(getApplication(), "id", "tv_top_right"))).setText("保存");
		house_id = getIntent().getStringExtra("dortador_house_id");
		et_number.setText(getIntent().getStringExtra("dortador_number_key"));
		et_nick_name.setText(getIntent().getStringExtra("dortador_nick_name_key"));
		findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ll_top_left")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ll_top_right")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addAccount();
			}
		});
	}

	private void addAccount() {
		String number = et_number.getText().toString().trim();
		// Only 11 digits starting with 1 pass; a bad number leaves the stored list untouched and
		// the screen open.
		if (!ToolsUtil.checkPhone(number)) {
			ToolsUtil.toast(this, "请输入正确的手机号码");
			return;
		}
		List<String> accounts = ChildAccountManageActivity.getAccounts(this, house_id);
		// An empty nickname still gives the number plus a trailing space, so a line with only the
		// number and one with the number and a nickname are different entries; only an exact
		// duplicate is skipped.
		String line = number + " " + et_nick_name.getText().toString().trim();
		if (!accounts.contains(line))
			accounts.add(line);
		// The key must match the one getAccounts reads, or the manage screen will not see the new
		// line.
		SharedPreferencesUtil.saveData(this, "dortador_child_accounts_" + house_id, android.text.TextUtils.join("\n", accounts));
		setResult(RESULT_OK, new Intent().putExtra("isFresh", true));
		finish();
	}
}
