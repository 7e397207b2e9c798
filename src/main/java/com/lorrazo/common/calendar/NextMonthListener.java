/*
 * Advances the calendar one month, wrapping from index 11 to 0 with a year increment, then
 * refreshes the view.
 */
package com.lorrazo.common.calendar;

import android.view.View;

class NextMonthListener implements View.OnClickListener
{
	public void onClick(View v) {
		activity.month++;
		if (activity.month == 12) {
			activity.month = 0;
			activity.year++;
		}
		activity.refreshView();
	}
	NextMonthListener(BaseCalendar a) {
		this.activity =a;
	}
	private BaseCalendar activity;
}
