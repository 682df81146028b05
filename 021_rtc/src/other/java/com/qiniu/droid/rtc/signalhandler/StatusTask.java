/*
 * Runnable that passes a stored RoomSession and SignalResult to the static
 * RoomSession.handleResult when run. This lets a result be handled later on the executing thread.
 */
package com.qiniu.droid.rtc.signalhandler;

import com.qiniu.droid.rtc.common.SignalResult;

final class StatusTask implements Runnable {
    private final RoomSession session;
    private final SignalResult result;

    private StatusTask(RoomSession session, SignalResult result) {
        this.session = session;
        this.result = result;
    }

    @Override
    public void run() {
        RoomSession.handleResult(session, result);
    }

    public static Runnable create(RoomSession session, SignalResult result) {
        return new StatusTask(session, result);
    }
}
