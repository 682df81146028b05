/*
 * Wraps creation and destruction of the RTC client, CDN streaming client, audio mixer and media
 * player in public static calls. A create method builds the Java object around a native handle, or
 * for the mixer around a stream id and listener. A destroy method calls the object's destroy. Only
 * innerDestroyMediaPlayer accepts null; the others call destroy on their argument directly.
 */
package com.qiniu.droid.rtc;

/**
 * Static helpers that call the package's constructors and destroy methods for clients, the mixer
 * and the player built around native handles.
 */
public class QNInnerClassUtil {
    public static QNRTCClient innerCreateRTCClient(long nativeHandle) {
        return new QNRTCClient(nativeHandle);
    }

    public static void innerDestroyClient(QNRTCClient client) {
        client.destroy();
    }

    public static void innerDestroyClient(QNCDNStreamingClient client) {
        client.destroy();
    }

    public static QNCDNStreamingClient innerCreateCDNClient(long nativeHandle) {
        return new QNCDNStreamingClient(nativeHandle);
    }

    public static void innerDestroyCDNClient(QNCDNStreamingClient client) {
        client.destroy();
    }

    public static QNAudioMixer innerCreateAudioMixer(String mixStreamId, QNAudioMixerListener mixerListener) {
        return new QNAudioMixer(mixStreamId, mixerListener);
    }

    public static QNMediaPlayer innerCreateMediaPlayer(long nativeHandle) {
        return new QNMediaPlayer(nativeHandle);
    }

    public static void innerDestroyMediaPlayer(QNMediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.destroy();
        }
    }
}
