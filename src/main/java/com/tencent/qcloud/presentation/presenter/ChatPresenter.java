package com.tencent.qcloud.presentation.presenter;

import android.text.TextUtils;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMMessageDraft;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.presentation.event.RefreshEvent;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 一个会话的聊天逻辑：收发消息、分页读取历史消息、草稿，结果交给 ChatView 显示
 */
public class ChatPresenter implements Observer {

	private static final int PAGE_SIZE = 20;

	private final ChatView view;
	private final TIMConversation conversation;

	public ChatPresenter(ChatView view, String identify, TIMConversationType type) {
		this.view = view;
		conversation = TIMManager.getInstance().getConversation(type, identify);
	}

	/**
	 * 开始监听新消息和刷新通知，显示最近的消息和草稿
	 */
	public void start() {
		MessageEvent.getInstance().addObserver(this);
		RefreshEvent.getInstance().addObserver(this);
		getMessage(null);
		TIMMessageDraft draft = conversation.getDraft();
		if (draft != null) {
			view.showDraft(draft);
		}
	}

	public void stop() {
		MessageEvent.getInstance().deleteObserver(this);
		RefreshEvent.getInstance().deleteObserver(this);
	}

	public void sendMessage(final TIMMessage message) {
		conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
			@Override
			public void onError(int code, String desc) {
				view.onSendMessageFail(code, desc, message);
			}

			@Override
			public void onSuccess(TIMMessage msg) {
				view.onSendMessageSuccess(msg);
				// 通知其他界面（会话列表）刷新；本界面已由 onSendMessageSuccess 显示
				MessageEvent.getInstance().onNewMessage(null);
			}
		});
	}

	/**
	 * 读取 last 之前的一页消息（last 为 null 时读最近一页）
	 */
	public void getMessage(TIMMessage last) {
		conversation.getMessage(PAGE_SIZE, last, new TIMValueCallBack<List<TIMMessage>>() {
			@Override
			public void onError(int code, String desc) {
			}

			@Override
			public void onSuccess(List<TIMMessage> messages) {
				view.showMessage(messages);
			}
		});
	}

	/**
	 * 保存草稿，message 为 null 时清除草稿
	 */
	public void saveDraft(TIMMessage message) {
		TIMMessageDraft draft = null;
		if (message != null) {
			draft = new TIMMessageDraft();
			for (int i = 0; i < message.getElementCount(); i++) {
				draft.addElem(message.getElement(i));
			}
		}
		conversation.setDraft(draft);
	}

	public void readMessages() {
		conversation.setReadMessage(null, null);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof RefreshEvent) {
			view.clearAllMessage();
			getMessage(null);
		} else if (data == null) {
			view.showMessage((TIMMessage) null);
		} else if (data instanceof TIMMessage) {
			TIMMessage message = (TIMMessage) data;
			TIMConversation target = message.getConversation();
			if (target != null && target.getType() == conversation.getType()
					&& TextUtils.equals(target.getPeer(), conversation.getPeer())) {
				view.showMessage(message);
				readMessages();
			}
		}
	}
}
