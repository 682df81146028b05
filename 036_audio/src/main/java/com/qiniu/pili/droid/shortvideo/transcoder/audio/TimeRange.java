package com.qiniu.pili.droid.shortvideo.transcoder.audio;

public class TimeRange {
    private final long startMs;
    private final long endMs;

    public TimeRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }
}
