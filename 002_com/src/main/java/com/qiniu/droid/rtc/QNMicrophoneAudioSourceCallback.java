package com.qiniu.droid.rtc;

import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * 麦克风音频数据回调接口。
 */
public interface QNMicrophoneAudioSourceCallback extends WebRtcAudioRecord.WebRtcAudioSourceCallback {
}
