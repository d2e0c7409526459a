/*
 * Converts between Date and text with SimpleDateFormat under the Chinese locale, shows millisecond
 * durations as clock text, and derives whole-year age and second differences from Date values.
 * Each parse or format call builds its own SimpleDateFormat, so the static methods share no
 * formatter state. stringToDate and secondMinus report unusable input with a sentinel (null,
 * Long.MAX_VALUE) instead of throwing, and UtilString.isBlank screens empty text first.
 */
package com.cyvonor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具
 */
public class UtilDate {

	/** 日期时间格式：2024-01-03 10:00:00 */
	public static final String SOMEDATEANDTIME_EN = "yyyy-MM-dd HH:mm:ss";
	/** 日期时间格式（到分钟）：2024-01-03 10:00；解析时秒可有可无 */
	public static final String DATEANDTIME_EN = "yyyy-MM-dd HH:mm";
	/** 中文日期时间：2024年01月03日 10:00 */
	public static final String SOMEDATEANDTIME_CN = "yyyy年MM月dd日 HH:mm";
	/** 日期：2024-01-03 */
	public static final String DATE_EN = "yyyy-MM-dd";
	/** 中文月日：01月03日 */
	public static final String MONTH_DAY_CN = "MM月dd日";
	/** 时长的分:秒：01:05 */
	public static final String TIME_WITHOUT_HOUR_EN = "mm:ss";
	/** 紧凑日期时间（用于文件名）：20240103100000 */
	public static final String DATE_TIME_EN = "yyyyMMddHHmmss";

	private UtilDate() {
	}

	/**
	 * 按 pattern 解析字符串；为空或格式不符时返回 null
	 */
	public static Date stringToDate(String dateStr, String pattern) {
		if (UtilString.isBlank(dateStr) || UtilString.isBlank(pattern)) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		// Strict parsing rejects out-of-range fields such as month 13 or February 30 instead of
		// rolling them into a later date; that failure reaches the ParseException branch and
		// yields null.
		format.setLenient(false);
		try {
			// Trimming lets text with surrounding spaces parse; a leading space would otherwise
			// fail at the first character.
			return format.parse(dateStr.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 按 pattern 格式化日期；date 为 null 时返回 ""
	 */
	public static String formateDateToString(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * 时长（毫秒）按 pattern 显示，如 65000 毫秒按 TIME_WITHOUT_HOUR_EN 为 "01:05"
	 */
	public static String long2String(long millis, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		// With GMT the epoch is midnight with no zone offset, so 65000 ms becomes 00:01:05 and
		// "mm:ss" gives 01:05; patterns with hours would otherwise include the device's offset.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	/**
	 * 按生日算到今天的周岁；生日为 null 或晚于今天时返回 0
	 */
	public static int getAge(Date birthday) {
		if (birthday == null) {
			return 0;
		}
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		int nowMonth = now.get(Calendar.MONTH);
		int birthMonth = birth.get(Calendar.MONTH);
		// Takes one year off while this year's birthday is still ahead: born 2000-06-15, on
		// 2024-06-14 the difference 24 becomes 23, and on 2024-06-15 it stays 24.
		if (nowMonth < birthMonth
				|| (nowMonth == birthMonth && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return Math.max(age, 0);
	}

	/**
	 * end 比 begin 晚多少秒（end 早于 begin 时为负数）。
	 * 任一日期为 null（例如解析失败）时无法计算，返回 Long.MAX_VALUE，即视为相隔无限久。
	 */
	public static long secondMinus(Date begin, Date end) {
		if (begin == null || end == null) {
			return Long.MAX_VALUE;
		}
		// Integer division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
		return (end.getTime() - begin.getTime()) / 1000;
	}
}
