// Stand-in for the Tencent IM SDK (not served by any registry): the kinds of message element.
package com.tencent.imsdk;

public enum TIMElemType {
    Text,
    Image,
    Sound,
    Video,
    File,
    Custom
}
