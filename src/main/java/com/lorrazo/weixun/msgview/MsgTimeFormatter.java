/*
 * Turns a publish timestamp string of the form year-month-day hour:minute:second into a short
 * Chinese label relative to the device's current local time. Each of the three public formatters
 * reads the clock itself, splits the input into date and time fields, and walks a nested
 * comparison from year down to second, with the label picked mainly by the first field that
 * differs from now. formatTimeWithPeriod and formatTimeShort share the same logic for today and
 * yesterday, and differ only in how older dates in the current year are shown. formatTimeAgo
 * reports elapsed counts and uses daysBeforeMonth to count days across months. Branches that match
 * nothing leave the result null.
 */
package com.lorrazo.weixun.msgview;

import android.text.format.Time;

public class MsgTimeFormatter {
    /**
     * 发表时间格式化:XX年XX月、X月X日、昨天、时段时分、X分钟前、X秒前
     * @param  publish_time  发表时间，格式为 年-月-日 时:分:秒
     * @return  String
     */   
    public String formatTimeWithPeriod(String publish_time){
    	String timeFormatted=null;
    	// android.text.format.Time counts months from 0 and days of the month from 1, so month_now
    	// gets +1 to match the 1-based month in the input; each call takes a fresh reading in the
    	// default time zone.
    	Time t=new Time();
    	t.set(System.currentTimeMillis());
    	int year_now=t.year,month_now=t.month+1,day_now=t.monthDay,hour_now=t.hour,minute_now=t.minute,second_now=t.second;
    	// The input needs a space between date and time and numeric fields on both sides;
    	// otherwise the split indexing throws ArrayIndexOutOfBoundsException or parseInt throws
    	// NumberFormatException, and nothing here catches either.
    	String[] s1=publish_time.split(" ")[0].split("-");
    	String[] s2=publish_time.split(" ")[1].split(":");
    	    
    		   if( year_now==Integer.parseInt(s1[0])){
    			   if( month_now==Integer.parseInt(s1[1])){
    				   if( day_now==Integer.parseInt(s1[2])){
    					   if( hour_now==Integer.parseInt(s2[0])){
    						   if( minute_now==Integer.parseInt(s2[1])){
    							   // The same second gives 刚刚, and a published second later than
    							   // now also yields 刚刚 instead of a negative count.
    							   if( second_now==Integer.parseInt(s2[2])){    timeFormatted = "刚刚";    }
    							   else{
    								   if( second_now >= Integer.parseInt(s2[2])){
    									   // Example: published 10:15:07 and now 10:15:40 gives
    									   // 33秒前.
    									   timeFormatted = second_now - Integer.parseInt(s2[2]) +"秒前";
    								   }
    								   else{
    									   timeFormatted = "刚刚";
    								   }
    							   }
    						   }
    						   else{
    							   if( minute_now >= Integer.parseInt(s2[1])){
    								   // Only the minute fields are subtracted, so published
    								   // 10:15:50 and now 10:16:05 yields 1分钟前 even though only 15
    								   // seconds passed.
    								   timeFormatted = minute_now - Integer.parseInt(s2[1]) +"分钟前";
    							   }
    							   else{
    								   timeFormatted = "刚刚";
    							   }
    						   }
    					   }
    					   else
    					   {
    						   // On the same day with an earlier hour, the label is a period word
    						   // plus the raw hour and minute text; a published hour later than
    						   // now leaves the result null.
    						   if(hour_now >= Integer.parseInt(s2[0])){
    							   
    							  // Hour ranges are below 6 凌晨, 6 to 11 早上, 12 to 13 中午, 14 to 17
    							  // 下午, and 18 and up 晚上. The raw strings are concatenated, so
    							  // leading zeros stay: 09:05 becomes 早上09:05.
    							  if( Integer.parseInt(s2[0]) < 6){
    								  timeFormatted = "凌晨"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 6 && Integer.parseInt(s2[0]) < 12){
    								  timeFormatted = "早上"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 12 && Integer.parseInt(s2[0]) < 14){
    								  timeFormatted = "中午"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 14 && Integer.parseInt(s2[0]) < 18){
    								  timeFormatted = "下午"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 18){
    								  timeFormatted = "晚上"+s2[0]+":"+s2[1];
    							  }
    						   }
    					   }
    				   }
    				   else{
    					   // Yesterday is detected only as a day difference of 1 inside the same
    					   // month, so the last day of the previous month goes to the month branch
    					   // below and is shown with its month and day.
    					   if( day_now-Integer.parseInt(s1[2]) == 1 ){
    						   // This plain 昨天 is always overwritten by one of the five period
    						   // branches, because together their ranges cover every integer hour.
    						   timeFormatted =  "昨天";
							   if( Integer.parseInt(s2[0]) < 6){
								  timeFormatted = "昨天" + " " + "凌晨"+s2[0]+":"+s2[1];
							   }
							   if( Integer.parseInt(s2[0]) >= 6 && Integer.parseInt(s2[0]) < 12){
								  timeFormatted = "昨天" + " " + "早上"+s2[0]+":"+s2[1];
							   }
							   if( Integer.parseInt(s2[0]) >= 12 && Integer.parseInt(s2[0]) < 14){
								  timeFormatted = "昨天" + " " + "中午"+s2[0]+":"+s2[1];
							   }
							   if( Integer.parseInt(s2[0]) >= 14 && Integer.parseInt(s2[0]) < 18){
								  timeFormatted = "昨天" + " " + "下午"+s2[0]+":"+s2[1];
							   }
							   if( Integer.parseInt(s2[0]) >= 18){
								  timeFormatted = "昨天" + " " + "晚上"+s2[0]+":"+s2[1];
								  }
    					   }
    					   else {
    						   // Any other day difference in this month, including a published day
    						   // after today, lands here. month_now stands in for the published
    						   // month because the two are equal on this path, and the parsed day
    						   // drops a leading zero, so 05 prints as 5.
    						   if( Integer.parseInt(s2[0]) < 6){
    								  timeFormatted =  month_now+ "月"+Integer.parseInt(s1[2])+"日" + " " + "凌晨"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 6 && Integer.parseInt(s2[0]) < 12){
    								  timeFormatted = month_now+ "月"+Integer.parseInt(s1[2])+"日" + " " + "早上"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 12 && Integer.parseInt(s2[0]) < 14){
    								  timeFormatted = month_now+ "月"+Integer.parseInt(s1[2])+"日" + " " + "中午"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 14 && Integer.parseInt(s2[0]) < 18){
    								  timeFormatted = month_now+ "月"+Integer.parseInt(s1[2])+"日" + " " + "下午"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 18){
    								  timeFormatted = month_now+ "月"+Integer.parseInt(s1[2])+"日" + " " + "晚上"+s2[0]+":"+s2[1];
    							  }
    					   }
    				   }
    			   }
    			   else{
    				   // An earlier month of the same year shows month, day, period and time; a
    				   // later published month leaves null.
    				   if( month_now >= Integer.parseInt(s1[1]) ){
    					   if( Integer.parseInt(s2[0]) < 6){
							      timeFormatted =   Integer.parseInt(s1[1])+ "月"+Integer.parseInt(s1[2])+"日" + " " + "凌晨"+s2[0]+":"+s2[1];
						    }
						    if( Integer.parseInt(s2[0]) >= 6 && Integer.parseInt(s2[0]) < 12){
							      timeFormatted =  Integer.parseInt(s1[1])+ "月"+Integer.parseInt(s1[2])+"日" + " " + "早上"+s2[0]+":"+s2[1];
							}
						    if( Integer.parseInt(s2[0]) >= 12 && Integer.parseInt(s2[0]) < 14){
							      timeFormatted = Integer.parseInt(s1[1])+ "月"+Integer.parseInt(s1[2])+"日" + " " + "中午"+s2[0]+":"+s2[1];
							}
							if( Integer.parseInt(s2[0]) >= 14 && Integer.parseInt(s2[0]) < 18){
							      timeFormatted =  Integer.parseInt(s1[1])+ "月"+Integer.parseInt(s1[2])+"日" + " " + "下午"+s2[0]+":"+s2[1];
							}
							if( Integer.parseInt(s2[0]) >= 18){
							      timeFormatted =  Integer.parseInt(s1[1])+ "月"+Integer.parseInt(s1[2])+"日" + " " + "晚上"+s2[0]+":"+s2[1];
							}
    				   }
                   }
    		   }
    		   else{
    			   // Any earlier year collapses to year and month only, both parsed so leading
    			   // zeros drop; a later published year leaves null.
    			   if( year_now >= Integer.parseInt(s1[0]) ){
    				   timeFormatted = Integer.parseInt(s1[0]) +"年"+ Integer.parseInt(s1[1])+"月";
    			   }
    		   }
    	return timeFormatted;
	}
    
    /**
     * 发表时间格式化:XX年XX月、X月X日、昨天、时段时分、X分钟前、X秒前
     * @param  publish_time  发表时间，格式为 年-月-日 时:分:秒
     * @return  String
     */   
    public String formatTimeShort(String publish_time){
    	// Follows formatTimeWithPeriod step for step for the current day and for yesterday; it
    	// differs only for older dates in the current year, which show month and day without
    	// period or time.
    	String timeFormatted=null;
    	Time t=new Time();
    	t.set(System.currentTimeMillis());
    	int year_now=t.year,month_now=t.month+1,day_now=t.monthDay,hour_now=t.hour,minute_now=t.minute,second_now=t.second;
    	String[] s1=publish_time.split(" ")[0].split("-");
    	String[] s2=publish_time.split(" ")[1].split(":");
    	    
    		   if( year_now==Integer.parseInt(s1[0])){
    			   if( month_now==Integer.parseInt(s1[1])){
    				   if( day_now==Integer.parseInt(s1[2])){
    					   if( hour_now==Integer.parseInt(s2[0])){
    						   if( minute_now==Integer.parseInt(s2[1])){
    							   if( second_now==Integer.parseInt(s2[2])){    timeFormatted = "刚刚";    }
    							   else{
    								   if( second_now >= Integer.parseInt(s2[2])){
    									   timeFormatted = second_now - Integer.parseInt(s2[2]) +"秒前";
    								   }
    								   else{
    									   timeFormatted = "刚刚";
    								   }
    							   }
    						   }
    						   else{
    							   if( minute_now >= Integer.parseInt(s2[1])){
    								   timeFormatted = minute_now - Integer.parseInt(s2[1]) +"分钟前";
    							   }
    							   else{
    								   timeFormatted = "刚刚";
    							   }
    						   }
    					   }
    					   else
    					   {
    						   if(hour_now >= Integer.parseInt(s2[0])){
    							   
    							  if( Integer.parseInt(s2[0]) < 6){
    								  timeFormatted = "凌晨"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 6 && Integer.parseInt(s2[0]) < 12){
    								  timeFormatted = "早上"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 12 && Integer.parseInt(s2[0]) < 14){
    								  timeFormatted = "中午"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 14 && Integer.parseInt(s2[0]) < 18){
    								  timeFormatted = "下午"+s2[0]+":"+s2[1];
    							  }
    							  if( Integer.parseInt(s2[0]) >= 18){
    								  timeFormatted = "晚上"+s2[0]+":"+s2[1];
    							  }
    						   }
    					   }
    				   }
    				   else{
    					   if( day_now-Integer.parseInt(s1[2]) == 1 ){
    						   timeFormatted = "昨天";
    				           if( Integer.parseInt(s2[0]) < 6){
    					      timeFormatted = "昨天" + " " + "凌晨"+s2[0]+":"+s2[1];
    				           }
    				           if( Integer.parseInt(s2[0]) >= 6 && Integer.parseInt(s2[0]) < 12){
    					  timeFormatted = "昨天" + " " + "早上"+s2[0]+":"+s2[1];
    				           }
    				           if( Integer.parseInt(s2[0]) >= 12 && Integer.parseInt(s2[0]) < 14){
    					  timeFormatted = "昨天" + " " + "中午"+s2[0]+":"+s2[1];
    				           }
    				           if( Integer.parseInt(s2[0]) >= 14 && Integer.parseInt(s2[0]) < 18){
    					  timeFormatted = "昨天" + " " + "下午"+s2[0]+":"+s2[1];
    				           }
    				           if( Integer.parseInt(s2[0]) >= 18){
    					  timeFormatted = "昨天" + " " + "晚上"+s2[0]+":"+s2[1];
    				           }
    					   }
    					   else {
    						   // Any other day difference in this month gives month and day only,
    						   // both parsed so leading zeros drop.
    						   timeFormatted = Integer.parseInt(s1[1]) + "月" + Integer.parseInt(s1[2]) + "日";
    					   }
    				   }
    			   }
    			   else{
    				   if( month_now >= Integer.parseInt(s1[1]) ){
    					   // Earlier months of this year get the same month-day form; a later
    					   // month gives null.
    					   timeFormatted = Integer.parseInt(s1[1]) + "月" + Integer.parseInt(s1[2]) + "日";
    				   }
    			   }
    		   }
    		   else{
    			   if( year_now >= Integer.parseInt(s1[0]) ){
    				   timeFormatted = Integer.parseInt(s1[0]) +"年"+ Integer.parseInt(s1[1])+"月";
    			   }
    		   }
    	return timeFormatted;
	}
    
    /**
     * 发表时间格式化:X年前、X天前、昨天、X小时前、X分钟前、X秒前、刚刚
     * @param  publish_time  发表时间，格式为 年-月-日 时:分:秒
     * @return  String
     */   
    public String formatTimeAgo(String publish_time){
    	// Shares the parsing and the today branch down to minutes with the other formatters, but
    	// counts elapsed hours, days and years instead of printing clock times.
    	String timeFormatted=null;
    	Time t=new Time();
    	t.set(System.currentTimeMillis());
    	int year_now=t.year,month_now=t.month+1,day_now=t.monthDay,hour_now=t.hour,minute_now=t.minute,second_now=t.second;
    	
    	String []s1 = publish_time.split(" ")[0].split("-");
    	String []s2 = publish_time.split(" ")[1].split(":");
    	
    		   if( year_now==Integer.parseInt(s1[0])){
    			   if( month_now == Integer.parseInt(s1[1])){
    				   if( day_now ==Integer.parseInt(s1[2])){
    					   if( hour_now==Integer.parseInt(s2[0])){
    						   if( minute_now==Integer.parseInt(s2[1])){
    							   if( second_now==Integer.parseInt(s2[2])){    timeFormatted = "刚刚";    }
    							   else{
    								   if( second_now >= Integer.parseInt(s2[2])){
    									   timeFormatted = second_now - Integer.parseInt(s2[2]) +"秒前";
    								   }
    								   else{
    									   timeFormatted = "刚刚";
    								   }
    							   }
    						   }
    						   else{
    							   if( minute_now  >= Integer.parseInt(s2[1])){
    								   timeFormatted = minute_now - Integer.parseInt(s2[1]) +"分钟前";
    							   }
    							   else{
    								   timeFormatted = "刚刚";
    							   }
    						   }
    					   }
    					   else
    					   {
    						   if(hour_now >= Integer.parseInt(s2[0])){
    							   
    							  // A gap of more than one in the hour field gives whole hours and
    							  // ignores minutes, so 08:59 to 11:00 is 3小时前.
    							  if( hour_now -Integer.parseInt(s2[0]) > 1 ){
    								  timeFormatted = hour_now -Integer.parseInt(s2[0]) +"小时前";
    							  }
    							  else if( minute_now >= Integer.parseInt(s2[1]) && hour_now -Integer.parseInt(s2[0]) == 1 ){
    								  timeFormatted = hour_now - Integer.parseInt(s2[0]) +"小时前";
    							  }
    							  else{
    								  // Exactly one hour apart but fewer than 60 minutes elapsed:
    								  // published 09:50 and now 10:20 gives 20+60-50 = 30分钟前,
    								  // while 09:20 to 10:50 takes the branch above and shows
    								  // 1小时前.
    								  if(minute_now < Integer.parseInt(s2[1]) && hour_now -Integer.parseInt(s2[0]) == 1 ){
    									  timeFormatted = minute_now+60 - Integer.parseInt(s2[1])+"分钟前";
       							      }
    							  }
    						   }
    					   }
    				   }
    				   else{
    					   // Same month, earlier day: the day difference is written first and
    					   // replaced by 昨天 when it is exactly 1, so day 3 to day 7 gives 4天前; a
    					   // later published day leaves null.
    					   if( day_now >= Integer.parseInt(s1[2]) ){
    				              timeFormatted=day_now - Integer.parseInt(s1[2]) +"天前";/*X天前*/
    					   if( day_now-Integer.parseInt(s1[2]) == 1 ){
    						   timeFormatted = "昨天";
    					   }
    					   }
    				   }
    			   }
    			   else{
    				   if( month_now >= Integer.parseInt(s1[1]) ){
    				   // Each side becomes a day of the year by adding daysBeforeMonth(month-1) to
    				   // the day, with daysBeforeMonth(0) returning 0. For example, month 3 day 10
    				   // is 59+10 = 69 and month 1 day 20 is 0+20 = 20, giving 49天前. The leap test
    				   // checks only divisibility by 4 of the published year, which equals the
    				   // current year here.
    				   if( Integer.parseInt(s1[0]) % 4 != 0 ){
    					   timeFormatted = ((daysBeforeMonth(month_now-1)+day_now)- (daysBeforeMonth(Integer.parseInt(s1[1])-1)+ Integer.parseInt(s1[2])) )+"天前";
    				   }
    				   else{              
    					   // Worked leap case: published month 2 day 20 and now month 3 day 5
    					   // gives (59+5+1) - (31+20) = 14天前. When both months fall on the same
    					   // side of February's end, the extra day would cancel out, so it is not
    					   // added.
    					   if( month_now > 2 && Integer.parseInt(s1[1]) <= 2 ){
    						   //闰年且跨过2月时多算一天
    						   timeFormatted = ((daysBeforeMonth(month_now-1)+day_now+1)- (daysBeforeMonth(Integer.parseInt(s1[1])-1)+ Integer.parseInt(s1[2])) )+"天前";
    					   }
    					   else 
    					   {
    						   timeFormatted = ((daysBeforeMonth(month_now-1)+day_now)- (daysBeforeMonth(Integer.parseInt(s1[1])-1)+ Integer.parseInt(s1[2])) )+"天前";
    					   }
    				   }
    				   }
    			   }
    		   }
    		   else{
    			   // A different year reports only the year gap, so a December item viewed in
    			   // January still reads 1年前; a future year returns null.
    			   if( year_now >= Integer.parseInt(s1[0]) ){
    				   timeFormatted = year_now - Integer.parseInt(s1[0])+"年前";
    			   }
    		   }
    	return timeFormatted;
	}
    
    /**
     * 返回平年中1月至指定月份（含该月）的总天数
     * @param  month  月份
     * @return  int
     */   
    public int daysBeforeMonth(int month){
    	// Returns the cumulative days of a non-leap year through the end of the given month, which
    	// is why callers pass month-1 to get the days before a month. Zero and negative values
    	// match no branch and return 0.
    	int days_count = 0;
    	if( month == 1 ){
    		days_count= 31;
    	}
    	else if( month == 2 ){
    		days_count= 59;
    	}
    	else if( month >= 3 && month < 8 ){
    		// March to July alternate 31 and 30 on top of 59. An odd month-2 has one more 31-day
    		// month than 30-day ones, so month 5 gives (1+1)*31 + 59 + 1*30 = 151; for an even
    		// value, month 4 gives 31 + 59 + 30 = 120.
    		if( (month - 2)%2 == 1  ){
    			days_count= ((month-2)/2 + 1 )*31 + 59 + (month-2)/2 * 30;
    		}
    		else{
    			days_count= ((month-2)/2 )*31 + 59 + (month-2)/2 * 30;
    		}
    	}
    	else if( month >= 8 ){
    		// From August the pattern restarts at 212 (the days through July) with August counted
    		// as 31. Month 8 gives 31+212 = 243 and month 12 gives 3*31 + 212 + 2*30 = 365.
    		if( (month - 7)%2 == 1  ){
    			days_count= ((month-7)/2 + 1 )*31 + 212 + (month-7)/2 * 30;
    		}
    		else{
    			days_count= ((month-7)/2 )*31 + 212 + (month-7)/2 * 30;
    		}
    	}
    	return days_count;
	}
}
