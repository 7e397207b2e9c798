/*
 * Cancel button of the delete-options dialog: dismisses it and clears deleteDialogShown; the
 * listener passed in is not kept.
 */
package com.lorrazo.common.helpers;

import android.content.DialogInterface;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.helpers.QueryHistoryHelper;

class DismissDialogListener implements DialogInterface.OnClickListener{
	
	DismissDialogListener(HistoryItemLongClickListener listener){
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		UserApp.dismissDialog(dialog);
		QueryHistoryHelper.deleteDialogShown=false;
	}
}
