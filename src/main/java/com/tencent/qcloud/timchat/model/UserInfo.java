/*
 * Holds the current IM account and its login signature in one shared instance. Both stay null
 * until set, and nothing here clears them.
 */
package com.tencent.qcloud.timchat.model;

/**
 * 当前登录的 IM 用户（账号与登录签名），进程内单例
 */
public class UserInfo {

	private static final UserInfo ourInstance = new UserInfo();

	private String id;
	private String userSig;

	public static UserInfo getInstance() {
		return ourInstance;
	}

	private UserInfo() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserSig() {
		return userSig;
	}

	public void setUserSig(String userSig) {
		this.userSig = userSig;
	}
}
