/*
 * A one-to-one or group conversation in the list, wrapping an IM SDK conversation keyed by its
 * peer. Each value is read on demand. The name comes from the friend cache, and the time and
 * summary from the last message the caller set. The unread count comes from the SDK, and the
 * avatar from the patient records in the local FinalDb database.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.text.TextUtils;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.activity.ChatActivity;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.ext.message.TIMConversationExt;

import net.tsz.afinal.FinalDb;

import java.util.List;

/**
 * 普通会话（单聊、群聊）
 */
public class NomalConversation extends Conversation {

	private final TIMConversation conversation;
	private Message lastMessage;

	public NomalConversation(TIMConversation conversation) {
		this.conversation = conversation;
		identify = conversation.getPeer();
	}

	public TIMConversationType getType() {
		return conversation.getType();
	}

	public void setLastMessage(Message lastMessage) {
		this.lastMessage = lastMessage;
	}

	/**
	 * 进入该会话的聊天界面
	 */
	public void navToDetail(Context context) {
		// The empty last argument passes no extra value to the chat screen.
		ChatActivity.navToChat(context, conversation.getPeer(), conversation.getType(), "");
	}

	/**
	 * 单聊对方（本地保存的患者）的头像地址；群聊或没有头像时返回 null
	 */
	public String getAvatarUrl() {
		if (getType() != TIMConversationType.C2C) {
			return null;
		}
		// The local database is opened on every call, with version 4 and the app's upgrade
		// listener.
		FinalDb finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4,
				new FinalDbUpdateListener());
		// Single quotes in the account are doubled so the value stays inside the quoted SQL
		// literal. The first matching patient is used.
		List<Patient> patients = finalDb.findAllByWhere(Patient.class, "accountNo = '" + identify.replace("'", "''") + "'");
		String pic = patients.isEmpty() ? null : patients.get(0).getPic();
		if (TextUtils.isEmpty(pic)) {
			return null;
		}
		// A picture value that already starts with "http" is used as it is. Any other value is
		// treated as a path and appended to the image host prefix.
		return pic.startsWith("http") ? pic : "http://image.vendor.example" + pic;
	}

	/**
	 * 好友备注名，不是好友时显示账号
	 */
	@Override
	public String getName() {
		FriendProfile profile = FriendshipInfo.getInstance().getProfile(identify);
		// A conversation with a non-friend shows the raw account.
		return profile == null ? identify : profile.getName();
	}

	@Override
	public long getLastMessageTime() {
		// With no last message set, the time is 0 and the summary is empty.
		return lastMessage == null ? 0 : lastMessage.getMessage().timestamp();
	}

	@Override
	public String getLastMessageSummary() {
		return lastMessage == null ? "" : lastMessage.getSummary();
	}

	@Override
	public long getUnreadNum() {
		return new TIMConversationExt(conversation).getUnreadMessageNum();
	}
}
