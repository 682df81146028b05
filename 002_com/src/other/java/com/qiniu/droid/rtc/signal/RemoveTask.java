/*
 * Runnable that passes the stored list to the handler's removeTracks when run. The list is held by
 * reference and is not copied.
 */
package com.qiniu.droid.rtc.signal;

import java.util.List;

final class RemoveTask implements Runnable {
    private final SignalHandler handler;
    private final List list;

    private RemoveTask(SignalHandler handler, List list) {
        this.handler = handler;
        this.list = list;
    }

    @Override
    public void run() {
        handler.removeTracks(list);
    }

    public static Runnable create(SignalHandler handler, List list) {
        return new RemoveTask(handler, list);
    }
}
