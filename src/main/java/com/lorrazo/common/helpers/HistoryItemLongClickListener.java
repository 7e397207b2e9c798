/*
 * On a long press of a history row, opens a delete dialog listing the helper's delete options for
 * the shown items, plus a cancel button; choices go to DeleteOptionsClickListener and cancel to
 * DismissDialogListener.
 */
package com.lorrazo.common.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.helpers.QueryHistoryHelper;

import java.util.List;

class HistoryItemLongClickListener implements AdapterView.OnItemLongClickListener {
	
	CustomHistoryHelper helper;
	private final List items;
	
	HistoryItemLongClickListener(CustomHistoryHelper aTarget, List i){
		helper = aTarget;
		items = i;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		 // Set before the dialog shows; both the options and the cancel listener clear it again.
		 QueryHistoryHelper.deleteDialogShown = true;
		 AlertDialog.Builder builder=UserApp.createAlertBuilder((Context) helper.activity);
		 builder.setTitle("历史记录删除");		 
		 builder.setItems(helper.getDeleteOptions(items),  new DeleteOptionsClickListener(this, items));	
		 builder.setPositiveButton("取消", new DismissDialogListener(this));

		 UserApp.showDialog(builder.create());
		 // Returning true consumes the long press so the click does not fire.
		 return true;
	}

}
