// Stand-in for the Tencent IM SDK (not served by any registry): a conversation kept in memory by
// TIMManager. There is no server: a sent message is stored in the conversation and reported sent.
package com.tencent.imsdk;

import com.tencent.imsdk.ext.message.TIMMessageDraft;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;
    /** Oldest first. */
    final List<TIMMessage> messages = new ArrayList<>();
    private TIMMessageDraft draft;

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

    /**
     * Stores msg in this conversation (once: sending it again only marks it sent anew) and calls
     * back onSuccess with it (onError if msg is null).
     */
    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> callback) {
        if (msg == null) {
            if (callback != null) {
                callback.onError(1, "message is null");
            }
            return;
        }
        synchronized (messages) {
            messages.remove(msg);
            messages.add(msg);
            msg.conversation = this;
            msg.status = TIMMessageStatus.SendSucc;
            msg.timestamp = System.currentTimeMillis() / 1000;
        }
        if (callback != null) {
            callback.onSuccess(msg);
        }
    }

    /**
     * Calls back with at most count messages older than last (the latest ones when last is null;
     * none when last is not stored here), newest first.
     */
    public void getMessage(int count, TIMMessage last, TIMValueCallBack<List<TIMMessage>> callback) {
        List<TIMMessage> result = new ArrayList<>();
        synchronized (messages) {
            int end = last == null ? messages.size() : messages.indexOf(last);
            for (int i = end - 1; i >= 0 && result.size() < count; i--) {
                result.add(messages.get(i));
            }
        }
        callback.onSuccess(result);
    }

    /** Keeps draft as the unsent input of this conversation; null clears it. */
    public synchronized void setDraft(TIMMessageDraft draft) {
        this.draft = draft;
    }

    /** The stored draft, or null. */
    public synchronized TIMMessageDraft getDraft() {
        return draft;
    }

    /**
     * Marks the messages up to last (all when null) read. Every message here is made on this
     * device, so none is unread: it only reports success.
     */
    public void setReadMessage(TIMMessage last, TIMCallBack callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
