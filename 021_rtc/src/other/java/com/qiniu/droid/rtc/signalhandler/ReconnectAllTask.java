/*
 * Runnable that runs the static PeerSession.reconnectAll with a stored peer and raw list. This
 * defers that call to whichever thread executes the task.
 */
package com.qiniu.droid.rtc.signalhandler;

import java.util.List;

final class ReconnectAllTask implements Runnable {
    private final PeerSession peer;
    private final List peers;

    private ReconnectAllTask(PeerSession peer, List peers) {
        this.peer = peer;
        this.peers = peers;
    }

    @Override
    public void run() {
        PeerSession.reconnectAll(peer, peers);
    }

    public static Runnable create(PeerSession peer, List peers) {
        return new ReconnectAllTask(peer, peers);
    }
}
