/*
 * String helpers: blank and empty checks, an MD5 hex digest of UTF-8 text, the first decimal
 * number in a string, and PNG encoding of a Bitmap. UtilDate uses isBlank to reject empty date
 * text before parsing.
 */
package com.cyvonor.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class UtilString {

	/**
	 * Digits with an optional fraction and no sign, so "-3" yields 3.0, and "1." yields 1.0
	 * because the dot must be followed by a digit to count.
	 */
	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

	private UtilString() {
	}

	/**
	 * null、空串或只含空白字符时为 true
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * null 或空串时为 true（只含空白字符的串不算空）
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 字符串（UTF-8）的 MD5，32 位小写十六进制；null 按空串计算
	 */
	public static String md5(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest((str == null ? "" : str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Each byte becomes two hex digits, high nibble first; masking with 0xf drops the
				// sign extension of negative bytes, so byte 0xAB gives "ab".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide MD5 and UTF-8, so these branches only turn checked
			// exceptions into unchecked ones.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 取字符串中的第一个数（可带小数），如 "2片" 为 2.0、"每次0.5g" 为 0.5；没有数字时返回 null
	 */
	public static Double getNumberFromStr(String str) {
		if (str == null) {
			return null;
		}
		Matcher matcher = NUMBER.matcher(str);
		return matcher.find() ? Double.valueOf(matcher.group()) : null;
	}

	/**
	 * 图片转为 PNG 字节（微信分享的缩略图）；needRecycle 为 true 时转换后回收原图
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality 100 has no effect; compress has to finish before
		// recycle, because a recycled bitmap can no longer be read.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
