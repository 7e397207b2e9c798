/*
 * Dials the number picked in a choice dialog straight away with the CALL action, showing any
 * launch failure as a message.
 */
package com.lorrazo.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorrazo.ba.app.UserApp;

class DialChoiceListener implements DialogInterface.OnClickListener
{
	private final Context context;
	private final String[] phoneNumbers;

	DialChoiceListener(String[] numbers, Context ctx)
	{
		phoneNumbers = numbers;
		context = ctx;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int index)
	{

		// index is the tapped row of a dialog built from this same array, so it selects the number
		// that was shown.
		Intent phoneIntent = new Intent( "android.intent.action.CALL" , Uri.parse( "tel:" + phoneNumbers[index]));
		try
		{
			context.startActivity(phoneIntent);
		}catch(Throwable e){
			UserApp.showMessage("拨打电话出错：" + e.getMessage());
		}
	}
}
