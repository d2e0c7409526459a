package com.cyvonor.util;

/**
 * 字符串工具
 */
public class UtilString {

	private UtilString() {
	}

	/**
	 * null、空串或只含空白字符时为 true
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
