/*
 * Maps a month and day to a holiday name: one method checks fixed Gregorian dates, the other lunar
 * dates, each returning an entry from its shared array or an empty string.
 */
package com.lorrazo.common;

public class HolidayHelper {

	// 节日类型
	public static String[] solarHolidays = new String[] { "元旦",  "情人节",  "妇女节",  "植树节",
			"劳动节",  "儿童节",  "建军节",  "教师节",  "国庆节",  "圣诞节" };

	public static String[] lunarHolidays = new String[] { "春节",  "元宵",  "端午",  "七夕",
			 "中秋",  "重阳",  "除夕",  "腊八",  "小年",  "中元节" };

	/**
	 * Months and days are 1-based; for example, 10 and 1 return index 8, while any unlisted date,
	 * including out-of-range values, gives an empty string.
	 */
	public static String getSolarFestival(int solarMonth, int solarDate) {
		if (solarMonth == 1 && solarDate == 1)// 元旦
			return solarHolidays[0];
		else if (solarMonth == 2 && solarDate == 14)// 情人节
			return solarHolidays[1];
		else if (solarMonth == 3 && solarDate == 8)//妇女节
			return solarHolidays[2];
		else if (solarMonth == 3 && solarDate == 12) 
			return solarHolidays[3];
		else if (solarMonth == 5 && solarDate == 1)
			return solarHolidays[4];
		else if (solarMonth == 6 && solarDate == 1)// 儿童节
			return solarHolidays[5];
		else if (solarMonth == 8 && solarDate == 1)// 建军节
			return solarHolidays[6];
		else if (solarMonth == 9 && solarDate == 10)// 教师节
			return solarHolidays[7];
		else if (solarMonth == 10 && solarDate == 1)
			return solarHolidays[8];
		else if (solarMonth == 12 && solarDate == 25)
			return solarHolidays[9];
		else
			return "";
	}

	/**
	 * monthDayCount is the length of the given lunar month; only the New Year's Eve check uses it.
	 */
	public static String getLunarFestival(int lunarMonth, int lunarDate,
			int monthDayCount) {
		if (lunarMonth == 1 && lunarDate == 1)//春节
			return lunarHolidays[0];
		else if (lunarMonth == 1 && lunarDate == 15)//元宵
			return lunarHolidays[1];
		else if (lunarMonth == 5 && lunarDate == 5)//端午
			return lunarHolidays[2];
		else if (lunarMonth == 7 && lunarDate == 7)//七夕
			return lunarHolidays[3];
		else if (lunarMonth == 8 && lunarDate == 15)
			return lunarHolidays[4];
		else if (lunarMonth == 9 && lunarDate == 9)//重阳
			return lunarHolidays[5];
		else if (lunarMonth == 12 && lunarDate == 29 && monthDayCount == 29)
			return lunarHolidays[6];
		else if (lunarMonth == 12 && lunarDate == 30 && monthDayCount == 30)
			return lunarHolidays[6];
		else if (lunarMonth == 12 && lunarDate == 8)//腊八
			return lunarHolidays[7];
		else if (lunarMonth == 12 && lunarDate == 24)
			return lunarHolidays[8];
		else if (lunarMonth == 7 && lunarDate == 15)
			return lunarHolidays[9];
		else
			return "";

	}
}
