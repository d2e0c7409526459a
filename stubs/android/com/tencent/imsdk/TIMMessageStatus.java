// Stand-in for the Tencent IM SDK (not served by any registry): where a message is in its life.
package com.tencent.imsdk;

public enum TIMMessageStatus {
    /** Made on this device, not sent yet. */
    Sending,
    SendSucc,
    SendFail,
    /** Removed from its conversation. */
    HasDeleted
}
