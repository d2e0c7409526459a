package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;

import java.util.List;

/**
 * 显示好友申请的界面
 */
public interface FriendshipMessageView {

	/** 最新的一条好友申请和未读申请数 */
	void onGetFriendshipLastMessage(TIMFriendFutureItem message, long unreadCount);

	void onGetFriendshipMessage(List<TIMFriendFutureItem> message);
}
