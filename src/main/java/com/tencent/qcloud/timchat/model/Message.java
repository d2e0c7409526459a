package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMMessage;

/**
 * 聊天消息的基类，包装一条 IM 消息
 */
public abstract class Message {

	protected TIMMessage message;

	public TIMMessage getMessage() {
		return message;
	}
}
