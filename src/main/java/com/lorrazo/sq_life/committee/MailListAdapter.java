/*
 * Binds mailbox post records into list rows showing the post title, the committee name, and a
 * status label chosen from the numeric "state" field. Rows are recycled through ViewHolder.
 */
package com.lorrazo.sq_life.committee;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

public class MailListAdapter extends BaseAdapter {
	private List< Map< String, Object >> items = null;
	private Context context;

	public MailListAdapter(Context context, List< Map< String, Object >> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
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
		// A fresh row inflates the mail item layout; a recycled row gets its holder back from the
		// view tag.
		if (convertView == null){
			holder = new ViewHolder(context, R.layout.act_sq_mymaillist_item);
			convertView = holder.getRootView();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TextView title = (TextView) holder.findView(R.id.title);
		TextView committeeName = (TextView) holder.findView(R.id.committeeName);
		TextView state = (TextView) holder.findView(R.id.state);

		Map< String, Object > item = items.get(position);
		title.setText(DataUtil.toStr(item.get("post_title")));
		committeeName.setText(DataUtil.toStr(item.get("committeename")));
		// State 0 and state 1 each have a label; any other value leaves the label text unchanged.
		int st = DataUtil.toInt(item.get("state"));
		switch (st) {
			case 0:
				state.setText("受理中");
				break;
			case 1:
				state.setText("已完结");
				break;

		}
		return convertView;
	}
}
