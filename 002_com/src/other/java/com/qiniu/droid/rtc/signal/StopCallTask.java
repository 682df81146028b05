/*
 * Runnable that calls stop on the captured signal client when run, built through create.
 */
package com.qiniu.droid.rtc.signal;

final class StopCallTask implements Runnable {
    private final SignalClient client;

    private StopCallTask(SignalClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.stop();
    }

    public static Runnable create(SignalClient client) {
        return new StopCallTask(client);
    }
}
