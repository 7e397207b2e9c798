/*
 * Dismisses the dialog through UserApp when clicked; the options listener passed in is not kept.
 */
package com.lorrazo.common.helpers;

import android.content.DialogInterface;

import com.lorrazo.ba.app.UserApp;

class CancelDialogListener implements DialogInterface.OnClickListener{
	CancelDialogListener(DeleteOptionsClickListener options){
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		UserApp.dismissDialog(dialog);		
	}
}
