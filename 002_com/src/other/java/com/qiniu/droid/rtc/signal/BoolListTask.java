/*
 * Holds a handler, a list and a flag, and when run passes the list and the unchanged flag to the
 * handler's updateList. Instances come from create.
 */
package com.qiniu.droid.rtc.signal;

import java.util.List;

final class BoolListTask implements Runnable {
    private final SignalHandler handler;
    private final List list;
    private final boolean flag;

    private BoolListTask(SignalHandler handler, List list, boolean flag) {
        this.handler = handler;
        this.list = list;
        this.flag = flag;
    }

    @Override
    public void run() {
        handler.updateList(list, flag);
    }

    public static Runnable create(SignalHandler handler, List list, boolean flag) {
        return new BoolListTask(handler, list, flag);
    }
}
