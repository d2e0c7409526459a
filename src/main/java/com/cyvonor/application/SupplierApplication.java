package com.cyvonor.application;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口（在 AndroidManifest.xml 中声明为 application）。
 * 在 onCreate 中保存自身实例，供没有 Context 的地方取用全局 Context。
 */
public class SupplierApplication extends Application {

	private static SupplierApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set only after super.onCreate(), so getInstance() and getContext() return null for any
		// code that runs before this line.
		instance = this;
	}

	/**
	 * 当前应用实例；在 onCreate 之前为 null
	 */
	public static SupplierApplication getInstance() {
		return instance;
	}

	/**
	 * 全局（Application 级别）的 Context；在 onCreate 之前为 null
	 */
	public static Context getContext() {
		return instance;
	}
}
