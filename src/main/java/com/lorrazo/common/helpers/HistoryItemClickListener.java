/*
 * Forwards a tap on a history row to the helper's recall listener, passing the row position as the
 * index into the shown list.
 */
package com.lorrazo.common.helpers;

import android.view.View;
import android.widget.AdapterView;

class HistoryItemClickListener implements AdapterView.OnItemClickListener {
	private CustomHistoryHelper helper;
	HistoryItemClickListener(CustomHistoryHelper aTarget){
		helper=aTarget;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {		
		helper.recallListener.onRecallHistory(position);
	}

}
