package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;

import java.util.List;

/**
 * 显示入群申请的界面
 */
public interface GroupManageMessageView {

	/** 最新的一条入群申请和未读申请数 */
	void onGetGroupManageLastMessage(TIMGroupPendencyItem message, long unreadCount);

	void onGetGroupManageMessage(List<TIMGroupPendencyItem> message);
}
