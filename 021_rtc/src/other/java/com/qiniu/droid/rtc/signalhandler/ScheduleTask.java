/*
 * Runnable that runs the static PeerSession.schedule with a stored peer and raw list. This defers
 * that call to whichever thread executes the task.
 */
package com.qiniu.droid.rtc.signalhandler;

import java.util.List;

final class ScheduleTask implements Runnable {
    private final PeerSession peer;
    private final List peers;

    private ScheduleTask(PeerSession peer, List peers) {
        this.peer = peer;
        this.peers = peers;
    }

    @Override
    public void run() {
        PeerSession.schedule(peer, peers);
    }

    public static Runnable create(PeerSession peer, List peers) {
        return new ScheduleTask(peer, peers);
    }
}
