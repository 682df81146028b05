/*
 * Runnable that closes a stored RoomSession when run. It is built only through create, so the
 * close happens on whichever thread runs it.
 */
package com.qiniu.droid.rtc.signalhandler;

final class CloseTask implements Runnable {
    private final RoomSession session;

    private CloseTask(RoomSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.close();
    }

    public static Runnable create(RoomSession session) {
        return new CloseTask(session);
    }
}
