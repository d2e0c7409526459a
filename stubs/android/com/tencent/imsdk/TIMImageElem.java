// Stand-in for the Tencent IM SDK (not served by any registry): an image element, naming the
// local file to send and the level it is sent at (0 original, 1 compressed).
package com.tencent.imsdk;

public class TIMImageElem extends TIMElem {
    private String path;
    private int level;

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }

    /** Local path of the image file to send. */
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** 0 sends the original image, 1 a compressed one. */
    public void setLevel(int level) {
        this.level = level;
    }
}
