/*
 * Runnable that calls release on the captured signal client when run, built through create.
 */
package com.qiniu.droid.rtc.signal;

final class ReleaseTask implements Runnable {
    private final SignalClient client;

    private ReleaseTask(SignalClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.release();
    }

    public static Runnable create(SignalClient client) {
        return new ReleaseTask(client);
    }
}
