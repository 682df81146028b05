/*
 * Runnable that, despite its name, calls release on the captured signal client when run. It is
 * built through create.
 */
package com.qiniu.droid.rtc.signal;

final class ResetTask implements Runnable {
    private final SignalClient client;

    private ResetTask(SignalClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.release();
    }

    public static Runnable create(SignalClient client) {
        return new ResetTask(client);
    }
}
