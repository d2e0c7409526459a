// Stand-in for the Tencent IM SDK (not served by any registry): a named group of friends.
package com.tencent.imsdk.ext.sns;

import java.util.List;

public class TIMFriendGroup {
    private final List<String> users;

    public TIMFriendGroup(List<String> users) {
        this.users = users;
    }

    /** The accounts of the friends in the group. */
    public List<String> getUsers() {
        return users;
    }
}
