/*
 * Reads the device's line-1 number through TelephonyManager to prefill phone fields. A null
 * context, a null number or a missing permission all give an empty string.
 */
package com.cyvonor.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 本机 SIM 卡信息：用来预填登录、绑定手机号时的号码输入框。
 * <p>
 * 读取号码需要 READ_PHONE_STATE 权限；没有权限、没有 SIM 卡或运营商未写入号码时返回空串。
 */
public class SIMCardInfo {

	private static final String TAG = "SIMCardInfo";

	private final TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		// A null context leaves the manager null, and getNativePhoneNumber then returns "".
		telephonyManager = context == null ? null
				: (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 本机号码（可能带 +86 前缀），取不到时返回 ""，不返回 null
	 */
	@SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
	public String getNativePhoneNumber() {
		if (telephonyManager == null) {
			return "";
		}
		try {
			String number = telephonyManager.getLine1Number();
			// The number is trimmed so stray spaces do not reach the input field.
			return number == null ? "" : number.trim();
		} catch (SecurityException e) {
			// 用户未授予 READ_PHONE_STATE，由用户自己输入号码
			Log.w(TAG, "no permission to read the phone number");
			return "";
		}
	}
}
