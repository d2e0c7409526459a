// Stand-in for the Tencent IM SDK (not served by any registry): sets when and by whom a message
// was sent, for messages rebuilt from chat history.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMMessage;

public class TIMMessageExt {
    private final TIMMessage message;

    public TIMMessageExt(TIMMessage message) {
        this.message = message;
    }

    /** Seconds since 1970. */
    public void setTimestamp(long timestamp) {
        message.setTimestamp(timestamp);
    }

    public void setSender(String sender) {
        message.setSender(sender);
    }
}
