/*
 * Moves the calendar back one month, wrapping from 0 to Calendar.DECEMBER (11) with a year
 * decrement, then refreshes the view.
 */
package com.lorrazo.common.calendar;

import android.view.View;

import java.util.Calendar;

class PrevMonthListener implements View.OnClickListener
{
	public void onClick(View v) {
		activity.month--;
		if (activity.month == -1) {
			activity.month = Calendar.DECEMBER;
			activity.year--;
		}
		activity.refreshView();
	}
	PrevMonthListener(BaseCalendar a) {
		this.activity =a;
	}

	private BaseCalendar activity;
}
