/*
 * Turns a tap on a calendar cell into a Calendar built from the cell's Date tag and passes it to
 * the BaseCalendar activity's selectDate.
 */
package com.lorrazo.common.calendar;

import android.view.View;

import java.util.Calendar;
import java.util.Date;

class DayClickListener implements View.OnClickListener{
	private CalendarAdapter adapter;

	DayClickListener(CalendarAdapter calendarAdapter) {
		this.adapter=calendarAdapter;

	}
	@Override
	public void onClick(View v) {
		Calendar selectedCal=Calendar.getInstance();
		selectedCal.setTime((Date)v.getTag());
		((BaseCalendar)adapter.activity).selectDate(selectedCal);
	}
}
