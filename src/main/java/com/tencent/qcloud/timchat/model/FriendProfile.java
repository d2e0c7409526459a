package com.tencent.qcloud.timchat.model;

import android.text.TextUtils;

/**
 * 好友资料
 */
public class FriendProfile {

	private final String identify;
	private final String name;

	public FriendProfile(String identify, String name) {
		this.identify = identify;
		this.name = name;
	}

	/**
	 * 显示名称：有昵称用昵称，否则用账号
	 */
	public String getName() {
		return TextUtils.isEmpty(name) ? identify : name;
	}
}
