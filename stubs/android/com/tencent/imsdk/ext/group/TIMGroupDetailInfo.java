// Stand-in for the Tencent IM SDK (not served by any registry): the details of a group.
package com.tencent.imsdk.ext.group;

public class TIMGroupDetailInfo {
    private final String groupId;

    public TIMGroupDetailInfo(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
