/*
 * Formats message timestamps relative to today. Both formatters compute the day offset by
 * comparing local midnights, then choose a today, yesterday, this-year or full-date form. Future
 * dates give negative offsets and fall through to the date forms.
 */
package com.cyvonor.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 消息时间的显示；date 为 null（如解析失败）时返回 ""
 */
public class TimeUtils {

	private TimeUtils() {
	}

	/**
	 * 详情用：今天 "今天 10:05"，昨天 "昨天 10:05"，今年 "01月03日 10:05"，更早 "2023年01月03日 10:05"
	 */
	public static String format(Date date) {
		if (date == null) {
			return "";
		}
		// 0 means today and 1 means yesterday; any other value, including those for future dates,
		// uses a date pattern.
		int days = daysBeforeToday(date);
		if (days == 0) {
			return "今天 " + UtilDate.formateDateToString(date, "HH:mm");
		}
		if (days == 1) {
			return "昨天 " + UtilDate.formateDateToString(date, "HH:mm");
		}
		return UtilDate.formateDateToString(date, isThisYear(date) ? "MM月dd日 HH:mm" : UtilDate.SOMEDATEANDTIME_CN);
	}

	/**
	 * 列表用（短）：今天 "10:05"，昨天 "昨天"，今年 "01-03"，更早 "2023-01-03"
	 */
	public static String format3(Date date) {
		if (date == null) {
			return "";
		}
		int days = daysBeforeToday(date);
		if (days == 0) {
			return UtilDate.formateDateToString(date, "HH:mm");
		}
		if (days == 1) {
			return "昨天";
		}
		return UtilDate.formateDateToString(date, isThisYear(date) ? "MM-dd" : UtilDate.DATE_EN);
	}

	/** date 所在日比今天早几天（今天为 0，将来的日期为负数） */
	private static int daysBeforeToday(Date date) {
		Calendar today = startOfDay(new Date());
		Calendar day = startOfDay(date);
		// The midnight difference is divided by a day's length and rounded, so a 23- or 25-hour
		// day across a clock change still counts as one day, e.g. 23/24 rounds to 1.
		return Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / (24 * 3600 * 1000f));
	}

	private static Calendar startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static boolean isThisYear(Date date) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// The current year is read before the calendar is moved to the given date.
		c.setTime(date);
		return c.get(Calendar.YEAR) == year;
	}
}
