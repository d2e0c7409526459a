package com.cyvonor.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * 桌面角标。角标通过一条通知显示（通知 id 取图标资源 id），
 * 清除角标即取消这条通知；桌面本身的角标数字无法在这里直接设置。
 */
public class BadgeUtil {

	private BadgeUtil() {
	}

	/**
	 * 清除角标
	 *
	 * @param iconResId       显示角标的通知所用的图标资源 id（即通知 id）
	 * @param notificationTag 该通知的 tag，没有时传 null
	 */
	public static void resetBadgeCount(Context context, int iconResId, String notificationTag) {
		// A null context does nothing.
		if (context == null) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			// Only the notification with this exact tag and id is cancelled. A null tag matches a
			// notification posted without a tag.
			nm.cancel(notificationTag, iconResId);
		}
	}
}
