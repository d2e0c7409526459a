// Stand-in for the Tencent IM SDK (not served by any registry): a conversation kept in memory by
// TIMManager. There is no server: a sent message is stored in the conversation and reported sent.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;
    private final List<TIMMessage> messages = new ArrayList<>();

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    /** The other party: a user id for C2C, a group id for Group. */
    public String getPeer() {
        return peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    /** Stores msg in this conversation and calls back onSuccess with it (onError if msg is null). */
    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> callback) {
        if (msg == null) {
            if (callback != null) {
                callback.onError(1, "message is null");
            }
            return;
        }
        synchronized (messages) {
            messages.add(msg);
        }
        if (callback != null) {
            callback.onSuccess(msg);
        }
    }
}
