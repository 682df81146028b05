/*
 * Runnable that calls stop on the captured session when it runs, built through create.
 */
package com.qiniu.droid.rtc.signal;

final class CloseListTask implements Runnable {
    private final SignalSession session;

    private CloseListTask(SignalSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.stop();
    }

    public static Runnable create(SignalSession session) {
        return new CloseListTask(session);
    }
}
