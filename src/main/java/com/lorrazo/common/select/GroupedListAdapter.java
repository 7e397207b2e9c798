/*
 * Supplies an ExpandableListView with groups, each made of a key plus a list of child items. The
 * groups are held in one list that callers fill through getGroups or replace with setGroups. Child
 * rows inflate the item layout and show the child map's entry under CtListViewActivity.textField.
 * Group rows are gray TextViews built in code, showing the key with an open or closed drawable
 * chosen from CtListViewActivity.groupExpanded. Ids are the positions themselves.
 */
package com.lorrazo.common.select;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lorrazo.common.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分组显示的adapter
 */
public class GroupedListAdapter extends BaseExpandableListAdapter {
	private List<GroupItem> groups = new ArrayList<GroupItem>();
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * One group: the key shown as its header and its child items, which getChildView casts to
	 * maps.
	 */
	public static class GroupItem {
        public Object groupKey;
		public List<Object> children = new ArrayList<Object>();
	}
	public GroupedListAdapter(Context ctx){
		this.context = ctx;
		inflater = LayoutInflater.from(context);
	}
	/**
	 * Returns the live list rather than a copy, so changes to it show after notifyDataSetChanged.
	 */
	public List<GroupItem> getGroups(){
		return groups;
	}
	public void setGroups(List<GroupItem> g){
		groups = g;
	}
	public void clearGroups(){
		groups.clear();
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).children.size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// A recycled view is reused as is, and only its text is replaced.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.act_comm_ct_treeview_item, null);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.item_title);
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) getChild(groupPosition, childPosition);
		tv.setText(map.get(CtListViewActivity.textField).toString());
		
		return convertView;
	}

    @Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition).groupKey;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView tv;
		// A new header view is built only when none is recycled; recycled ones are cast back to
		// TextView.
		if(convertView == null){
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, CtListViewActivity.groupHeight);
			tv = new TextView(context);
			tv.setTextColor(Color.WHITE);
			tv.setLayoutParams(layoutParams);
			// Center the text vertically
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
			tv.setPadding(10, 0, 0, 0);
			// set font size
			tv.setTextSize(20);
			
			tv.setBackgroundColor(Color.GRAY);
		}else{
			tv = (TextView)convertView;
		}
		// Adding the char to the string concatenates them, so the key gets one leading space.
		tv.setText('\u0020'+ getGroup(groupPosition).toString());
		// setCompoundDrawables uses the drawable's own bounds, so setBounds sizes the indicator to
		// indicatorWidth by indicatorHeight before it is placed left of the text.
		if(CtListViewActivity.groupExpanded[groupPosition]){
			Drawable img = context.getResources().getDrawable(R.drawable.comm_group_on);
			img.setBounds(0, 0, CtListViewActivity.indicatorWidth, CtListViewActivity.indicatorHeight); 
			tv.setCompoundDrawables(img, null, null, null); 
		}else{
			Drawable img = context.getResources().getDrawable(R.drawable.comm_group_off);
			img.setBounds(0, 0, CtListViewActivity.indicatorWidth, CtListViewActivity.indicatorHeight); 
			tv.setCompoundDrawables(img, null, null, null); 
		}

		return tv;

	}

	@Override
	public boolean hasStableIds() {
		// Ids equal positions, so they match the same items only while the group list keeps its
		// order.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
