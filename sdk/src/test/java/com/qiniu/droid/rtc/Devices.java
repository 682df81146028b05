/*
 * Fetches private SDK objects by reflection so tests can act as the hardware. The audio callbacks
 * are read from the audio device module that RtcCore's audio manager holds. The camera observer is
 * reached by following the track's capturer chain. record and play build a buffer with pcm and
 * call the matching callback directly on the caller's thread, stamped with System.nanoTime.
 */
package com.qiniu.droid.rtc;

import android.hardware.Camera;

import com.qiniu.droid.rtc.core.RtcCore;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowCamera;
import org.webrtc.CapturerObserver;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Plays the devices under the program, which the stand-ins don't run: the audio device module's
 * record and playout threads (the PCM they hand to the callbacks the SDK gave the module, its
 * record error callback, the speaker mute the SDK set) and the camera (the capture listener its
 * capturer was given). Each is read, with field, from the object that holds it.
 */
public final class Devices {
    private Devices() {
    }

    /** Lists a front camera (0) and a back camera (1). */
    static void addCameras() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registering with ShadowCamera makes Camera report both ids, so the track sees a front
        // and a back camera.
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
    }

    static JavaAudioDeviceModule.AudioSourceCallback microphone() {
        return (JavaAudioDeviceModule.AudioSourceCallback) field(audioDeviceModule(), "microphoneAudioSourceCallback");
    }

    static JavaAudioDeviceModule.AudioRecordErrorCallback recordErrors() {
        return (JavaAudioDeviceModule.AudioRecordErrorCallback) field(audioDeviceModule(), "audioRecordErrorCallback");
    }

    /** One recorded 16-bit frame whose samples all hold value. */
    static ByteBuffer record(int samples, short value) {
        ByteBuffer frame = pcm(samples, value);
        // The byte count passed is the buffer capacity, samples * 2.
        microphone().onAudioSourceAvailable(frame, frame.capacity(), System.nanoTime());
        return frame;
    }

    /** One 16-bit frame about to be played, whose samples all hold value. */
    public static void play(int samples, short value, int sampleRate, int channels) {
        ByteBuffer frame = pcm(samples, value);
        JavaAudioDeviceModule.AudioDataCallback callback =
                (JavaAudioDeviceModule.AudioDataCallback) field(audioDeviceModule(), "playDataCallback");
        // Always reported as 16 bits; rate and channels are the caller's.
        callback.onAudioDataAvailable(frame, frame.capacity(), 16, sampleRate, channels, System.nanoTime());
    }

    static boolean speakerMute() {
        // The cast unboxes, so a null field would throw rather than return false.
        return (Boolean) field(audioDeviceModule(), "speakerMute");
    }

    static ByteBuffer pcm(int samples, short value) {
        ByteBuffer frame = ByteBuffer.allocateDirect(samples * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < samples; i++) {
            frame.putShort(value);
        }
        // Rewinding resets the position from the end of the puts to 0, so the reader sees every
        // sample.
        frame.rewind();
        return frame;
    }

    /** The capture listener of the camera the track's capturer opened. */
    static CapturerObserver camera(QNCameraVideoTrack track) {
        Object source = field(track, "mVideoSourceCamera");
        // The track's source holds a wrapper whose cameraCapturer field holds the capturer itself,
        // whose captureListener is the observer frames are fed into.
        Object camera = field(field(source, "cameraCapturer"), "cameraCapturer");
        return (CapturerObserver) field(camera, "captureListener");
    }

    static Object field(Object owner, String name) {
        // Walks from the runtime class up through its superclasses, so inherited fields are found;
        // the first class declaring the name wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                // Access failures become AssertionError, so the test fails right there instead of
                // continuing.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + owner.getClass());
    }

    private static JavaAudioDeviceModule audioDeviceModule() {
        return RtcCore.getAudioManager().getAudioDeviceModule();
    }
}
