/*
 * Runnable that calls connect on a stored PeerSession when run. It is built only through create,
 * so the connect is deferred to the executing thread.
 */
package com.qiniu.droid.rtc.signalhandler;

final class ConnectTask implements Runnable {
    private final PeerSession peer;

    private ConnectTask(PeerSession peer) {
        this.peer = peer;
    }

    @Override
    public void run() {
        peer.connect();
    }

    public static Runnable create(PeerSession peer) {
        return new ConnectTask(peer);
    }
}
