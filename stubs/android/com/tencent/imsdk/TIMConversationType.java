// Stand-in for the Tencent IM SDK (not served by any registry): the kinds of conversation.
package com.tencent.imsdk;

public enum TIMConversationType {
    /** Not a valid conversation. */
    Invalid,
    /** One-to-one chat with another user. */
    C2C,
    /** Group chat. */
    Group,
    /** System notices. */
    System
}
