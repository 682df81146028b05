/*
 * Collects every callback from the local-record plug-in into strings that tests and examples can
 * compare. It is one listener for recording, screen sharing, interruption and raw video frames.
 * Events go to events and frame summaries go to frames, in arrival order, and the track from
 * onCreateTrack is kept for the caller to use.
 */
package com.qiniu.droid.rtclocalrecord;

import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtclocalrecord.interfaces.QNLocalRecorderCallback;
import com.qiniu.droid.rtclocalrecord.interfaces.QNScreenShareCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes down each local-record callback it hears, one line each, for tests and examples to read;
 * the video frames it hears go to frames, with their size and the colour of their last pixel.
 */
public class RecordEvents implements QNLocalRecorderCallback, QNScreenShareCallback, InterruptCallBack, QNVideoFrameListener {
    public final List<String> events = new ArrayList<>();
    public final List<String> frames = new ArrayList<>();
    /**
     * This is the last track handed to onCreateTrack, and it stays null until that call.
     */
    public QNLocalTrack track;

    @Override
    public void onStart(String msg) {
        events.add("start " + msg);
    }

    @Override
    public void onStop() {
        events.add("stop");
    }

    @Override
    public void onCreateTrack(QNLocalTrack qnLocalTrack) {
        track = qnLocalTrack;
        // A null track is logged as "track null", so the event is still recorded.
        events.add("track " + (qnLocalTrack == null ? null : qnLocalTrack.getTrackID()));
    }

    @Override
    public void onError(int code, String errorMsg) {
        events.add("error " + code + " " + errorMsg);
    }

    @Override
    public void onInterrupted() {
        events.add("interrupted");
    }

    @Override
    public void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height, int rotation, long timestampNs) {
        // NV21 holds the Y plane's width*height bytes first, then interleaved V and U. So
        // data[ySize - 1] is the last Y byte, and the last two bytes are the last V and U. For
        // 90x64, Y is 5760 bytes and the whole array is 8640.
        int ySize = width * height;
        frames.add(type + " " + width + "x" + height + " " + data.length + " Y" + (data[ySize - 1] & 0xFF)
                + " V" + (data[data.length - 2] & 0xFF) + " U" + (data[data.length - 1] & 0xFF));
    }

    @Override
    public int onTextureFrameAvailable(int textureId, QNVideoFrameType type, int width, int height, int rotation, long timestampNs, float[] transformMatrix) {
        // The texture is handed back unchanged.
        return textureId;
    }
}
