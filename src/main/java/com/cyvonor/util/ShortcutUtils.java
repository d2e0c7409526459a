/*
 * Asks the launcher, by broadcast, to add a home-screen shortcut that starts this app, using the
 * given icon and label resources.
 */
package com.cyvonor.util;

import android.content.Context;
import android.content.Intent;

/**
 * 桌面快捷方式
 */
public class ShortcutUtils {

	public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	private ShortcutUtils() {
	}

	/**
	 * 请求桌面为本应用创建快捷方式（由桌面决定是否创建，已存在时不重复创建）
	 *
	 * @param iconResId 快捷方式图标
	 * @param nameResId 快捷方式名称
	 */
	@SuppressWarnings("deprecation")
	public static void createShortCut(Context context, int iconResId, int nameResId) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// If the package has no launch intent, the shortcut targets the calling context's own
		// class as a launcher activity.
		if (launchIntent == null) {
			launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.setClass(context, context.getClass());
		}

		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(nameResId));
		// "duplicate" set to false asks launchers that honor it not to add a second copy.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		// The icon is passed as a resource reference resolved in this package, not as a bitmap.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, iconResId));
		context.sendBroadcast(shortcut);
	}
}
