/*
 * Local video track that routes frames from its RTCVideoTrackSource to a render view, a frame
 * listener or a native observer. It also sends SEI payloads through the superclass's native track
 * handle. play and setVideoFrameListener each report an API-fired platform event. The methods
 * dereference videoTrackSource, which this class never assigns, so it must be set before they run.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNLocalVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.HISPj7KHQ7;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.media.RTCVideoTrackSource;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.R7N8DF4OVS;

import org.json.JSONObject;
import org.webrtc.CalledByNative;
import org.webrtc.VideoSink;

public class LocalVideoTrackImpl extends LocalTrackImpl implements QNLocalVideoTrack {

    protected RTCVideoTrackSource videoTrackSource;

    public LocalVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void play(QNRenderView view) {
        // A null view detaches the current sink and returns before the event is reported.
        if (view == null) {
            videoTrackSource.a((VideoSink) null);
            return;
        }

        // A view of any other type leaves sink null, yet it still goes through HISPj7KHQ7.a and
        // the event is reported.
        VideoSink sink = null;
        if (view instanceof QNSurfaceView) {
            QNSurfaceView sv = (QNSurfaceView) view;
            sv.init(HISPj7KHQ7.c(), null);
            sink = sv;
        } else if (view instanceof QNTextureView) {
            QNTextureView tv = (QNTextureView) view;
            tv.init(HISPj7KHQ7.c(), null);
            sink = tv;
        }

        HISPj7KHQ7.a(view);

        videoTrackSource.a(sink);

        // 上报 api event
        QNRTCNative.a(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.Play));
    }

    @CalledByNative
    public void setNativeFrameObserver(long observer) {
        videoTrackSource.a(observer);
    }

    @Override
    public void sendSEI(String payload, int repeat_cnt) {
        // Delegates with a null uuid.
        sendSEI(payload, null, repeat_cnt);
    }

    @Override
    public void sendSEI(String payload,  byte[] uuid, int repeat_cnt) {
        // When a() is false, b() runs and nothing is sent.
        if (!a()) {
            b();
            return;
        }
        nativeSendSEI(getNativeTrack(), payload, uuid, repeat_cnt);
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        videoTrackSource.a(listener);

        // 上报 api event
        JSONObject extra = new JSONObject();
        // The event records only whether the listener is non-null.
        R7N8DF4OVS.a(extra, "valid_listener", listener != null);
        QNRTCNative.a(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVideoFrameListener, extra.toString()));
    }

    @Override
    public void destroy() {
        // The sink is cleared first, so no view stays attached while the later teardown steps run.
        videoTrackSource.a((VideoSink) null);
        videoTrackSource.c();
        super.destroy();
    }

    private static native void nativeSendSEI(long trackPtr, String payload, byte[] uuid, int repeat_cnt);
}
