/*
 * Runnable that passes the stored list to the handler's handleTrackList when run. The list is held
 * by reference and is not copied.
 */
package com.qiniu.droid.rtc.signal;

import java.util.List;

final class RefreshTask implements Runnable {
    private final SignalHandler handler;
    private final List list;

    private RefreshTask(SignalHandler handler, List list) {
        this.handler = handler;
        this.list = list;
    }

    @Override
    public void run() {
        handler.handleTrackList(list);
    }

    public static Runnable create(SignalHandler handler, List list) {
        return new RefreshTask(handler, list);
    }
}
