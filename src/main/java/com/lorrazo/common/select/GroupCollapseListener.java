/*
 * Marks the collapsed group as not expanded in CtListViewActivity.groupExpanded, so its header
 * shows the closed indicator.
 */
package com.lorrazo.common.select;

import android.widget.ExpandableListView;

 class GroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {

	GroupCollapseListener(CtListViewActivity activity){
		
	}
	@Override
	public void onGroupCollapse(int groupPosition) {
		CtListViewActivity.groupExpanded[groupPosition] = false;
	}

}
