/*
 * Interprets runtime permission results from an Activity. Any denied entry shows a short toast and
 * stops; otherwise the caller's PermissionGrant receives the request code. The single eager
 * instance holds no state.
 */
package com.cyvonor.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * 运行时权限申请结果处理
 */
public class PermissionUtils {

	private static final PermissionUtils instance = new PermissionUtils();

	/**
	 * 申请的权限全部获得授权时回调
	 */
	public interface PermissionGrant {
		void onPermissionGranted(int requestCode);
	}

	private PermissionUtils() {
	}

	public static PermissionUtils getInstantce() {
		return instance;
	}

	/**
	 * 在 Activity.onRequestPermissionsResult 中调用：全部授权时回调 permissionGrant，
	 * 有被拒绝的权限时提示用户。申请被中断（结果为空）时不做处理。
	 */
	public void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
			int[] grantResults, PermissionGrant permissionGrant) {
		// An empty result array means the request was interrupted, so neither the toast nor the
		// callback runs.
		if (activity == null || grantResults == null || grantResults.length == 0) {
			return;
		}
		for (int result : grantResults) {
			// One denial among several results is enough to skip the callback.
			if (result != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(activity, "权限被拒绝，相关功能无法使用", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (permissionGrant != null) {
			permissionGrant.onPermissionGranted(requestCode);
		}
	}
}
