// Stand-in for the Tencent IM SDK (not served by any registry): a pending request of a user to
// join a group, made at addTime (seconds since 1970).
package com.tencent.imsdk.ext.group;

public class TIMGroupPendencyItem {
    private final String groupId;
    private final String fromUser;
    private final long addTime;

    public TIMGroupPendencyItem(String groupId, String fromUser, long addTime) {
        this.groupId = groupId;
        this.fromUser = fromUser;
        this.addTime = addTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getFromUser() {
        return fromUser;
    }

    public long getAddTime() {
        return addTime;
    }
}
