/*
 * Back button listener that closes the calendar activity it was created for.
 */
package com.lorrazo.common.calendar;

import android.view.View;

class BackClickListener implements View.OnClickListener
{
	BackClickListener(BaseCalendar a) 
	{
		this.activity = a;
	}

	public void onClick(View v) {
		activity.finish();
	}
	private BaseCalendar activity;
}
