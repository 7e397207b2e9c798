package com.lorrazo.common;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;

/**
 * The lunar (Chinese calendar) date of a solar day. Lunar years are numbered by the solar year in
 * which they begin, months 1-12 and days 1-30.
 */
public class CalendarDay {
	// ChineseCalendar counts extended years from 2637 BC.
	private static final int EPOCH_OFFSET = 2637;
	private static final String[] MONTH_NAMES = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	private static final String[] DAY_TENS = { "初", "十", "廿", "三" };
	private static final String[] DAY_UNITS = { "十", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	private int lunarYear;
	private int lunarMonth;
	private int lunarDay;
	private boolean leapMonth;

	public CalendarDay(Calendar cal) {
		ChineseCalendar cc = new ChineseCalendar(cal.getTime());
		// E.g. extended year 4661 - 2637 = 2024.
		lunarYear = cc.get(ChineseCalendar.EXTENDED_YEAR) - EPOCH_OFFSET;
		// MONTH is 0-based. A leap month carries the number of the month before it and is marked
		// only by leapMonth.
		lunarMonth = cc.get(ChineseCalendar.MONTH) + 1;
		lunarDay = cc.get(ChineseCalendar.DAY_OF_MONTH);
		leapMonth = cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
	}

	public int getLunarYear() {
		return lunarYear;
	}

	public int getLunarMonth() {
		return lunarMonth;
	}

	public int getLunarDay() {
		return lunarDay;
	}

	public String getLunarMonthName() {
		// Months 1-12 index the twelve names; a leap month only adds the 闰 prefix.
		return (leapMonth ? "闰" : "") + MONTH_NAMES[lunarMonth - 1] + "月";
	}

	/** 1 -> 初一, 10 -> 初十, 20 -> 二十, 21 -> 廿一, 30 -> 三十. */
	public static String getLunarDayName(int day) {
		if (day == 20)
			return "二十";
		if (day == 30)
			return "三十";
		// E.g. 15 gives DAY_TENS[1] + DAY_UNITS[5] = 十五. 20 and 30 are handled above, since the
		// formula would give 十十 and 廿十. Day must be 1-30.
		return DAY_TENS[(day - 1) / 10] + DAY_UNITS[day % 10];
	}

	/** Days (29 or 30) of the ordinary (not leap) month of a lunar year. */
	public static int getLunarMonthDays(int lunarYear, int lunarMonth) {
		ChineseCalendar cc = new ChineseCalendar();
		// Cleared so that no field of the current date mixes with the fields set below.
		cc.clear();
		cc.set(ChineseCalendar.EXTENDED_YEAR, lunarYear + EPOCH_OFFSET);
		cc.set(ChineseCalendar.MONTH, lunarMonth - 1);
		// Forced to the ordinary month, so the regular month is measured even in a year whose leap
		// month has the same number.
		cc.set(ChineseCalendar.IS_LEAP_MONTH, 0);
		cc.set(ChineseCalendar.DAY_OF_MONTH, 1);
		return cc.getActualMaximum(ChineseCalendar.DAY_OF_MONTH);
	}

	@Override
	public String toString() {
		return getLunarMonthName() + getLunarDayName(lunarDay);
	}
}
