// Stands in for WebRTC's Java API class org.webrtc.ThreadUtils.
package org.webrtc;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Thread helpers.
 */
public class ThreadUtils {

    /** Checks calls come on one thread (the callers only make one; no check is asked here). */
    public static class ThreadChecker {
    }

    /**
     * Runs callable on the handler's thread, ahead of what is queued, and waits for its result;
     * interrupts while waiting are deferred until it returns. Runs it directly when already on
     * that thread.
     */
    public static <V> V invokeAtFrontUninterruptibly(final Handler handler, final Callable<V> callable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        final CountDownLatch barrier = new CountDownLatch(1);
        handler.postAtFrontOfQueue(() -> {
            try {
                result[0] = callable.call();
            } catch (Exception e) {
                failure[0] = e;
            }
            barrier.countDown();
        });
        boolean wasInterrupted = false;
        while (true) {
            try {
                barrier.await();
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
            }
        }
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            final RuntimeException runtimeException = new RuntimeException(failure[0]);
            // Only the inner exception's trace is kept here; the public class joins it with the
            // waiting caller's trace.
            runtimeException.setStackTrace(failure[0].getStackTrace());
            throw runtimeException;
        }
        @SuppressWarnings("unchecked")
        V value = (V) result[0];
        return value;
    }

    public static void invokeAtFrontUninterruptibly(final Handler handler, final Runnable runner) {
        invokeAtFrontUninterruptibly(handler, () -> {
            runner.run();
            return null;
        });
    }
}
