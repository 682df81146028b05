/*
 * Runnable that closes the captured signal client when run, built through create.
 */
package com.qiniu.droid.rtc.signal;

final class CloseTask implements Runnable {
    private final SignalClient client;

    private CloseTask(SignalClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.close();
    }

    public static Runnable create(SignalClient client) {
        return new CloseTask(client);
    }
}
