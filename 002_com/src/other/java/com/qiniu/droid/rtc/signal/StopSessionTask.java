/*
 * Runnable that calls stop on the captured signal handler when it runs, built through create.
 */
package com.qiniu.droid.rtc.signal;

final class StopSessionTask implements Runnable {
    private final SignalHandler handler;

    private StopSessionTask(SignalHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.stop();
    }

    public static Runnable create(SignalHandler handler) {
        return new StopSessionTask(handler);
    }
}
