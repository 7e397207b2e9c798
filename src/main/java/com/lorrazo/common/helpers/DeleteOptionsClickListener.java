/*
 * Handles a choice in the history delete dialog for the list of items it was built with.
 */
package com.lorrazo.common.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.helpers.QueryHistoryHelper;
import com.lorrazo.ba.util.helpers.QueryHistoryItem;

import java.util.List;

class DeleteOptionsClickListener implements DialogInterface.OnClickListener{
	
	HistoryItemLongClickListener longClickListener;
	private final List items;
	 
	DeleteOptionsClickListener(HistoryItemLongClickListener listener, List i){
		longClickListener = listener;
		items = i;
	}
		
	// Option 0 deletes all records, any other option deletes the record at index which-1
	@Override
	public void onClick(DialogInterface dialog, int which) {
		UserApp.dismissDialog(dialog);
		// Cleared as the dialog closes, matching where the long-click listener set it.
		QueryHistoryHelper.deleteDialogShown=false;
		if(which==0){
			// Deleting everything needs a second confirmation; the items are deleted only in
			// ConfirmDeleteAllListener.
			AlertDialog.Builder builder=UserApp.createAlertBuilder((Context) longClickListener.helper.activity);
			builder.setTitle("提示");
			builder.setMessage("您确定要删除所有历史记录吗？");
			builder.setPositiveButton("确定", new ConfirmDeleteAllListener(this, items));
			builder.setNegativeButton("取消", new CancelDialogListener(this));
			UserApp.showDialog(builder.create());
		}else{
			((QueryHistoryItem)items.get(which-1)).delete();
			longClickListener.helper.refreshHistory();
		}
	}
}
