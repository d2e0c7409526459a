package com.tencent.qcloud.timchat.model;

import android.content.Context;

import com.cyvonor.supplier.activity.ChatActivity;
import com.tencent.imsdk.TIMConversation;

/**
 * 普通会话（单聊、群聊）
 */
public class NomalConversation {

	private final TIMConversation conversation;

	public NomalConversation(TIMConversation conversation) {
		this.conversation = conversation;
	}

	/**
	 * 进入该会话的聊天界面
	 */
	public void navToDetail(Context context) {
		ChatActivity.navToChat(context, conversation.getPeer(), conversation.getType(), "");
	}
}
