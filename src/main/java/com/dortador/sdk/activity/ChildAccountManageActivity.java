/*
 * Lists the members stored for one house in shared preferences, one line per row. The top-right
 * "添加" control starts ContactsActivity for a result, passing the house id. When that screen
 * returns RESULT_OK under ContactsActivity.REQUEST_CODE, the list is read again from storage, so
 * it shows whatever was saved under the house's key.
 */
package com.dortador.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortador.sdk.utils.SharedPreferencesUtil;
import com.dortador.sdk.utils.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 一套房产的成员（子账号）列表，右上角添加成员
 */
public class ChildAccountManageActivity extends BaseActivity {
	private String house_id;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ToolsUtil.getIdByName(getApplication(), "layout", "dortador_activity_child_account"));
		house_id = getIntent().getStringExtra("dortador_house_id");
		// The number and nickname inputs of the shared layout are hidden, so this screen only
		// lists.
		findViewById(ToolsUtil.getIdByName(getApplication(), "id", "et_number")).setVisibility(View.GONE);
		findViewById(ToolsUtil.getIdByName(getApplication(), "id", "et_nick_name")).setVisibility(View.GONE);
		((TextView) findViewById(ToolsUtil.getIdByName(getApplication(), "id", "tv_top_right"))).setText("添加");
		// The adapter starts empty; loadAccounts fills it at the end of onCreate and after each
		// successful return.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ls_accounts"))).setAdapter(adapter);
		findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ll_top_left")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ll_top_right")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChildAccountManageActivity.this, ContactsActivity.class);
				intent.putExtra("dortador_house_id", house_id);
				startActivityForResult(intent, ContactsActivity.REQUEST_CODE);
			}
		});
		loadAccounts();
	}

	private void loadAccounts() {
		// Clearing first keeps a reload from duplicating rows.
		adapter.clear();
		adapter.addAll(getAccounts(this, house_id));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ContactsActivity.REQUEST_CODE && resultCode == RESULT_OK)
			loadAccounts();
	}

	/**
	 * 成员以"号码 称呼"逐行保存在该房产名下
	 */
	static List<String> getAccounts(BaseActivity context, String houseId) {
		List<String> list = new ArrayList<String>();
		// The stored text is split on '\n' and empty pieces are dropped. An unset key reads as "",
		// which splits into one empty piece, so the result is an empty list; "x\n\ny" gives two
		// entries. The list returned is new, so callers may add to it.
		for (String line : SharedPreferencesUtil.getDataString(context, "dortador_child_accounts_" + houseId).split("\n"))
			if (line.length() > 0)
				list.add(line);
		return list;
	}
}
