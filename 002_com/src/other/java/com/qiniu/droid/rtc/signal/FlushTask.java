package com.qiniu.droid.rtc.signal;

import java.util.List;

/**
 * Passes the captured list to session.handleList, the same call ApplyTask makes. The list is not
 * copied.
 */
final class FlushTask implements Runnable {
    private final SignalSession session;
    private final List list;

    private FlushTask(SignalSession session, List list) {
        this.session = session;
        this.list = list;
    }

    @Override
    public void run() {
        session.handleList(list);
    }

    public static Runnable create(SignalSession session, List list) {
        return new FlushTask(session, list);
    }
}
