/*
 * Wraps the newest incoming friend request as one entry in the conversation list, under a fixed
 * title. setLastMessage replaces the request and re-keys the entry. The unread count is whatever
 * the caller last set and starts at zero.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;

/**
 * 好友申请会话：显示最新的一条好友申请
 */
public class FriendshipConversation extends Conversation {

	private TIMFriendFutureItem lastMessage;
	private long unreadCount;

	public FriendshipConversation(TIMFriendFutureItem message) {
		setLastMessage(message);
	}

	public void setLastMessage(TIMFriendFutureItem message) {
		lastMessage = message;
		// The entry's identify becomes the requester's account, so it changes with each new
		// request.
		identify = message.getIdentifier();
	}

	public void setUnreadCount(long unreadCount) {
		this.unreadCount = unreadCount;
	}

	@Override
	public String getName() {
		return "新朋友";
	}

	@Override
	public long getLastMessageTime() {
		return lastMessage.getAddTime();
	}

	@Override
	public String getLastMessageSummary() {
		return lastMessage.getIdentifier() + "请求添加好友";
	}

	@Override
	public long getUnreadNum() {
		return unreadCount;
	}
}
