/*
 * Confirms deleting all history: calls delete on each item in the list it was built with, then
 * refreshes the history and dismisses the dialog.
 */
package com.lorrazo.common.helpers;

import android.content.DialogInterface;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.helpers.QueryHistoryItem;

import java.util.List;

class ConfirmDeleteAllListener implements DialogInterface.OnClickListener{
	
	private DeleteOptionsClickListener optionsListener;
	private final List items;
	
	ConfirmDeleteAllListener(DeleteOptionsClickListener listener, List i){
		this.optionsListener = listener;
		items = i;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		for (int i=0; i<items.size(); i++){
			((QueryHistoryItem)items.get(i)).delete();
		}
		// The helper is reached through the options listener and its long-click listener, since no
		// direct reference is held.
		optionsListener.longClickListener.helper.refreshHistory();
		UserApp.dismissDialog(dialog);
	}
}
