/*
 * Binds appointment records, each a map of field names to values, into list rows built from the
 * appointment item layout. Each row shows the appointment name, the committee name, the
 * appointment time, and a status label chosen from the numeric "state" field. Rows are recycled
 * through ViewHolder, so every visible field is set again on each bind.
 */
package com.lorrazo.sq_life.committee;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_common.util.DateFormatUtils;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

public class AppointListAdapter2 extends BaseAdapter {
	private List< Map< String, Object >> items = null;
	private Context context;

	public AppointListAdapter2(Context context, List< Map< String, Object >> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the view asks for no rows.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A fresh row inflates the layout through ViewHolder; a recycled row gets its holder back
		// from the view tag.
		if (convertView == null){
			holder = new ViewHolder(context, R.layout.act_sq_myappointlist_item);
			convertView = holder.getRootView();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TextView title = (TextView) holder.findView(R.id.title);
		TextView committeeName = (TextView) holder.findView(R.id.committeeName);
		TextView time = (TextView) holder.findView(R.id.time);
		TextView state = (TextView) holder.findView(R.id.state);

		Map< String, Object > item = items.get(position);
		title.setText(DataUtil.toStr(item.get("appoint_name")));
		committeeName.setText(DataUtil.toStr(item.get("committeename")));
		// "appoint_time" holds seconds, so it is multiplied by 1000 before formatting as
		// milliseconds; for example, 1,500 seconds becomes "1500000".
		time.setText(DateFormatUtils.formatMillisToMinute(String.valueOf(DataUtil.toLong(item.get("appoint_time")) * 1000L)));
		int st = DataUtil.toInt(item.get("state"));
		// Visibility is restored first because a recycled row may have been hidden by the default
		// branch below.
		state.setVisibility(View.VISIBLE);
		// State 0 and state 1 get labels, and any other value hides the label.
		switch (st) {
			case 0:
				state.setText("预约中");
				break;
			case 1:
				state.setText("已完结");
				break;
			default:
				state.setVisibility(View.GONE);
				break;
		}
		return convertView;
	}
}
