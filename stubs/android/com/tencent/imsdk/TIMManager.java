// Stand-in for the Tencent IM SDK (not served by any registry): the IM entry point, kept in
// memory. Conversations are created on demand and hold what is sent in them; logout always
// succeeds and drops the conversations of the session. No IM login is called in this build, so
// there is no logged-in user to clear beyond that. Offline push is not part of this build.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TIMManager {
    private static TIMManager instance;

    private final Map<String, TIMConversation> conversations = new HashMap<>();

    private TIMManager() {
    }

    public static synchronized TIMManager getInstance() {
        if (instance == null) {
            instance = new TIMManager();
        }
        return instance;
    }

    /** The conversation of this type with peer, created the first time it is asked for. */
    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        String key = type + "/" + peer;
        TIMConversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new TIMConversation(type, peer);
            conversations.put(key, conversation);
        }
        return conversation;
    }

    /** The conversations that hold at least one message. */
    public synchronized List<TIMConversation> getConversationList() {
        List<TIMConversation> list = new ArrayList<>();
        for (TIMConversation conversation : conversations.values()) {
            if (conversation.hasMessages()) {
                list.add(conversation);
            }
        }
        return list;
    }

    /** Forgets the conversation of this type with peer and its messages; false if there was none. */
    public synchronized boolean deleteConversation(TIMConversationType type, String peer) {
        return conversations.remove(type + "/" + peer) != null;
    }

    /**
     * Would register the device's push token for offline messages: there is no push server here,
     * so it only reports success.
     */
    public void setOfflinePushToken(TIMOfflinePushToken token, TIMCallBack callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** Ends the session: forgets its conversations, then calls back onSuccess. */
    public void logout(TIMCallBack callback) {
        synchronized (this) {
            conversations.clear();
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
