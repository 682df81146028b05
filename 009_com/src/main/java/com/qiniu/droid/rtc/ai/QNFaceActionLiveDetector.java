/*
 * Public front for action liveness detection that forwards every call to its own
 * QNFaceActionLiveDetectorImpl, created with the detector. Results come back asynchronously
 * through the two nested callback interfaces.
 */
package com.qiniu.droid.rtc.ai;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.ai.core.QNFaceActionLiveDetectorImpl;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCode;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCodeParam;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveParam;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActionLive;

/**
 * Action liveness: getRequestCode gives the actions to perform, start records the video track
 * while they are performed, commit sends the recording and gives the verdict; cancel drops it.
 */
public class QNFaceActionLiveDetector {
    private final QNFaceActionLiveDetectorImpl impl = new QNFaceActionLiveDetectorImpl();

    public void getRequestCode(QNFaceActLiveCodeParam param, QNFaceActionLiveCodeCallback callback) {
        // A null param is replaced with a default-built one; start passes its param through as
        // given.
        impl.getRequestCode(param == null ? new QNFaceActLiveCodeParam() : param, callback);
    }

    public void start(QNTrack videoTrack, QNFaceActLiveParam param) {
        impl.start(videoTrack, param);
    }

    public void commit(QNFaceActionLiveCallback callback) {
        impl.commit(callback);
    }

    public void cancel() {
        impl.cancel();
    }

    /**
     * Receives the action code that getRequestCode fetched.
     */
    public interface QNFaceActionLiveCodeCallback {
        void onResult(QNFaceActLiveCode faceActLiveCode);
    }

    /**
     * Receives the verdict that commit produces.
     */
    public interface QNFaceActionLiveCallback {
        void onResult(QNFaceActionLive faceActionLive);
    }
}
