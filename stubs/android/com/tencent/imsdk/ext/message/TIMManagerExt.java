// Stand-in for the Tencent IM SDK (not served by any registry): the conversation list of the
// in-memory TIMManager.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;

import java.util.List;

public class TIMManagerExt {
    private static final TIMManagerExt instance = new TIMManagerExt();

    private TIMManagerExt() {
    }

    public static TIMManagerExt getInstance() {
        return instance;
    }

    /** The conversations that hold at least one message. */
    public List<TIMConversation> getConversationList() {
        return TIMManager.getInstance().getConversationList();
    }

    /** Removes the conversation and its messages; false if there was none. */
    public boolean deleteConversation(TIMConversationType type, String peer) {
        return TIMManager.getInstance().deleteConversation(type, peer);
    }
}
