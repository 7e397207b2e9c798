/*
 * Fills each appointment row from the base adapter's view: name, committee, time and state.
 * Tapping a row opens SqAppointDetailActivity with the row's appointid.
 */
package com.lorrazo.sq_life.committee;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.sq_common.util.DateFormatUtils;
import com.lorrazo.sq_life.R;

import java.util.Map;

/**
 * 待处理预约列表的适配器，点击进入预约详情（工作人员可回复）
 */
public class AppointListAdapter extends BaseItemAdapter {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		final Map<String, Object> item = getItemMap(position);
		((TextView) v.findViewById(R.id.title)).setText(DataUtil.toStr(item.get("appoint_name")));
		((TextView) v.findViewById(R.id.committeeName)).setText(DataUtil.toStr(item.get("committeename")));
		// appoint_time is in seconds
		((TextView) v.findViewById(R.id.time)).setText(DateFormatUtils.formatMillisToMinute(String.valueOf(DataUtil.toLong(item.get("appoint_time")) * 1000L)));
		TextView state = (TextView) v.findViewById(R.id.state);
		// State 0 shows 预约中, and any other value shows 已完结.
		state.setText(DataUtil.toInt(item.get("state")) == 0 ? "预约中" : "已完结");
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(theAct, SqAppointDetailActivity.class);
				// appointid is sent as an int extra.
				intent.putExtra("appointid", DataUtil.toInt(item.get("appointid")));
				theAct.startActivity(intent);
			}
		});
		return v;
	}
}
