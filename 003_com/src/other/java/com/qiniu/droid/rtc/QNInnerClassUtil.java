/*
 * Static factories that pass their arguments unchanged to the QNRTCClient and QNAudioMixer
 * constructors and return the new instance.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.engine.RtcEngine;

public class QNInnerClassUtil {
    public static QNRTCClient innerCreateRTCClient(RtcEngine rtcEngine, QNRTCClientConfig config, QNClientEventListener clientEventListener) {
        return new QNRTCClient(rtcEngine, config, clientEventListener);
    }

    public static QNAudioMixer innerCreateAudioMixer(String path, QNAudioMixerListener listener) {
        return new QNAudioMixer(path, listener);
    }
}
