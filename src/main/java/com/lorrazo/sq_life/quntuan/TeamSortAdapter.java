/*
 * Shows a list of maps as rows, each with the map's "NAME" value in a text view. The row whose
 * position was last passed to setSelectedPosition gets black text and every other row gets white
 * text. A new selection only appears once the list view asks for its rows again.
 */
package com.lorrazo.sq_life.quntuan;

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

public class TeamSortAdapter extends BaseAdapter{
	private Context context;
	private List<Map<String, Object>> items;
	/**
	 * -1 matches no row, because positions start at 0, so no row is highlighted until a position
	 * is set.
	 */
	private int selectedPosition = -1;

	public TeamSortAdapter(List<Map<String, Object>> items, Context context){
		this.items = items;
		this.context = context;
	}

	public int getCount() {
		// A null list counts as empty, so the list view shows no rows.
		return items != null ? items.size() : 0;
	}

	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever rows are added or removed.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when there is no recycled view to reuse; otherwise the holder
		// stored in the recycled view's tag is reused.
		if (convertView == null) {
			holder = new ViewHolder(context, R.layout.act_sq_groupteam_sort_item);
			convertView = holder.getRootView();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TextView name = (TextView)holder.findView(R.id.tv_name);
		// For example, with selectedPosition 2, row 2 is drawn black and rows 0, 1 and 3 are drawn
		// white. Both branches are needed because a recycled view keeps its old colour.
		if(selectedPosition==position){
			name.setTextColor(context.getResources().getColor(R.color.black));
		}else {
			name.setTextColor(context.getResources().getColor(R.color.white));
		}
		name.setText(DataUtil.getStringValue(items.get(position).get("NAME")));
		return convertView;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}


}
