/*
 * Immutable media URL that native playback reads back through getUrl.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public class QNMediaSource {
    public final String url;

    public QNMediaSource(String url) {
        this.url = url;
    }

    @CalledByNative
    public String getUrl() {
        return url;
    }

}
