/*
 * Runnable that calls retry on a stored PeerSession. It is built only through create and runs on
 * whichever thread executes it.
 */
package com.qiniu.droid.rtc.signalhandler;

final class RetryTask implements Runnable {
    private final PeerSession peer;

    private RetryTask(PeerSession peer) {
        this.peer = peer;
    }

    @Override
    public void run() {
        peer.retry();
    }

    public static Runnable create(PeerSession peer) {
        return new RetryTask(peer);
    }
}
