/*
 * Runnable that runs the static PeerSession.resync with a stored peer and raw list. This defers
 * that call to whichever thread executes the task.
 */
package com.qiniu.droid.rtc.signalhandler;

import java.util.List;

final class ResyncTask implements Runnable {
    private final PeerSession peer;
    private final List peers;

    private ResyncTask(PeerSession peer, List peers) {
        this.peer = peer;
        this.peers = peers;
    }

    @Override
    public void run() {
        PeerSession.resync(peer, peers);
    }

    public static Runnable create(PeerSession peer, List peers) {
        return new ResyncTask(peer, peers);
    }
}
