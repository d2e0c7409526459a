/*
 * Static wrappers over system services: a top-activity check, a screen-on check, bringing the
 * app's task forward, a clipboard copy, and a ROM label derived from build strings. Null service
 * lookups and SecurityExceptions from task queries end in false or no action rather than an
 * exception.
 */
package com.cyvonor.util;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * 系统状态工具：前台 Activity、亮屏状态、把应用切到前台、剪贴板
 */
public class SystemUtils {

	private static final String TAG = "SystemUtils";

	private SystemUtils() {
	}

	/**
	 * 当前位于栈顶的 Activity 是否为 className（完整类名）
	 */
	@SuppressWarnings("deprecation")
	public static boolean isTopActivity(Context context, String className) {
		if (context == null || TextUtils.isEmpty(className)) {
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		try {
			// Only the first task is requested, and its top activity is compared by full class
			// name.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks != null && !tasks.isEmpty()) {
				ComponentName top = tasks.get(0).topActivity;
				return top != null && className.equals(top.getClassName());
			}
		} catch (SecurityException e) {
			Log.e(TAG, "getRunningTasks denied", e);
		}
		return false;
	}

	/**
	 * 屏幕是否点亮（可交互）
	 */
	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm == null) {
			return false;
		}
		// API 20 and above use isInteractive, which replaces the deprecated isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return pm.isInteractive();
		}
		return pm.isScreenOn();
	}

	/**
	 * 把本应用的任务切到前台
	 */
	@SuppressWarnings("deprecation")
	public static void setTopApp(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return;
		}
		try {
			// From API 23 the app's own task list is used and its first task is brought forward;
			// earlier versions fall through to the scan below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				List<ActivityManager.AppTask> appTasks = am.getAppTasks();
				if (appTasks != null && !appTasks.isEmpty()) {
					appTasks.get(0).moveToFront();
				}
				return;
			}
			String packageName = context.getPackageName();
			// Scans up to 100 running tasks and moves the first one whose top activity belongs to
			// this package to the front, together with the home screen.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
			if (tasks == null) {
				return;
			}
			for (ActivityManager.RunningTaskInfo task : tasks) {
				if (task.topActivity != null && packageName.equals(task.topActivity.getPackageName())) {
					am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
					return;
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "move task to front denied", e);
		}
	}

	/**
	 * 把文字复制到系统剪贴板
	 */
	public static void copyToClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			// Null text becomes an empty clip.
			cm.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
		}
	}

	/**
	 * 手机系统（厂商定制 ROM）："MIUI"（小米、红米）、"EMUI"（华为、荣耀）、"FLYME"（魅族），其它为 "ANDROID"
	 */
	public static String getSystem() {
		// Manufacturer and brand are joined and lowercased with an English locale, so matching
		// does not depend on the device locale. Checks run in order and the first match wins;
		// ANDROID is returned when none match.
		String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ENGLISH);
		if (maker.contains("xiaomi") || maker.contains("redmi")) {
			return "MIUI";
		}
		if (maker.contains("huawei") || maker.contains("honor")) {
			return "EMUI";
		}
		if (maker.contains("meizu")) {
			return "FLYME";
		}
		return "ANDROID";
	}
}
