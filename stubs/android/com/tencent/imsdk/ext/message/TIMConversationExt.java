// Stand-in for the Tencent IM SDK (not served by any registry): unread count and saving of
// received messages for one in-memory conversation.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;

public class TIMConversationExt {
    private final TIMConversation conversation;

    public TIMConversationExt(TIMConversation conversation) {
        this.conversation = conversation;
    }

    /** How many messages of the conversation are not marked read yet. */
    public long getUnreadMessageNum() {
        return conversation.getUnreadMessageNum();
    }

    /** Stores msg in the conversation as received from sender, read or not. */
    public void saveMessage(TIMMessage msg, String sender, boolean isRead) {
        conversation.saveMessage(msg, sender, isRead);
    }
}
