package com.tencent.qcloud.presentation.event;

import java.util.Observable;

/**
 * 刷新通知，进程内单例：会话数据需要重新读取时（如离开聊天界面）经 onRefresh 通知各观察者
 */
public class RefreshEvent extends Observable {

	private static final RefreshEvent ourInstance = new RefreshEvent();

	public static RefreshEvent getInstance() {
		return ourInstance;
	}

	private RefreshEvent() {
	}

	public void onRefresh() {
		setChanged();
		notifyObservers();
	}
}
