// Stand-in for the Tencent IM SDK (not served by any registry): a pending friend request from
// identifier, made at addTime (seconds since 1970).
package com.tencent.imsdk.ext.sns;

public class TIMFriendFutureItem {
    private final String identifier;
    private final long addTime;

    public TIMFriendFutureItem(String identifier, long addTime) {
        this.identifier = identifier;
        this.addTime = addTime;
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getAddTime() {
        return addTime;
    }
}
