// Stand-in for the Tencent IM SDK (not served by any registry): one element (text, image, ...)
// of a message. Only the image element is used so far.
package com.tencent.imsdk;

public abstract class TIMElem {
}
