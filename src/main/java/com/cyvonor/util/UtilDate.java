package com.cyvonor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class UtilDate {

	/** 日期时间格式：2024-01-03 10:00:00 */
	public static final String SOMEDATEANDTIME_EN = "yyyy-MM-dd HH:mm:ss";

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
		format.setLenient(false);
		try {
			return format.parse(dateStr.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * end 比 begin 晚多少秒（end 早于 begin 时为负数）。
	 * 任一日期为 null（例如解析失败）时无法计算，返回 Long.MAX_VALUE，即视为相隔无限久。
	 */
	public static long secondMinus(Date begin, Date end) {
		if (begin == null || end == null) {
			return Long.MAX_VALUE;
		}
		return (end.getTime() - begin.getTime()) / 1000;
	}
}
