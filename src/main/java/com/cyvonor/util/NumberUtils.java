/*
 * Rounds doubles half up to a fixed number of decimal places using BigDecimal.
 */
package com.cyvonor.util;

import java.math.BigDecimal;

/**
 * 数字工具
 */
public class NumberUtils {

	private NumberUtils() {
	}

	/**
	 * 四舍五入保留 scale 位小数，如 numberFormat(12.345, 2) 为 12.35
	 */
	public static double numberFormat(double value, int scale) {
		// Going through Double.toString keeps 12.345 as written; its binary value, slightly below
		// 12.345, would round to 12.34. Half up rounds away from zero, so -12.345 gives -12.35.
		return new BigDecimal(Double.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
