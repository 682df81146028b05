/*
 * Runnable that calls stop on a stored RoomSession when run, the same call that StopTask makes.
 */
package com.qiniu.droid.rtc.signalhandler;

final class ReleaseTask implements Runnable {
    private final RoomSession session;

    private ReleaseTask(RoomSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.stop();
    }

    public static Runnable create(RoomSession session) {
        return new ReleaseTask(session);
    }
}
