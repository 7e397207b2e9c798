/*
 * Adapter for a horizontal strip of category tabs, each a map whose "NAME" entry is the label. The
 * tab at selectedIndex is drawn in red with its underline shown, and the rest are drawn in black
 * with no underline. Callers change the selection with setSelectedIndex and must call
 * notifyDataSetChanged so that visible tabs are redrawn.
 */
package com.lorrazo.sq_life.convenience;

import android.annotation.SuppressLint;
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

public class ConvenienceTabAdapter extends BaseAdapter {
	private List< Map< String, Object > > items = null;
	/**
	 * -1 matches no position, so no tab is highlighted until a selection is set.
	 */
	private int selectedIndex = -1;
	private Context context;
	
	public ConvenienceTabAdapter(Context context, List<Map<String, Object>> items) {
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
	
	public String getNameAt(int position) {
		// String concatenation turns a missing "NAME" into the text "null"; the label is returned
		// untrimmed, spaces included.
		return items != null ? (""+ items.get(position).get("NAME")) : null;
	}
	
	public void setSelectedIndex(int pos) {
		selectedIndex = pos;
	}

	@SuppressLint({ "ViewHolder", "InflateParams", "NewApi" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null){
			holder = new ViewHolder(context, R.layout.hlist_item);
			convertView = holder.getRootView();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TextView text = (TextView) holder.findView(R.id.text);
		View line = holder.findView(R.id.line);
		// Both branches set the colour and the underline, so a recycled tab never keeps the
		// previous tab's highlight.
		if (selectedIndex == position) {
			text.setTextColor(context.getResources().getColor(R.color.lr_red));
			line.setVisibility(View.VISIBLE);
		} else {
			text.setTextColor(context.getResources().getColor(R.color.black));
			line.setVisibility(View.GONE);
		}
		
		text.setText(DataUtil.toStr(items.get(position).get("NAME")));
		
		return convertView;
	}
}
