// Stands in for the short-video SDK's internal class com.qiniu.droid.shortvideo.j.TaskExecutor:
// one worker thread with its own Looper that runs the tasks handed to it in order.
package com.qiniu.droid.shortvideo.j;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class TaskExecutor {
    private HandlerThread thread;
    private Handler handler;

    /**
     * @param name   the worker thread's name, or null for "TaskExecutor"
     * @param daemon whether the worker thread is a daemon thread
     */
    public void init(String name, boolean daemon) {
        thread = new HandlerThread(name != null ? name : "TaskExecutor");
        thread.setDaemon(daemon);
    }

    public void start() {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public boolean post(Runnable task) {
        return handler.post(task);
    }

    /** Queues the task like post; an exception it throws ends up in the returned Future. */
    public Future<?> submit(Runnable task) {
        FutureTask<Void> future = new FutureTask<>(task, null);
        handler.post(future);
        return future;
    }
}
