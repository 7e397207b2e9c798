/*
 * Supplies a six-week month grid to an Android adapter view. The constructor moves the given
 * Calendar back to the Sunday on or before the 1st and records 42 consecutive dates. getView turns
 * each date into a cell showing the day number and a lunar or festival label. Days of the month
 * are clickable through DayClickListener, which reads the Date stored as the cell's tag, and the
 * other days are blanked. The hosting Activity must be a BaseCalendar, since getView reads its
 * selectedDate and the click listener calls its selectDate.
 */
package com.lorrazo.common.calendar;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.common.CalendarDay;
import com.lorrazo.common.HolidayHelper;
import com.lorrazo.common.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends BaseAdapter {
	/**
	 * Replaced by the Calendar passed to the constructor, which buildMonthDates then moves to 42
	 * days after the grid's first Sunday.
	 */
	private Calendar calendar=Calendar.getInstance();
	private ArrayList<Date> dates;
	/**
	 * Captured once at construction, so the highlighted today stays fixed while this adapter
	 * lives.
	 */
	private Calendar today=Calendar.getInstance();
	/**
	 * Zero-based month being displayed, compared in getView to tell its days from the spill-over
	 * days.
	 */
	private int currentMonth=0;
	Activity activity;
	private Resources resources;

	public CalendarAdapter(Activity activity,Calendar calendar){
		this.calendar = calendar;
		this.activity=activity;
		resources=this.activity.getResources();
		dates=buildMonthDates();
	}

	// 42 days (6 weeks) starting from the Sunday on or before the 1st of the month
	private ArrayList<Date> buildMonthDates(){
		calendar.set(Calendar.DAY_OF_MONTH, 1);//当月的1号
		// Read before stepping back to Sunday, so it keeps the displayed month rather than the
		// previous one.
		currentMonth=calendar.get(Calendar.MONTH);

		final int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		if(currentDayOfWeek!=Calendar.SUNDAY){

			// SUNDAY is 1, so subtracting DAY_OF_WEEK minus 1 lands on Sunday; e.g. a Wednesday
			// 1st (4) steps back 3 days.
			calendar.add(Calendar.DAY_OF_WEEK, -(currentDayOfWeek-1));
		}
		ArrayList<Date> currentDates=new ArrayList<Date>();
		for (int i=1; i<=42; i++) {
			currentDates.add(calendar.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return currentDates;
	}
	public int getCount() {
		return this.dates.size();
	}
	public Object getItem(int position) {
		return dates.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout=new LinearLayout(this.activity);
		layout.setId(5000+position);
		new LinearLayout(this.activity).setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(this.resources.getColor(R.color.white_cg));
		Date currentDay=(Date)this.getItem(position);
		Calendar dayCalendar=Calendar.getInstance();
		dayCalendar.setTime(currentDay);
		int currentDayOfMonth=dayCalendar.get(Calendar.MONTH);
		layout.setBackgroundResource(R.drawable.comm_btn_bg_calendar);
		TextView label_=new TextView(activity);
		label_.setGravity(Gravity.CENTER_HORIZONTAL);
		label_.setTextSize(12);
		CalendarDay calendarDay = new CalendarDay(dayCalendar);
		// The label is set in this order: lunar day name, the lunar month name on lunar day 1, a
		// solar festival, then a lunar festival, and the last non-empty one wins.
		label_.setText(CalendarDay.getLunarDayName(calendarDay.getLunarDay()));
		if(calendarDay.getLunarDay()==1){
			label_.setText(calendarDay.getLunarMonthName());
		}
		// Calendar.MONTH is zero-based, hence the +1.
		String solarHoliday = HolidayHelper.getSolarFestival(dayCalendar.get(Calendar.MONTH) + 1, dayCalendar.get(Calendar.DAY_OF_MONTH));
		if (!"".equals(solarHoliday)) {
			label_.setText(solarHoliday);
		}
		String lunarHoliday = HolidayHelper.getLunarFestival(calendarDay.getLunarMonth(), calendarDay.getLunarDay(), CalendarDay.getLunarMonthDays(calendarDay.getLunarYear(), calendarDay.getLunarMonth()));
		if (!"".equals(lunarHoliday)) {
			label_.setText(lunarHoliday);
		}
		// Selection takes priority over today when both fall on this cell.
		if(isSameDay(((BaseCalendar)activity).selectedDate.getTime(), currentDay)){
			layout.setBackgroundColor(resources.getColor(R.color.selection));
		}else if(isSameDay(this.today.getTime(), currentDay)){
			layout.setBackgroundColor(resources.getColor(R.color.calendar_zhe_day));
		}

		TextView title=new TextView(this.activity);
		title.getPaint().setFakeBoldText(true);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setText(String.valueOf(currentDay.getDate()));
		title.setTextSize(18);
		title.setId(500+position);
		int dayColor=this.resources.getColor(R.color.cal_text);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		layout.addView(title,lp);
		layout.addView(label_,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Only days of the displayed month get a click listener; the others lose their text and
		// background.
		if(currentDayOfMonth==this.currentMonth){
			label_.setTextColor(Color.GRAY);
			title.setTextColor(dayColor);

			layout.setOnClickListener(new DayClickListener(this));
		}else{
			title.setTextColor(resources.getColor(R.color.noMonth));
			label_.setTextColor(resources.getColor(R.color.noMonth));
			title.setText("");
			label_.setText("");
			layout.setBackgroundResource(R.color.calendar_title);


		}
		// DayClickListener reads this Date back to learn which day was tapped.
		layout.setTag(currentDay);

		return layout;
	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Compares year, month and day of month in the default time zone, ignoring time of day.
	 */
	private static Boolean isSameDay(Date day1,Date day2){

		if(day1.getYear()==day2.getYear()
				&&day1.getMonth()==day2.getMonth()
				&&day1.getDate()==day2.getDate()){
			return true;
		}
		return false;
	}
}
