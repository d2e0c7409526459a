package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.ext.message.TIMMessageDraft;

import java.util.List;

/**
 * 聊天界面：ChatPresenter 把消息交给它显示，ChatInput 把用户操作交给它处理
 */
public interface ChatView {

	/** 显示一条新消息；null 表示只刷新列表 */
	void showMessage(TIMMessage message);

	/** 显示一批较早的消息，最新的在前 */
	void showMessage(List<TIMMessage> messages);

	void clearAllMessage();

	void onSendMessageSuccess(TIMMessage message);

	void onSendMessageFail(int code, String desc, TIMMessage message);

	void sendImage();

	void sendPhoto();

	void sendText();

	void sendFile();

	void startSendVoice();

	void endSendVoice();

	void cancelSendVoice();

	void sendVideo(String videoPath);

	/** 显示会话里保存的草稿 */
	void showDraft(TIMMessageDraft draft);

	/** 正在输入 */
	void sending();
}
