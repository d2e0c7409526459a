/*
 * Picks the message class from the type of the IM message's first element only; later elements do
 * not affect the choice. A type outside the six listed gives null, just as an empty message does,
 * so callers must handle null.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMMessage;

/**
 * 按 IM 消息第一个元素的类型生成对应的消息
 */
public class MessageFactory {

	private MessageFactory() {
	}

	/**
	 * @return 对应的消息；没有元素时返回 null
	 */
	public static Message getMessage(TIMMessage message) {
		TIMElem elem = message.getElement(0);
		if (elem == null) {
			return null;
		}
		switch (elem.getType()) {
			case Text:
				return new TextMessage(message);
			case Image:
				return new ImageMessage(message);
			case Sound:
				return new VoiceMessage(message);
			case Video:
				return new VideoMessage(message);
			case File:
				return new FileMessage(message);
			case Custom:
				return new CustomMessage(message);
			default:
				return null;
		}
	}
}
