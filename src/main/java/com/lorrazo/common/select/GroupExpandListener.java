/*
 * Marks the expanded group as expanded in CtListViewActivity.groupExpanded, so its header shows
 * the open indicator.
 */
package com.lorrazo.common.select;

import android.widget.ExpandableListView;

class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {

	GroupExpandListener(CtListViewActivity activity){
		
	}
	@Override
	public void onGroupExpand(int groupPosition) {
		CtListViewActivity.groupExpanded[groupPosition] = true;
	}

}
