/*
 * Runnable that passes the stored list to the session's notifyList when run. The list is held by
 * reference and is not copied.
 */
package com.qiniu.droid.rtc.signal;

import java.util.List;

final class NotifyListTask implements Runnable {
    private final SignalSession session;
    private final List list;

    private NotifyListTask(SignalSession session, List list) {
        this.session = session;
        this.list = list;
    }

    @Override
    public void run() {
        session.notifyList(list);
    }

    public static Runnable create(SignalSession session, List list) {
        return new NotifyListTask(session, list);
    }
}
