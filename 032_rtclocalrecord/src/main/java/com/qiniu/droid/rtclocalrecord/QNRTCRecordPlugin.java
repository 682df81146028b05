/*
 * Static entry point that forwards recording and screen-share calls to one QRecorder held in a
 * static field. initScreenCaptureService must run first, because every other method dereferences
 * that field without a null check.
 */
package com.qiniu.droid.rtclocalrecord;

import androidx.fragment.app.FragmentActivity;

import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtclocalrecord.interfaces.QNLocalRecorderCallback;
import com.qiniu.droid.rtclocalrecord.interfaces.QNScreenShareCallback;
import com.qiniu.droidavbox.avencoder.VideoEncodeParam;

public class QNRTCRecordPlugin {
    /**
     * Null until initScreenCaptureService runs, and shared by every caller in the process.
     */
    private static QRecorder qRecorder = null;

    public static void initScreenCaptureService(int previewWidth, int previewHeight) {
        // Each call replaces the previous recorder, so a later call drops the reference to any
        // recorder still recording or sharing.
        qRecorder = new QRecorder(previewWidth, previewHeight);
    }

    public static void startMediaRecorder(QNRTCClient qnrtcClient, FragmentActivity activity, final String dirPath,
                                          final String fileName, final VideoEncodeParam encodeParam,
                                          final QNLocalRecorderCallback localRecorderCallback) {
        // Throws NullPointerException if initScreenCaptureService has not been called.
        qRecorder.startMediaRecorder(qnrtcClient, activity, dirPath, fileName, encodeParam, localRecorderCallback);
    }

    public static void stopMediaRecorder(QNRTCClient qnrtcClient) {
        qRecorder.stopMediaRecorder(qnrtcClient);
    }


    public static void createRTCScreenShareTrack(FragmentActivity activity, QNCustomVideoTrackConfig qnCustomVideoTrackConfig, QNScreenShareCallback screenShareCallback) {
        qRecorder.createScreenShareTrack(activity, qnCustomVideoTrackConfig, screenShareCallback);
    }

    public static void releaseRTCScreenShareTrack() {
        qRecorder.releaseScreenShareTrack();
    }

}
