/*
 * Runnable that calls stop on a stored RoomSession when run, the same call that ReleaseTask makes.
 */
package com.qiniu.droid.rtc.signalhandler;

final class StopTask implements Runnable {
    private final RoomSession session;

    private StopTask(RoomSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.stop();
    }

    public static Runnable create(RoomSession session) {
        return new StopTask(session);
    }
}
