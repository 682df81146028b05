package com.qiniu.droid.rtclocalrecord;

import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtclocalrecord.interfaces.QNLocalRecorderCallback;
import com.qiniu.droid.rtclocalrecord.interfaces.QNScreenShareCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes down each local-record callback it hears, one line each, for tests and examples to read.
 */
public class RecordEvents implements QNLocalRecorderCallback, QNScreenShareCallback, InterruptCallBack {
    public final List<String> events = new ArrayList<>();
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
}
