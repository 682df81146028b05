/*
 * Process-wide singleton that lazily builds one QRecorder and routes local recording and
 * screen-share requests through it. Each start call creates the recorder on first use, sized by
 * that call's width and height. Stop and release calls forward to it, then drop it once its screen
 * track is no longer started. An optional interrupt listener is bridged onto the screen track
 * whether it is set before or after the recorder exists.
 */
package com.qiniu.droid.rtclocalrecord;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtclocalrecord.interfaces.QNLocalRecorderCallback;
import com.qiniu.droid.rtclocalrecord.interfaces.QNScreenShareCallback;
import com.qiniu.droidavbox.avencoder.VideoEncodeParam;

public class QNRTCLocalRecordPlugin {

    /**
     * Null until a start call, and set back to null by the reset check.
     */
    private QRecorder qRecorder = null;

    private InterruptCallBack interruptCallBack = null;

    public void setInterruptCallBack(InterruptCallBack interruptCallBack) {
        this.interruptCallBack = interruptCallBack;
        if (qRecorder != null) {
            // Rebinds a recorder that already exists, so a listener set after start is still
            // reached; this lambda uses the parameter, not the field.
            qRecorder.getScreeTrack().setInterruptCall(() -> {
                if (interruptCallBack == null) {
                    return null;
                }
                interruptCallBack.onInterrupted();
                return null;
            });
        }
    }

    /**
     * The holder class builds the instance when it first loads, on the first call here.
     */
    public static QNRTCLocalRecordPlugin getInstance () {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private final static QNRTCLocalRecordPlugin instance = new QNRTCLocalRecordPlugin();
    }

    private QNRTCLocalRecordPlugin() {

    }

    /**
     * Size is fixed by the first call, e.g. starting at 720x1280 then at 1080x1920 keeps 720x1280
     * until a reset.
     */
    private void checkInitScreenCaptureService(int width, int height) {
        if (qRecorder == null) {
            qRecorder = new QRecorder(width, height);
            if (interruptCallBack != null) {
                // This lambda reads the field when it runs, so it follows later listener changes.
                qRecorder.getScreeTrack().setInterruptCall(() -> {
                    if (interruptCallBack == null) {
                        return null;
                    }
                    interruptCallBack.onInterrupted();
                    return null;
                });
            }
        }
    }

    /**
     * Keeps the recorder while its screen track is started; otherwise the next start builds a new
     * one with fresh sizes.
     */
    private void checkResetScreenCaptureService() {
        if (qRecorder != null && !qRecorder.getScreeTrack().isStart()) {
            qRecorder = null;
        }
    }

    /**
     * 开始采集
     */
    public void startMediaRecorder(QNRTCClient client, FragmentActivity activity, String fileDir, String fileName, int width, int height, int frameRate, int bitrate, QNLocalRecorderCallback callback) {
        checkInitScreenCaptureService(width, height);
        // Encode parameters use this call's sizes, even when a reused recorder was built with
        // other sizes.
        qRecorder.startMediaRecorder(client, activity, fileDir, fileName, new VideoEncodeParam(width, height, bitrate, frameRate), callback);
    }

    /**
     * 停止采集
     */
    public void stopMediaRecorder(Context context, QNRTCClient client) {
        if (qRecorder != null) {
            qRecorder.stopMediaRecorder(client);
        }
        checkResetScreenCaptureService();
    }

    /**
     * 开始采集
     */
    public void createScreenShareTrack(FragmentActivity activity, QNCustomVideoTrackConfig config, QNScreenShareCallback callback) {
        // Sizes come from the config's encoder settings, so the config must not be null.
        checkInitScreenCaptureService(config.getVideoEncoderConfig().getWidth(), config.getVideoEncoderConfig().getHeight());
        qRecorder.createScreenShareTrack(activity, config, callback);
    }

    /**
     * 停止采集
     */
    public void releaseScreenShareTrack(Context context) {
        if (qRecorder != null) {
            qRecorder.releaseScreenShareTrack();
        }
        checkResetScreenCaptureService();
    }

}
