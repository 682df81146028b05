/*
 * Runnable that calls release on the captured session when run, built through create.
 */
package com.qiniu.droid.rtc.signal;

final class ClearTask implements Runnable {
    private final SignalSession session;

    private ClearTask(SignalSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.release();
    }

    public static Runnable create(SignalSession session) {
        return new ClearTask(session);
    }
}
