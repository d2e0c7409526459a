package com.cyvonor.model;

import java.io.Serializable;

/**
 * 服务端保存的一条聊天记录（Gson 解析）：originalMessage 为 IM 回调的原始消息 JSON
 * （含 MsgTime、From_Account、To_Account、MsgBody）。
 */
public class ChatRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw JSON text; callers parse it to reach MsgTime and the accounts.
	 */
	private String originalMessage;

	public String getOriginalMessage() {
		return originalMessage;
	}
}
