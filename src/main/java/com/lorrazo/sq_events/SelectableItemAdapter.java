/*
 * Lists maps as rows that show each map's "NAME" value. One row at a time is highlighted with red
 * text and a visible indicator line, and every other row gets gray text with the line hidden. The
 * highlighted row is an index stored by setSelectedPosition. That setter does not notify the list,
 * so rows repaint only when the list view next asks for their views.
 */
package com.lorrazo.sq_events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class SelectableItemAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> data = null;
	/**
	 * -1 never equals a row position, so no row is highlighted until a position is set.
	 */
	private int selectedPosition = -1;

	public SelectableItemAdapter(Context paramContext,
			List<Map<String, Object>> paramList) {
		context = paramContext;
		data = paramList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list never asks this adapter for any row.
		return data != null ? this.data.size() : 0;
	}

	@Override
	public Object getItem(int paramInt) {
		return data != null ? data.get(paramInt) : null;
	}

	@Override
	public long getItemId(int paramInt) {
		return paramInt;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint({ "ViewHolder", "InflateParams", "NewApi" })
	public View getView(int position, View convertView, ViewGroup paramViewGroup) {
		ViewHolder holder;
		// A new row is built from the hlist_item layout, and a recycled row's holder is read back
		// from its tag so both views are found without a new inflate.
		if (convertView == null) {
			holder = new ViewHolder(context, R.layout.hlist_item);
			convertView = holder.getRootView();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TextView text = (TextView) holder.findView(R.id.text);
		/* Show the indicator line only for the selected item */
		final View line = holder.findView(R.id.line);
		// Each branch sets both the color and the visibility, because a recycled row may still
		// show the other state.
		if (selectedPosition == position) {
			text.setTextColor(context.getResources().getColor(R.color.lr_red));
			line.setVisibility(View.VISIBLE);
		} else{
			text.setTextColor(context.getResources().getColor(R.color.lr_grayD3));
			line.setVisibility(View.GONE);
		}
		// This reads data without a null check, which holds only because a null list makes
		// getCount zero.
		text.setText(DataUtil.asString(data.get(position).get("NAME")));
		return convertView;
	}
}
