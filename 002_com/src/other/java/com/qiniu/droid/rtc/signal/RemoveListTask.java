/*
 * Runnable that passes the stored list to the session's removeList when run. The list is held by
 * reference and is not copied.
 */
package com.qiniu.droid.rtc.signal;

import java.util.List;

final class RemoveListTask implements Runnable {
    private final SignalSession session;
    private final List list;

    private RemoveListTask(SignalSession session, List list) {
        this.session = session;
        this.list = list;
    }

    @Override
    public void run() {
        session.removeList(list);
    }

    public static Runnable create(SignalSession session, List list) {
        return new RemoveListTask(session, list);
    }
}
