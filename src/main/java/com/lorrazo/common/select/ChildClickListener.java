/*
 * Handles a tap on a row of CtListViewActivity's list. The row's map supplies the value and text
 * fields, which are stored through UserApp under the activity's result name and under that name
 * plus "_TEXT" when the name is non-empty. The activity then closes.
 */
package com.lorrazo.common.select;

import android.view.View;
import android.widget.ExpandableListView;

import com.lorrazo.ba.app.UserApp;

import java.util.Map;

class ChildClickListener implements ExpandableListView.OnChildClickListener {
	private CtListViewActivity activity;
	ChildClickListener(CtListViewActivity activity){
		this.activity = activity;
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View view,
			int groupPosition, int childPosition, long id) {
        Map<String, Object> map = (Map<String, Object>) activity.adapter.getChild(groupPosition, childPosition);
        if(activity.resultName != null && !activity.resultName.equals("")){
        	UserApp.getInstance().putCityObject( activity.resultName,map.get(CtListViewActivity.valueField));
        	UserApp.getInstance().putCityObject( activity.resultName + "_TEXT",map.get(CtListViewActivity.textField));
        }
        activity.finish();
		return false;
	}

}
