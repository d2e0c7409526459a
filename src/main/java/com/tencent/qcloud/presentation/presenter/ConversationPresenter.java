package com.tencent.qcloud.presentation.presenter;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.presentation.event.RefreshEvent;
import com.tencent.qcloud.presentation.viewfeatures.ConversationView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 会话列表逻辑：读取全部会话及各自的最新消息，新消息和刷新通知到来时更新 ConversationView
 */
public class ConversationPresenter implements Observer {

	private final ConversationView view;

	public ConversationPresenter(ConversationView view) {
		this.view = view;
		MessageEvent.getInstance().addObserver(this);
		RefreshEvent.getInstance().addObserver(this);
	}

	/**
	 * 显示全部会话，再逐个显示最新消息
	 */
	public void getConversation() {
		List<TIMConversation> list = TIMManagerExt.getInstance().getConversationList();
		view.initView(list);
		for (TIMConversation conversation : list) {
			conversation.getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
				@Override
				public void onError(int code, String desc) {
				}

				@Override
				public void onSuccess(List<TIMMessage> messages) {
					if (!messages.isEmpty()) {
						updateMessage(messages.get(0));
					}
				}
			});
		}
		view.refresh();
	}

	/**
	 * 删除会话及其消息
	 *
	 * @return 会话存在并已删除时为 true
	 */
	public boolean delConversation(TIMConversationType type, String identify) {
		return TIMManagerExt.getInstance().deleteConversation(type, identify);
	}

	private void updateMessage(TIMMessage message) {
		// 没有内容的消息无法显示
		if (message == null || message.getElementCount() > 0) {
			view.updateMessage(message);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof RefreshEvent) {
			getConversation();
		} else if (data == null || data instanceof TIMMessage) {
			updateMessage((TIMMessage) data);
		}
	}
}
