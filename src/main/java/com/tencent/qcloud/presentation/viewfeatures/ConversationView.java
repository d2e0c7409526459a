package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.ext.group.TIMGroupCacheInfo;

import java.util.List;

/**
 * 会话列表界面：ConversationPresenter 把会话和新消息交给它显示
 */
public interface ConversationView {

	/** 显示全部会话 */
	void initView(List<TIMConversation> conversationList);

	/** 显示会话的最新消息；null 表示只刷新列表 */
	void updateMessage(TIMMessage message);

	/** 好友申请有变化 */
	void updateFriendshipMessage();

	void removeConversation(String identify);

	/** 群资料有变化 */
	void updateGroupInfo(TIMGroupCacheInfo info);

	/** 重新排序并刷新未读数 */
	void refresh();
}
