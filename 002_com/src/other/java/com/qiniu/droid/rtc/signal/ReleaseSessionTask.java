/*
 * Runnable that calls release on the captured signal handler when it runs, built through create.
 */
package com.qiniu.droid.rtc.signal;

final class ReleaseSessionTask implements Runnable {
    private final SignalHandler handler;

    private ReleaseSessionTask(SignalHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.release();
    }

    public static Runnable create(SignalHandler handler) {
        return new ReleaseSessionTask(handler);
    }
}
