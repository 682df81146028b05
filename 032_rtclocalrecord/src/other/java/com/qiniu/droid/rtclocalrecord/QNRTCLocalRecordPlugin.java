package com.qiniu.droid.rtclocalrecord;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtclocalrecord.interfaces.QNLocalRecorderCallback;
import com.qiniu.droid.rtclocalrecord.interfaces.QNScreenShareCallback;
import com.qiniuavbox.avencoder.VideoEncodeParam;

/**
 * Process-wide singleton that shares one QRecorder between local recording and screen sharing, so
 * both features use the same screen track.
 */
public class QNRTCLocalRecordPlugin {
    private QRecorder qRecorder = null;

    /**
     * 实例化接口
     */
    public static QNRTCLocalRecordPlugin getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is initialised only on the first getInstance call, and the JVM makes that
     * initialisation thread-safe without locking.
     */
    private static class InstanceHolder {
        private static final QNRTCLocalRecordPlugin instance = new QNRTCLocalRecordPlugin();
    }

    private QNRTCLocalRecordPlugin() {
    }

    /**
     * 校验初始化截屏服务
     *
     * @param previewWidth  预览宽
     * @param previewHeight 预览高
     */
    private void checkInitScreenCaptureService(int previewWidth, int previewHeight) {
        // The first caller's size fixes the recorder; later calls with other sizes reuse it
        // unchanged until it is reset.
        if (qRecorder == null) {
            qRecorder = new QRecorder(previewWidth, previewHeight);
        }
    }

    /**
     * 校验是否重置当前截屏服务
     */
    private void checkResetScreenCaptureService() {
        if (qRecorder != null) {
            // The recorder is dropped only when its screen track is not started, so stopping one
            // feature keeps it alive while the other still runs.
            if (!qRecorder.getScreeTrack().isStart()) {
                qRecorder = null;
            }
        }
    }

    /**
     * 录屏本地文件
     *
     * @param qnrtcClient    qnRtcClient
     * @param activity       activity
     * @param dirPath        voide filepath
     * @param fileName       voide name
     * @param previewWidth   preview width
     * @param previewHeight  preview height
     * @param fps            fps
     * @param bitrateKbps    bitrate
     * @param localRecorderCallback qlocalRecorderCallback
     */
    public void startMediaRecorder(QNRTCClient qnrtcClient, FragmentActivity activity, final String dirPath,
                                   final String fileName, int previewWidth, int previewHeight, int fps, int bitrateKbps,
                                   final QNLocalRecorderCallback localRecorderCallback) {

        checkInitScreenCaptureService(previewWidth, previewHeight);

        qRecorder.startMediaRecorder(qnrtcClient, activity, dirPath, fileName, new VideoEncodeParam(previewWidth,
                previewHeight, bitrateKbps, fps), localRecorderCallback);
    }

    /**
     * 停止录屏并保存文件
     *
     * @param activity      activity
     * @param qnrtcClient   qnRtcClient
     */
    public void stopMediaRecorder(Context activity, QNRTCClient qnrtcClient) {
        // Must follow a start or create call; otherwise qRecorder is null and this throws.
        qRecorder.stopMediaRecorder(qnrtcClient);

        checkResetScreenCaptureService();
    }


    /**
     * 创建 ScreenShareTrack
     *
     * @param activity                 activity
     * @param qnCustomVideoTrackConfig custom video track config
     * @param screenShareCallback      screenShare Callback
     */
    public void createScreenShareTrack(FragmentActivity activity, QNCustomVideoTrackConfig qnCustomVideoTrackConfig, QNScreenShareCallback screenShareCallback) {
        // The recorder size comes from the track's encode format, not from a preview size.
        checkInitScreenCaptureService(qnCustomVideoTrackConfig.getVideoEncodeFormat().width,
                qnCustomVideoTrackConfig.getVideoEncodeFormat().height);
        qRecorder.createScreenShareTrack(activity, qnCustomVideoTrackConfig, screenShareCallback);
    }

    /**
     * 停止 ScreenShareTrack
     *
     * @param activity        activity
     */
    public void releaseScreenShareTrack(Context activity) {
        qRecorder.releaseScreenShareTrack();

        checkResetScreenCaptureService();

    }

}
