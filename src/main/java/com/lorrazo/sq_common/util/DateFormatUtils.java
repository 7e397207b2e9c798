/*
 * Converts between text timestamps in year-month-day hour:minute:second form and epoch
 * milliseconds held as decimal strings, so the string returned by parseDateToMillis can be passed
 * straight to either formatter.
 */
package com.lorrazo.sq_common.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*************************
 *@Description:对日期的格式化处理
 **************************/
@SuppressLint("SimpleDateFormat")
public class DateFormatUtils {

	/**
	 * 日期转换为毫秒
	 * @param date yyyy-MM-dd HH:mm:ss的格式
	 * @return 时间毫秒
	 */
	public static String parseDateToMillis(String date) {
		// Stays null when the text does not match the pattern, so callers get null instead of an
		// exception.
		String result = null;
		// A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
		// shared; it parses in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			long millis = sdf.parse(date).getTime();
			result = String.valueOf(millis);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	/*************************
	 * 
	 * @param millis  格式化毫秒为xxxx-xx-xx xx:xx:xx 
	 **************************/
	public static String formatMillisToDateTime(String millis) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Long.valueOf throws NumberFormatException for null or for text that is not a whole
		// number.
		long l = Long.valueOf(millis);
		Date date = new Date(l);
		return sdf.format(date);
	}

	/*************************
	 * 
	 * @param millis	格式化时间毫秒为xxxx-xx-xx xx:xx
	 **************************/
	public static String formatMillisToMinute(String millis) {
		// Uses the same conversion as formatMillisToDateTime, but the pattern stops at minutes and
		// drops the seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long l = Long.valueOf(millis);
		Date date = new Date(l);
		return sdf.format(date);
	}
}
