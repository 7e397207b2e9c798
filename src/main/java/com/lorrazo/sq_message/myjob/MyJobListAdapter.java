/*
 * Takes each row view built by the base adapter and adds a click handler. The handler opens the
 * mailbox detail URL with the row's ID and the current portraitType.
 */
package com.lorrazo.sq_message.myjob;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.BaseItemAdapter;

import java.util.Map;

/**
 * 信箱事务列表，点击打开信箱详情；portraitType为信箱类别（1-书记信箱，2-物业信箱）
 */
public class MyJobListAdapter extends BaseItemAdapter {
	/**
	 * The click handler reads this field at click time, so a later setPortraitType also changes
	 * the target of rows already shown.
	 */
	private String portraitType = "1";

	public void setPortraitType(String portraitType) {
		this.portraitType = portraitType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		final Map<String, Object> item = getItemMap(position);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserApp.gotoUrlCtx(theAct, "act://mailbox_info/?itemId=" + DataUtil.toStr(item.get("ID")) + "&mailboxType=" + portraitType);
			}
		});
		return v;
	}
}
