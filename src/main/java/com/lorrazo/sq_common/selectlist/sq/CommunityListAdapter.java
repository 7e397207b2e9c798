/*
 * Adapts a list of community maps to a ListView, showing each entry's "名称" value in the textView
 * of an act_choose_community_item row. A null list gives a count of zero. Item IDs are the row
 * positions, which lets a click handler index straight back into the same list.
 */
package com.lorrazo.sq_common.selectlist.sq;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class CommunityListAdapter extends BaseAdapter{
	private Context context;
	private String keyword;
	public CommunityListAdapter(Context context, List<Map<String, Object>> items, String keyword) {
		super();
		this.context = context;
		this.items = items;
		this.keyword = keyword;
	}

	private List<Map<String, Object>> items = null;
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
		ViewHolder viewHolder;
		// New rows are built through ViewHolder; recycled rows take their holder back from the
		// view's tag.
		if (convertView == null) {
			viewHolder = new ViewHolder(context,R.layout.act_choose_community_item);
			convertView = viewHolder.getRootView();
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		TextView txt = (TextView) viewHolder.findView(R.id.textView);
		// Concatenating with "" turns any value type into text for the label.
		txt.setText(items.get(position).get("名称") + "");
		return convertView;
	}

}
