/*
 * Wraps a native CDN relay-streaming client handle and routes its callbacks to the main thread.
 * The constructor takes a nonzero handle and registers this object as the native listener. It
 * keeps the returned listener handle so destroy can unregister it. start and stop reach native
 * code only while the client handle is nonzero. destroy unregisters the listener, frees the native
 * client and zeroes the handle, so any later start or stop only logs an error.
 */
package com.qiniu.droid.rtc;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.utils.Logger;

/**
 * QNCDNStreamingClient CDN 旁路推流客户端（连麦场景推流到指定的 CDN 地址）；
 * CDN 旁路推流的回调均在主线程中进行
 */
public class QNCDNStreamingClient implements QNCDNStreamingListener {

    private static final String TAG = "QNCDNStreamingClient";
    private final Handler mMainHandler;
    /**
     * Not final because destroy sets it to 0, which marks the instance as destroyed; start, stop
     * and destroy are synchronized on this object around every read and change of it.
     */
    private long nativeClient;
    /**
     * Handle returned when this object was registered as the native listener; destroy passes it
     * back together with the client handle.
     */
    private final long nativeCDNStreamingListener;
    /**
     * Read when each posted callback runs rather than when it is posted, so whichever listener is
     * set at that moment receives the event.
     */
    private QNCDNStreamingListener mCDNStreamingListener;

    QNCDNStreamingClient(long nativeClient) {
        if (nativeClient == 0) {
            throw new RuntimeException("Failed to create nativeClient!");
        }
        this.nativeClient = nativeClient;
        Logger.i(TAG, "QNCDNStreamingClient " + nativeClient);
        nativeCDNStreamingListener = nativeSetCDNStreamingListener(nativeClient, this);
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置 CDN 旁路推流监听器
     *
     * @param cdnStreamingListener CDN 旁路推流监听 {@link QNCDNStreamingListener}
     */
    public void setCDNStreamingListener(QNCDNStreamingListener cdnStreamingListener) {
        // Null is accepted; later callbacks are then dropped on the main thread.
        mCDNStreamingListener = cdnStreamingListener;
    }

    /**
     * 开始 CDN 旁路推流
     */
    public synchronized void start(QNCDNStreamingConfig streamingConfig) {
        if (!checkNativeHandle()) {
            return;
        }

        nativeStart(nativeClient, streamingConfig);
    }

    /**
     * 停止 CDN 旁路推流
     */
    public synchronized void stop() {
        if (!checkNativeHandle()) {
            return;
        }

        nativeStop(nativeClient);
    }


    /**
     * Returns whether the client handle is nonzero, logging an error when it is zero so the caller
     * can return without touching native code.
     */
    private boolean checkNativeHandle() {
        boolean isValidHandle = nativeClient != 0;
        if (!isValidHandle) {
            Logger.e(TAG, "Invalid native handle " + this + "; check !!!");
        }
        return isValidHandle;
    }

    /**
     * 销毁当前实例，一般用户不需要关心，SDK 内部会自行销毁
     */
    synchronized void destroy() {
        if (checkNativeHandle()) {
            // The listener is unregistered with the same client handle it was registered on,
            // before that client is destroyed.
            nativeUnsetCDNStreamingListener(nativeClient, nativeCDNStreamingListener);
            nativeDestroy(nativeClient);
            // Zeroing makes a second destroy call do nothing except write the log line.
            nativeClient = 0;
        }
        Logger.i(TAG, "destroy");
    }

    private static native long nativeSetCDNStreamingListener(long nativeClient,
                                                             QNCDNStreamingListener cdnStreamingListener);

    private static native void nativeUnsetCDNStreamingListener(long nativeClient, long cdnStreamingListener);

    private static native void nativeDestroy(long nativeClient);

    private static native void nativeStart(long nativeClient, QNCDNStreamingConfig streamingConfig);

    private static native void nativeStop(long nativeClient);

    @Override
    public void onCDNStreamingConnectionStateChanged(QNConnectionState connectionState, int code, String msg) {
        // Native callbacks can arrive on any thread; posting to the main looper gives every
        // listener call the main thread.
        mMainHandler.post(() -> {
            if (mCDNStreamingListener != null) {
                mCDNStreamingListener.onCDNStreamingConnectionStateChanged(connectionState, code, msg);
            }
        });
    }

    @Override
    public void onCDNStreamingStats(QNCDNStreamingStats cdnStreamingStats) {
        mMainHandler.post(() -> {
            if (mCDNStreamingListener != null) {
                mCDNStreamingListener.onCDNStreamingStats(cdnStreamingStats);
            }
        });
    }
}
