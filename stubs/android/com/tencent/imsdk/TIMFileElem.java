// Stand-in for the Tencent IM SDK (not served by any registry): a file element, a local file and
// the name shown for it.
package com.tencent.imsdk;

public class TIMFileElem extends TIMElem {
    private String path;
    private String fileName;

    @Override
    public TIMElemType getType() {
        return TIMElemType.File;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
