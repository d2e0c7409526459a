// Stand-in for the Tencent IM SDK (not served by any registry): friend groups and friend
// requests. There is no friendship server here and the app adds no friends, so nobody has a
// friend group or a pending friend request: the lists come back empty.
package com.tencent.imsdk.ext.sns;

import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

public class TIMFriendshipManagerExt {
    private static final TIMFriendshipManagerExt instance = new TIMFriendshipManagerExt();

    private TIMFriendshipManagerExt() {
    }

    public static TIMFriendshipManagerExt getInstance() {
        return instance;
    }

    /** The friend groups with these names (all when names is null). */
    public void getFriendGroups(List<String> names, TIMValueCallBack<List<TIMFriendGroup>> callback) {
        callback.onSuccess(new ArrayList<TIMFriendGroup>());
    }

    /** The pending friend requests, newest first. */
    public void getFutureFriends(TIMValueCallBack<List<TIMFriendFutureItem>> callback) {
        callback.onSuccess(new ArrayList<TIMFriendFutureItem>());
    }
}
