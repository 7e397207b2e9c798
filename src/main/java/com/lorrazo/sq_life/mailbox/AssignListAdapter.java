/*
 * Shows rows from a list of string-keyed maps, each row inflated from the assign-item layout.
 * CtActEnvHelper.createCtTagUIEx fills each row's fields from its map and sends actions to the
 * supplied exec-event callback. A recycled row view is reused through the ViewHolder stored in its
 * tag, and a new holder is built only when no view is passed in.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

public class AssignListAdapter extends BaseAdapter {
	private List<Map<String,Object>> items;
	private Context context;
	private CtActEnvHelper.OnCtViewUrlExecEvent execEvent;
	public AssignListAdapter(Context context, List<Map<String,Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent execEvent){
		this.context = context;
		this.items = items;
		this.execEvent = execEvent;
	}
	@Override
	public int getCount() {
		// A null list reports zero rows, so getView is never asked for a position in a missing
		// list.
		return items != null?items.size():0;
	}

	@Override
	public Object getItem(int position) {
		return items != null?items.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder(context, R.layout.act_sqgj_mailbox_assign_item);
			convertView = holder.getRootView();
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Map<String,Object> item = items.get(position);
		// The context is cast to Activity, so this adapter must be built with an Activity context
		// or binding throws ClassCastException.
		CtActEnvHelper.createCtTagUIEx((Activity)context, convertView, item,execEvent);
		return convertView;
	}

}
