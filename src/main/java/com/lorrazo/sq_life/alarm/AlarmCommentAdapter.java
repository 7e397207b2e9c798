/*
 * Adapter for a list of option rows, each a text view filled from the "CONTENT" value of one map,
 * with at most one row drawn as selected. Callers set the selected index with setSelectedPosition
 * and must refresh the list themselves, because the setter does not notify the adapter.
 */
package com.lorrazo.sq_life.alarm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

public class AlarmCommentAdapter extends BaseAdapter {
	
	private Context context;
	private List<Map<String,Object>> items;
	/**
	 * -1 matches no row, so nothing shows as selected until a position is set.
	 */
	private int selectedPosition = -1;
	
	public AlarmCommentAdapter(Context context, List<Map<String,Object>> items) {
		this.context = context;
		this.items = items;
	}
	
	public void setSelectedPosition(int selectItem) {
		selectedPosition = selectItem;
	}
	
	@Override
	public int getCount() {
		return items!=null?items.size():0;
	}

	@Override
	public Object getItem(int position) {
		return items!=null?items.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convView, ViewGroup parent) {
		if( items==null ) return null;
		ViewHolder holder;
		if( convView==null ) {
			holder = new ViewHolder(context, R.layout.act_sq_alarm_comment_item);
			convView = holder.getRootView();
		} else {
			holder = (ViewHolder)convView.getTag();
		}		
		TextView tv = (TextView)holder.findView(R.id.tv_option);
		// Appending "" turns any value into text, so a missing key shows as "null" rather than
		// throwing.
		tv.setText(items.get(position).get("CONTENT")+"");
		if (selectedPosition == position) {
			tv.setSelected(true);
		} else tv.setSelected(false);
		return convView;
	}

}
