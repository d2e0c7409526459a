package com.tencent.qcloud.presentation.event;

import com.tencent.imsdk.TIMMessage;

import java.util.Observable;

/**
 * 新消息通知，进程内单例：收到或发出的消息经 onNewMessage 转给各观察者（会话列表、聊天界面）
 */
public class MessageEvent extends Observable {

	private static final MessageEvent ourInstance = new MessageEvent();

	public static MessageEvent getInstance() {
		return ourInstance;
	}

	private MessageEvent() {
	}

	/**
	 * 把一条新消息通知给所有观察者
	 */
	public void onNewMessage(TIMMessage message) {
		setChanged();
		notifyObservers(message);
	}

	/**
	 * 退出登录时调用：去掉所有观察者
	 */
	public void clear() {
		deleteObservers();
	}
}
