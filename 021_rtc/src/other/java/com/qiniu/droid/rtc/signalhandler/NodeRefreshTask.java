/*
 * Runnable that calls refresh on one PeerSession with a stored raw List. The list is kept by
 * reference, so changes made before run are seen.
 */
package com.qiniu.droid.rtc.signalhandler;

import java.util.List;

final class NodeRefreshTask implements Runnable {
    private final PeerSession peer;
    private final List peers;

    private NodeRefreshTask(PeerSession peer, List peers) {
        this.peer = peer;
        this.peers = peers;
    }

    @Override
    public void run() {
        peer.refresh(peers);
    }

    public static Runnable create(PeerSession peer, List peers) {
        return new NodeRefreshTask(peer, peers);
    }
}
