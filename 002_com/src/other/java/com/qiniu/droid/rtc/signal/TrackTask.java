/*
 * Runnable that hands the captured track to the handler's handleTrack when it runs. Instances come
 * from create, as the constructor is private.
 */
package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.core.Track;

final class TrackTask implements Runnable {
    private final SignalHandler handler;
    private final Track track;

    private TrackTask(SignalHandler handler, Track track) {
        this.handler = handler;
        this.track = track;
    }

    @Override
    public void run() {
        handler.handleTrack(track);
    }

    public static Runnable create(SignalHandler handler, Track track) {
        return new TrackTask(handler, track);
    }
}
