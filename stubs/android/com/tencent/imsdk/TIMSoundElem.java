// Stand-in for the Tencent IM SDK (not served by any registry): a voice element, a local audio
// file and its length in seconds.
package com.tencent.imsdk;

public class TIMSoundElem extends TIMElem {
    private String path;
    private long duration;

    @Override
    public TIMElemType getType() {
        return TIMElemType.Sound;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
