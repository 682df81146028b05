/*
 * Runnable that calls start on a stored RoomSession when run, the same call that ReconnectTask
 * makes.
 */
package com.qiniu.droid.rtc.signalhandler;

final class StartTask implements Runnable {
    private final RoomSession session;

    private StartTask(RoomSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.start();
    }

    public static Runnable create(RoomSession session) {
        return new StartTask(session);
    }
}
