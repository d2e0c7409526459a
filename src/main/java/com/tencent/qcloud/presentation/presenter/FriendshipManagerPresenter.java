package com.tencent.qcloud.presentation.presenter;

import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.qcloud.presentation.viewfeatures.FriendshipMessageView;

import java.util.List;

/**
 * 好友申请：读取未处理的好友申请交给 FriendshipMessageView
 */
public class FriendshipManagerPresenter {

	private final FriendshipMessageView view;

	public FriendshipManagerPresenter(FriendshipMessageView view) {
		this.view = view;
	}

	/**
	 * 有好友申请时，把最新的一条和申请数交给界面
	 */
	public void getFriendshipLastMessage() {
		TIMFriendshipManagerExt.getInstance().getFutureFriends(new TIMValueCallBack<List<TIMFriendFutureItem>>() {
			@Override
			public void onError(int code, String desc) {
			}

			@Override
			public void onSuccess(List<TIMFriendFutureItem> items) {
				if (!items.isEmpty()) {
					view.onGetFriendshipLastMessage(items.get(0), items.size());
				}
			}
		});
	}
}
