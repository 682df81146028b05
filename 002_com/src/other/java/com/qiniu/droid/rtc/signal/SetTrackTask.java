/*
 * Runnable that hands the captured track to the client's setTrack when it runs. Instances come
 * from create, as the constructor is private.
 */
package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.core.Track;

final class SetTrackTask implements Runnable {
    private final SignalClient client;
    private final Track track;

    private SetTrackTask(SignalClient client, Track track) {
        this.client = client;
        this.track = track;
    }

    @Override
    public void run() {
        client.setTrack(track);
    }

    public static Runnable create(SignalClient client, Track track) {
        return new SetTrackTask(client, track);
    }
}
