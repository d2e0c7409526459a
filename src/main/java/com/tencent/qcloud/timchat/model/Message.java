/*
 * Base class of the chat message kinds: it holds the wrapped IM message and supplies the row
 * drawing that every subclass uses. A subclass's showMessage first calls clearView, which picks
 * the left or right panel and resets the bubble. It then adds its own views through getBubbleView
 * and finishes with showStatus. setHasTime and setDesc only take effect if they are called before
 * drawing, because getBubbleView reads them.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvonor.supplier.activity.R;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 聊天消息的基类，包装一条 IM 消息，并把它画进聊天列表的一行
 */
public abstract class Message {

	/** 与上一条消息相隔超过这么多秒时，在消息上方显示时间 */
	private static final long TIME_GAP = 5 * 60;

	protected TIMMessage message;
	private boolean hasTime;
	private String desc;

	public TIMMessage getMessage() {
		return message;
	}

	/**
	 * 把消息内容画进聊天行
	 */
	public abstract void showMessage(ChatAdapter.ViewHolder viewHolder, Context context);

	/**
	 * 会话列表等处显示的消息摘要
	 */
	public abstract String getSummary();

	/**
	 * 把消息里的文件保存到本机；只有图片和文件消息有可保存的内容
	 */
	public void save() {
	}

	public boolean isSelf() {
		return message.isSelf();
	}

	public boolean isSendFail() {
		return message.status() == TIMMessageStatus.SendFail;
	}

	/**
	 * 从会话中删除这条消息
	 */
	public void remove() {
		message.remove();
	}

	/**
	 * @param previous 列表中的上一条消息，null 表示这是第一条：第一条或与上一条相隔较久时显示时间
	 */
	public void setHasTime(TIMMessage previous) {
		// Timestamps are in seconds, and the test is strict: messages exactly 300 seconds apart
		// show no time, while 301 seconds apart do.
		hasTime = previous == null || message.timestamp() - previous.timestamp() > TIME_GAP;
	}

	/**
	 * 显示在消息下方的说明（如发送失败的原因）
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * 按发送方显示左边或右边的一栏（连同时间和说明），返回该栏的气泡
	 */
	public RelativeLayout getBubbleView(ChatAdapter.ViewHolder viewHolder) {
		viewHolder.systemMessage.setVisibility(hasTime ? View.VISIBLE : View.GONE);
		// The stored timestamp is in seconds and Date takes milliseconds, so it is multiplied by
		// 1000.
		viewHolder.systemMessage.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
				.format(new Date(message.timestamp() * 1000)));
		// rightDesc is used on either side, and a null or empty desc hides it.
		viewHolder.rightDesc.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
		viewHolder.rightDesc.setText(desc);
		if (isSelf()) {
			viewHolder.leftPanel.setVisibility(View.GONE);
			viewHolder.rightPanel.setVisibility(View.VISIBLE);
			return viewHolder.rightMessage;
		}
		viewHolder.leftPanel.setVisibility(View.VISIBLE);
		viewHolder.rightPanel.setVisibility(View.GONE);
		return viewHolder.leftMessage;
	}

	/**
	 * 清空复用的行里上一条消息留下的内容，气泡恢复默认背景和边距
	 */
	public void clearView(ChatAdapter.ViewHolder viewHolder) {
		RelativeLayout bubble = getBubbleView(viewHolder);
		bubble.removeAllViews();
		bubble.setOnClickListener(null);
		// Own messages get the green bubble and others the white one. Subclasses set any click
		// listener after this reset.
		bubble.setBackgroundResource(isSelf() ? R.drawable.chat_buddle_green : R.drawable.chat_buddle_white);
	}

	/**
	 * 发送失败的消息旁显示错误图标
	 */
	public void showStatus(ChatAdapter.ViewHolder viewHolder) {
		// Called last, so the error icon reflects the message's status at draw time.
		viewHolder.error.setVisibility(isSendFail() ? View.VISIBLE : View.GONE);
	}
}
