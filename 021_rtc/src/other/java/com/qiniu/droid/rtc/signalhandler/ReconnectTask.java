/*
 * Runnable that calls start on a stored RoomSession when run, the same call that StartTask makes.
 */
package com.qiniu.droid.rtc.signalhandler;

final class ReconnectTask implements Runnable {
    private final RoomSession session;

    private ReconnectTask(RoomSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.start();
    }

    public static Runnable create(RoomSession session) {
        return new ReconnectTask(session);
    }
}
