/*
 * Runnable that passes the stored list to the session's handleSessions when run. The list is held
 * by reference and is not copied.
 */
package com.qiniu.droid.rtc.signal;

import java.util.List;

final class SessionListTask implements Runnable {
    private final SignalSession session;
    private final List list;

    private SessionListTask(SignalSession session, List list) {
        this.session = session;
        this.list = list;
    }

    @Override
    public void run() {
        session.handleSessions(list);
    }

    public static Runnable create(SignalSession session, List list) {
        return new SessionListTask(session, list);
    }
}
