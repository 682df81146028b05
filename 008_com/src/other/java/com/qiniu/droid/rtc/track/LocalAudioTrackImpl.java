/*
 * Java side of a native local audio track. It keeps Java-side records of what it registered
 * elsewhere: a frame listener in an AudioFrameDispatcher, a native encrypt-listener handle, one
 * slot each for the music, effect and source mixers, and a list of wrapped generic filters. Filter
 * add and remove are synchronized on the track and change Java fields only when the native call
 * reports success. destroy undoes each registration and then calls the base destroy.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioEncryptListener;
import com.qiniu.droid.rtc.QNAudioFilter;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNLocalAudioTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioFrameDispatcher;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioFilter;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocalAudioTrackImpl extends LocalTrackImpl implements QNLocalAudioTrack {

    /**
     * Must be non-null before setAudioFrameListener, which uses it without a check; destroy
     * tolerates null.
     */
    public AudioFrameDispatcher frameDispatcher;
    /**
     * Wrappers created for plain filters; each holds the native handle that removal needs.
     */
    private final List<RTCAudioFilter> audioFilters = new ArrayList<>();
    private RTCAudioMusicMixer musicMixer;
    private RTCAudioEffectMixer effectMixer;
    private RTCAudioSourceMixer sourceMixer;
    private QNAudioFrameListener frameListener;
    /**
     * Native registration returned by nativeSetAudioEncryptListener; 0 means none is registered.
     */
    private long encryptListenerHandle;

    public LocalAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void setVolume(double volume) {
    }

    @Override
    public float getVolumeLevel() {
        // The volume level is 0 when the track is invalid.
        if (!isTrackValid()) {
            reportInvalidTrack();
            return 0;
        }
        return nativeGetVolume(getNativeTrack());
    }

    @Override
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "valid_listener", listener != null);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioFrameListener, data.toString()));

        // This method has no track-validity guard. A null listener detaches the current one and
        // clears the field.
        if (listener == null) {
            frameDispatcher.removeListener(frameListener);
            frameListener = null;
            return;
        }

        // The previous listener is removed before the new one is added, so the dispatcher holds at
        // most one listener from this track.
        if (frameListener != null) {
            frameDispatcher.removeListener(frameListener);
        }
        frameListener = listener;
        frameDispatcher.addListener(frameListener);
    }

    @Override
    public void setAudioEncryptListener(QNAudioEncryptListener listener) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        // Any existing native registration is always released first, so passing null simply
        // unregisters.
        if (encryptListenerHandle != 0) {
            nativeUnSetAudioEncryptListener(getNativeTrack(), encryptListenerHandle);
            encryptListenerHandle = 0;
        }
        if (listener != null) {
            encryptListenerHandle = nativeSetAudioEncryptListener(getNativeTrack(), listener);
        }
    }

    @Override
    public synchronized boolean addAudioFilter(QNAudioFilter filter) {
        if (!isTrackValid()) {
            return false;
        }
        // Mixers are recognized by concrete class and each fills a single slot; a successful add
        // replaces the stored reference for that type.
        if (filter instanceof RTCAudioMusicMixer) {
            if (((RTCAudioMusicMixer) filter).isValid()
                    && nativeAddAudioMusicMixer(getNativeTrack(), ((RTCAudioMusicMixer) filter).nativeHandle)) {
                musicMixer = (RTCAudioMusicMixer) filter;
                return true;
            }
        } else if (filter instanceof RTCAudioEffectMixer) {
            if (((RTCAudioEffectMixer) filter).isValid()
                    && nativeAddAudioEffectMixer(getNativeTrack(), ((RTCAudioEffectMixer) filter).nativeHandle)) {
                effectMixer = (RTCAudioEffectMixer) filter;
                return true;
            }
        } else if (filter instanceof RTCAudioSourceMixer) {
            if (((RTCAudioSourceMixer) filter).isValid()
                    && nativeAddAudioSourceMixer(getNativeTrack(), ((RTCAudioSourceMixer) filter).nativeHandle)) {
                sourceMixer = (RTCAudioSourceMixer) filter;
                return true;
            }
        } else {
            // Any other filter is wrapped in a new RTCAudioFilter, kept only if native code
            // accepts it; adding the same filter twice creates two wrappers.
            RTCAudioFilter targetAudioFilter = new RTCAudioFilter(filter);
            boolean added = nativeAddAudioFilter(getNativeTrack(), targetAudioFilter);
            if (added) {
                audioFilters.add(targetAudioFilter);
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean removeAudioFilter(QNAudioFilter filter) {
        if (!isTrackValid()) {
            return false;
        }
        // Mixers are matched by reference against the stored slots, not by type.
        if (filter == musicMixer) {
            if (musicMixer.isValid()
                    && nativeRemoveAudioMusicMixer(getNativeTrack(), musicMixer.nativeHandle)) {
                musicMixer = null;
                return true;
            }
        } else if (filter == effectMixer) {
            if (effectMixer.isValid()
                    && nativeRemoveAudioEffectMixer(getNativeTrack(), effectMixer.nativeHandle)) {
                effectMixer = null;
                return true;
            }
        } else if (filter == sourceMixer) {
            if (sourceMixer.isValid()
                    && nativeRemoveAudioSourceMixer(getNativeTrack(), sourceMixer.nativeHandle)) {
                sourceMixer = null;
                return true;
            }
        } else {
            RTCAudioFilter targetAudioFilter = null;
            // The first wrapper whose filter is the same object is chosen, so one call removes one
            // registration.
            for (RTCAudioFilter audioFilter : audioFilters) {
                if (audioFilter.filter == filter) {
                    targetAudioFilter = audioFilter;
                    break;
                }
            }

            if (targetAudioFilter != null) {
                boolean removed = nativeRemoveAudioFilter(getNativeTrack(), targetAudioFilter.nativeHandle);
                if (removed) {
                    audioFilters.remove(targetAudioFilter);
                    return true;
                }
            } else {
                // An unknown filter is only logged, and the method returns false.
                Logger.warn("No target QNAudioFilter found!");
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        // detach the audio frame listener from the dispatcher
        if (frameDispatcher != null && frameListener != null) {
            AudioFrameDispatcher dispatcher = frameDispatcher;
            QNAudioFrameListener listener = frameListener;
            // The listener is removed directly from the holder's list under the dispatcher's lock;
            // this is skipped if the holder is null.
            if (dispatcher.listenerHolder != null) {
                AudioFrameDispatcher.ListenerHolder holder = dispatcher.listenerHolder;
                synchronized (AudioFrameDispatcher.getLock(dispatcher)) {
                    holder.listeners.remove(listener);
                }
            }
            frameListener = null;
        }

        // clear native audio filters
        synchronized (this) {
            // Native results are ignored here; each valid mixer is detached and its slot cleared.
            if (musicMixer != null && musicMixer.isValid()) {
                nativeRemoveAudioMusicMixer(getNativeTrack(), musicMixer.nativeHandle);
                musicMixer = null;
            }
            if (effectMixer != null && effectMixer.isValid()) {
                nativeRemoveAudioEffectMixer(getNativeTrack(), effectMixer.nativeHandle);
                effectMixer = null;
            }
            if (sourceMixer != null && sourceMixer.isValid()) {
                nativeRemoveAudioSourceMixer(getNativeTrack(), sourceMixer.nativeHandle);
                sourceMixer = null;
            }
            // Every wrapped filter is removed natively, whatever the result, and then the list is
            // emptied.
            for (RTCAudioFilter audioFilter : audioFilters) {
                nativeRemoveAudioFilter(getNativeTrack(), audioFilter.nativeHandle);
            }
            audioFilters.clear();
        }

        // release the native encrypt listener registration
        if (encryptListenerHandle != 0) {
            nativeUnSetAudioEncryptListener(getNativeTrack(), encryptListenerHandle);
            encryptListenerHandle = 0;
        }

        // The base destroy runs last, after every removal above that still needs getNativeTrack.
        super.destroy();
    }

    private static native boolean nativeAddAudioFilter(long nativeHandle, RTCAudioFilter audioFilter);

    private static native boolean nativeRemoveAudioFilter(long nativeHandle, long nativeAudioFilterHandle);

    private static native boolean nativeAddAudioMusicMixer(long nativeHandle, long nativeAudioMusicMixerHandle);

    private static native boolean nativeRemoveAudioMusicMixer(long nativeHandle, long nativeAudioMusicMixerHandle);

    private static native boolean nativeAddAudioEffectMixer(long nativeHandle, long nativeAudioEffectMixerHandle);

    private static native boolean nativeRemoveAudioEffectMixer(long nativeHandle, long nativeAudioEffectMixerHandle);

    private static native boolean nativeAddAudioSourceMixer(long nativeHandle, long nativeAudioSourceMixerHandle);

    private static native boolean nativeRemoveAudioSourceMixer(long nativeHandle, long nativeAudioSourceMixerHandle);

    private static native float nativeGetVolume(long nativeHandle);

    private static native long nativeSetAudioEncryptListener(long nativeHandle, QNAudioEncryptListener listener);

    private static native void nativeUnSetAudioEncryptListener(long nativeHandle, long nativeListenerHandle);
}
