/*
 * Wraps the newest request to join a group as one conversation-list entry with a fixed title. The
 * entry is keyed by the group id, so a new request for another group re-keys the same entry. The
 * unread count is set by the caller and starts at zero.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;

/**
 * 群管理会话：显示最新的一条入群申请
 */
public class GroupManageConversation extends Conversation {

	private TIMGroupPendencyItem lastMessage;
	private long unreadCount;

	public GroupManageConversation(TIMGroupPendencyItem message) {
		setLastMessage(message);
	}

	public void setLastMessage(TIMGroupPendencyItem message) {
		lastMessage = message;
		identify = message.getGroupId();
	}

	public void setUnreadCount(long unreadCount) {
		this.unreadCount = unreadCount;
	}

	@Override
	public String getName() {
		return "群管理通知";
	}

	@Override
	public long getLastMessageTime() {
		return lastMessage.getAddTime();
	}

	@Override
	public String getLastMessageSummary() {
		// A request from account u1 for group g9 reads "u1申请加入群g9".
		return lastMessage.getFromUser() + "申请加入群" + lastMessage.getGroupId();
	}

	@Override
	public long getUnreadNum() {
		return unreadCount;
	}
}
