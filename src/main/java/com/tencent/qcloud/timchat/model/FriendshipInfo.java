/*
 * Keeps the signed-in user's friends as a map from account to profile, in one shared instance.
 * refresh asks the IM SDK for the friend groups. Its success callback then rebuilds the map under
 * the instance lock, which isFriend, getProfile and clear also take, so a lookup waits for a
 * rebuild to finish. Until the first successful refresh the map is empty and every lookup misses.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.sns.TIMFriendGroup;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 当前登录用户的好友关系缓存（账号 -> 好友资料），进程内单例
 */
public class FriendshipInfo {

	private static final FriendshipInfo ourInstance = new FriendshipInfo();

	private final Map<String, FriendProfile> friends = new HashMap<>();

	public static FriendshipInfo getInstance() {
		return ourInstance;
	}

	private FriendshipInfo() {
	}

	public synchronized boolean isFriend(String identify) {
		return friends.containsKey(identify);
	}

	/**
	 * @return 好友资料，不是好友时返回 null
	 */
	public synchronized FriendProfile getProfile(String identify) {
		return friends.get(identify);
	}

	/**
	 * 按 IM 好友分组重新读取所有好友
	 */
	public void refresh() {
		TIMFriendshipManagerExt.getInstance().getFriendGroups(null, new TIMValueCallBack<List<TIMFriendGroup>>() {
			@Override
			public void onError(int code, String desc) {
			}

			@Override
			public void onSuccess(List<TIMFriendGroup> groups) {
				synchronized (FriendshipInfo.this) {
					// Clearing before refilling drops accounts that are no longer in any group.
					friends.clear();
					for (TIMFriendGroup group : groups) {
						for (String user : group.getUsers()) {
							// A user listed in several groups is stored once, with the later
							// group's entry replacing the earlier one. The profile gets the
							// account and null for its second argument.
							friends.put(user, new FriendProfile(user, null));
						}
					}
				}
			}
		});
	}

	/**
	 * 退出登录时调用：清除所有好友关系
	 */
	public synchronized void clear() {
		friends.clear();
	}
}
