// Stand-in for the Tencent IM SDK (not served by any registry): a message, an ordered list of
// elements. It belongs to a conversation once it has been sent there.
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

    /** Every message here is made on this device, and no IM login gives it an account: empty. */
    public String getSender() {
        return "";
    }

    /** Every message here is made on this device. */
    public boolean isSelf() {
        return true;
    }

    public TIMMessageStatus status() {
        return status;
    }

    /** Seconds since 1970: when it was made, then when it was sent. */
    public long timestamp() {
        return timestamp;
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
