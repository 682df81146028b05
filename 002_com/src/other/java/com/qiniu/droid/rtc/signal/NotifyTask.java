/*
 * Runnable that passes the stored list to the handler's notifyTracks when run. The list is held by
 * reference and is not copied.
 */
package com.qiniu.droid.rtc.signal;

import java.util.List;

final class NotifyTask implements Runnable {
    private final SignalHandler handler;
    private final List list;

    private NotifyTask(SignalHandler handler, List list) {
        this.handler = handler;
        this.list = list;
    }

    @Override
    public void run() {
        handler.notifyTracks(list);
    }

    public static Runnable create(SignalHandler handler, List list) {
        return new NotifyTask(handler, list);
    }
}
