/*
 * Binds committee service categories into rows that each hold an icon, a description and a nested
 * non-scrolling list of sub-items. Tapping a sub-item that has a non-blank "subid" opens
 * SqCommitteeDetailActivity with that sub-item, the committee id given at construction, and the
 * parent title set through setParentTitle.
 */
package com.lorrazo.sq_life.committee;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

public class CommitteeInfoAdapter extends BaseAdapter {
	private List< Map< String, Object >> items = null;
	private Context context;
    /**
     * Passed unchanged to every detail screen opened from this adapter.
     */
    private int committeeId;
	/**
	 * Null until setParentTitle is called; the value is read at tap time, so setting it later
	 * still reaches rows that are already bound.
	 */
	private String parentTitle;

	public CommitteeInfoAdapter(Context context, List< Map< String, Object >> items, int committeeId) {
		this.context = context;
		this.items = items;
        this.committeeId = committeeId;
	}

    public void setParentTitle(String parentTitle) {
        this.parentTitle = parentTitle;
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
		if (convertView == null){
			holder = new ViewHolder(context, R.layout.act_sq_committee_info_item);
			convertView = holder.getRootView();
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		ImageView logo = (ImageView) holder.findView(R.id.logo);
		TextView title = (TextView) holder.findView(R.id.title);
		NoScrollListView listView = (NoScrollListView) holder.findView(R.id.listview);

		final Map< String, Object > item = items.get(position);
		title.setText(DataUtil.toStr(item.get("appoint_description")));
		String logoUrl = DataUtil.toStr(item.get("appoint_icon"));
		// An empty icon URL sets resource 0, which clears any image a recycled row still shows.
		if (logoUrl == null || logoUrl.equals("")) {
			logo.setImageResource(0);
		} else {
			CtWebImageLoader.loadImageUrlToView(context, logo, logoUrl);
		}

		// Rows without a "sub" list show an empty nested list with no click listener.
		final List< Map< String, Object > > subs = DataUtil.toMapList(item.get("sub"));
		// Each bind creates a new adapter and listener, so a recycled row never keeps the previous
		// row's sub-items.
		if (subs != null) {
			listView.setAdapter(new SimpleAdapter(context, subs, R.layout.act_sq_committee_info_list_item,
					new String[] {"subname"}, new int[]{R.id.tv_name}));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int subPosition, long id) {
					// Sub-items with an empty or missing "subid" ignore the tap.
					if (!DataUtil.toSafeStr(subs.get(subPosition).get("subid")).equals("")) {
						Intent i = new Intent(context, SqCommitteeDetailActivity.class);
						i.putExtra("subid", DataUtil.toInt(subs.get(subPosition).get("subid")));
						// Concatenating with "" turns a missing name into the text "null" rather
						// than a null extra.
						i.putExtra("subname", "" + subs.get(subPosition).get("subname"));
                        i.putExtra("committeeid", committeeId);
						i.putExtra("parentTitle", parentTitle);
						context.startActivity(i);
					}
				}
			});
		} else {
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
		}
		return convertView;
	}
}
