package com.qiniu.droid.rtclocalrecord;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtclocalrecord.interfaces.QNLocalRecorderCallback;
import com.qiniu.droid.rtclocalrecord.interfaces.QNScreenShareCallback;

/**
 * RTC 录屏功能插件实现
 * 使用时可调用如下方法
 * startMediaRecorder 启动录屏
 * stopMediaRecorder 结束录屏
 * createScreenShareTrack 创建屏幕共享 Track
 * releaseScreenShareTrack 释放屏幕共享 Track
 */
public class QNRTCLocalRecordPlugin {

    /**
     * Every public method delegates to this one recorder, so recording and screen sharing share a
     * single state for the whole process.
     */
    private final QRecorder qRecorder = new QRecorder();

    /**
     * The holder class delays creating the instance until getInstance first runs, and class
     * initialization ensures it is created exactly once across threads.
     */
    private static class InstanceHolder {
        private static final QNRTCLocalRecordPlugin instance = new QNRTCLocalRecordPlugin();
    }

    public static QNRTCLocalRecordPlugin getInstance() {
        return QNRTCLocalRecordPlugin.InstanceHolder.instance;
    }

    /**
     * Private so that getInstance is the only way to get the plugin.
     */
    private QNRTCLocalRecordPlugin() {
    }

    /**
     * 启动录屏
     *
     * @param client       RTC 客户端
     * @param activity     调用录屏功能的 Activity
     * @param dirPath      录屏文件存储路径
     * @param fileName     录屏文件文件名
     * @param videoWidth   录屏宽度
     * @param videoHeight  录屏高度
     * @param fps          录屏帧率
     * @param bitrate      录屏码率
     * @param recorderCb   RTC 录屏回调
     */
    public void startMediaRecorder(QNRTCClient client, FragmentActivity activity, String dirPath, String fileName,
                                   int videoWidth, int videoHeight, int fps, int bitrate, QNLocalRecorderCallback recorderCb) {
        qRecorder.startMediaRecorder(client, activity, dirPath, fileName, videoWidth, videoHeight, fps, bitrate, recorderCb);
    }

    public void stopMediaRecorder(Context context, QNRTCClient client) {
        qRecorder.stopMediaRecorder(client);
    }

    /**
     * The track, or the failure, arrives through screenShareCallback rather than as a return
     * value.
     */
    public void createScreenShareTrack(FragmentActivity activity, QNCustomVideoTrackConfig customVideoTrackConfig, QNScreenShareCallback screenShareCallback){
        qRecorder.createScreenShareTrack(activity, customVideoTrackConfig, screenShareCallback);
    }

    public void releaseScreenShareTrack(Context context) {
        qRecorder.releaseScreenShareTrack(context);
    }
}
