// Stand-in for the Tencent IM SDK (not served by any registry): a message, an ordered list of
// elements. It belongs to a conversation once it has been sent or saved there.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TIMMessage {
    private static final AtomicLong nextId = new AtomicLong(1);

    private final List<TIMElem> elements = new ArrayList<>();
    private final long uniqueId = nextId.getAndIncrement();
    long timestamp = System.currentTimeMillis() / 1000;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    TIMConversation conversation;
    /** Who sent it: empty for a message made on this device. */
    private String sender = "";
    /** Made on this device, or marked read in its conversation. */
    boolean read = true;

    /** Appends an element; returns 0 on success, 1 when elem is null. */
    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elements.add(elem);
        return 0;
    }

    /** The element at index i, or null when there is none. */
    public TIMElem getElement(int i) {
        return i >= 0 && i < elements.size() ? elements.get(i) : null;
    }

    public int getElementCount() {
        return elements.size();
    }

    /** Unique in this process. */
    public long getMsgUniqueId() {
        return uniqueId;
    }

    /** The sender's account; empty for a message made on this device (no IM login gives it one). */
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender == null ? "" : sender;
    }

    /** Made on this device, that is, it has no other sender. */
    public boolean isSelf() {
        return sender.isEmpty();
    }

    public boolean isRead() {
        return read;
    }

    public TIMMessageStatus status() {
        return status;
    }

    /** Seconds since 1970: when it was made, then when it was sent. */
    public long timestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Takes it out of its conversation and marks it HasDeleted; false if it was never sent. */
    public boolean remove() {
        if (conversation == null) {
            return false;
        }
        synchronized (conversation.messages) {
            conversation.messages.remove(this);
        }
        status = TIMMessageStatus.HasDeleted;
        return true;
    }

    /** The conversation it was sent in, null before it is sent. */
    public TIMConversation getConversation() {
        return conversation;
    }
}
