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
            msg.read = true;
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
     * Stores msg here as received from sender (a sender of null or "" makes it this device's
     * own), read or not, keeping the messages in time order.
     */
    public void saveMessage(TIMMessage msg, String sender, boolean isRead) {
        synchronized (messages) {
            messages.remove(msg);
            int i = messages.size();
            while (i > 0 && messages.get(i - 1).timestamp > msg.timestamp) {
                i--;
            }
            messages.add(i, msg);
            msg.conversation = this;
            msg.setSender(sender);
            msg.read = isRead;
            msg.status = TIMMessageStatus.SendSucc;
        }
    }

    /** How many stored messages are not marked read yet. */
    public long getUnreadMessageNum() {
        long num = 0;
        synchronized (messages) {
            for (TIMMessage msg : messages) {
                if (!msg.read) {
                    num++;
                }
            }
        }
        return num;
    }

    /** Marks the messages up to last (all when last is null or not stored here) read. */
    public void setReadMessage(TIMMessage last, TIMCallBack callback) {
        synchronized (messages) {
            int end = last == null ? -1 : messages.indexOf(last);
            end = end < 0 ? messages.size() : end + 1;
            for (int i = 0; i < end; i++) {
                messages.get(i).read = true;
            }
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    boolean hasMessages() {
        synchronized (messages) {
            return !messages.isEmpty();
        }
    }
}
