package com.tencent.qcloud.timchat.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 当前登录用户的好友关系缓存，进程内单例
 */
public class FriendshipInfo {

	private static final FriendshipInfo ourInstance = new FriendshipInfo();

	private final Set<String> friends = new HashSet<>();

	public static FriendshipInfo getInstance() {
		return ourInstance;
	}

	private FriendshipInfo() {
	}

	/**
	 * 退出登录时调用：清除所有好友关系
	 */
	public synchronized void clear() {
		friends.clear();
	}
}
