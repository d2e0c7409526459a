package com.cyvonor.view;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * WebChromeClient 基类，补上 Android 5.0 以下 WebView 选择文件时调用的 openFileChooser。
 * 三个版本都转到 openFileChooser(ValueCallback, String, String)，子类覆盖它即可；
 * 默认实现直接取消选择，避免网页一直等待。Android 5.0 及以上走 onShowFileChooser。
 */
public class MyWebChromeClient extends WebChromeClient {

	/** Android 3.0 以下 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		// Missing arguments become empty strings so every platform version reaches one method.
		openFileChooser(uploadMsg, "", "");
	}

	/** Android 3.0 - 4.0 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		openFileChooser(uploadMsg, acceptType, "");
	}

	/** Android 4.1 - 4.4 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		if (uploadMsg != null) {
			// A null reply ends the pending chooser with no file chosen.
			uploadMsg.onReceiveValue(null);
		}
	}
}
