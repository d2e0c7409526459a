// Stand-in for the Tencent IM SDK (not served by any registry): a video element, a local video
// file, its cover picture (may be null) and its length in seconds.
package com.tencent.imsdk;

public class TIMVideoElem extends TIMElem {
    private String videoPath;
    private String snapshotPath;
    private long duration;

    @Override
    public TIMElemType getType() {
        return TIMElemType.Video;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    public void setSnapshotPath(String snapshotPath) {
        this.snapshotPath = snapshotPath;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
