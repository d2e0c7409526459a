package com.tencent.qcloud.timchat.model;

import android.text.TextUtils;

/**
 * 会话列表中的一项：普通会话、好友申请、入群申请。按最后消息时间排序，新的在前
 */
public abstract class Conversation implements Comparable<Conversation> {

	/** 会话对方的账号（或群号） */
	protected String identify;

	public String getIdentify() {
		return identify;
	}

	public abstract String getName();

	/** 最后一条消息的时间（秒），没有消息时为 0 */
	public abstract long getLastMessageTime();

	public abstract String getLastMessageSummary();

	public abstract long getUnreadNum();

	@Override
	public int compareTo(Conversation another) {
		long diff = another.getLastMessageTime() - getLastMessageTime();
		return diff > 0 ? 1 : diff < 0 ? -1 : 0;
	}

	/** 同类会话且对方相同即为同一会话 */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && TextUtils.equals(identify, ((Conversation) o).identify);
	}

	@Override
	public int hashCode() {
		return identify == null ? 0 : identify.hashCode();
	}
}
