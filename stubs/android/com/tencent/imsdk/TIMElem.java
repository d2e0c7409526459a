// Stand-in for the Tencent IM SDK (not served by any registry): one element (text, image, ...)
// of a message.
package com.tencent.imsdk;

public abstract class TIMElem {
    public abstract TIMElemType getType();
}
