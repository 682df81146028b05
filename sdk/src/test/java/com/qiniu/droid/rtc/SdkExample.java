/*
 * Walks the public SDK end to end in one test and prints a line for each step, so the output reads
 * as a usage guide. run() calls the parts in a fixed order. start() initialises QNRTC and makes
 * the client, and localTracks() makes the microphone and custom video tracks that client(),
 * audio() and otherVersions() reuse. reporting() uploads the log file that start() named. Every
 * SDK callback goes to one proxy, callbacks, which writes each call as text into heard, and take()
 * empties heard so each printed line shows only what one step produced.
 */
package com.qiniu.droid.rtc;

import static com.qiniu.droid.rtc.AudioMixerTest.MUSIC;
import static com.qiniu.droid.rtc.AudioMixerTest.VOICE;
import static com.qiniu.droid.rtc.StatsTest.report;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.internal.RtcEngineEventListener;
import com.qiniu.droid.rtc.internal.RtcStatsReport;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.model.QNForwardJob;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.qos.PlatformEventTest;
import com.qiniu.droid.rtc.qos.QosLogReporter;
import com.qiniu.droid.rtc.renderer.sink.GatedVideoSink;
import com.qiniu.droid.rtc.renderer.video.SwitchableVideoSink;
import com.qiniu.droid.rtc.renderer.video.VideoSinkDispatcher;
import com.qiniu.droid.rtc.room.RemotePeer;
import com.qiniu.droid.rtc.screencapture.ScreenCaptureHelper;
import com.qiniu.droid.rtc.support.RTCConfigHelper;
import com.qiniu.droid.rtc.track.LocalAudioTrackImpl;
import com.qiniu.droid.rtc.track.RemoteAudioTrackImpl;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;
import com.qiniu.droid.rtc.track.TrackImpl;
import com.qiniu.droid.rtc.util.RtcConfig;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.util.SystemUtils;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;
import nativeengine.EngineTracks;
import nativeengine.ShadowJNIControl;
import nativeengine.ShadowQNRTCNative;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * The SDK example: starts from QNRTC as an app does, runs each job on input it makes and prints
 * what comes back, one method a part. The test helpers play what isn't here: EngineSide the native
 * engine's callbacks, Devices the camera and the audio device, NativeSpies what
 * native calls were handed, ServerRule's LocalServer the services. Run:
 * mvn -B -q test -pl sdk -am -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeSpies.Remote.class, NativeSpies.RemoteAudio.class, NativeSpies.RemoteVideo.class})
public class SdkExample {
    @Rule
    public final ServerRule rule = new ServerRule();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final RecordingClientListener clientListener = new RecordingClientListener();
    // Audio route changes reported by QNRTC, appended in order from init on.
    private final List<QNAudioDevice> routes = new ArrayList<>();
    /** What the callbacks heard since it was last taken. */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    // Built once at construction, so every step hands the SDK the same proxy.
    private final Callbacks callbacks = callbacks();
    // The one view that the local camera and remote video play on; its render callback, set in
    // start(), logs each frame's rotated size.
    private final QNSurfaceView view = new QNSurfaceView(context);
    // Name of the log file holding the line written in start(); reporting() uploads that file.
    private String logFile;
    // Kept from localTracks() for publishing, mixing and live streaming in later steps.
    private QNMicrophoneAudioTrack microphone;
    private QNCustomVideoTrack customVideo;

    @Test
    public void run() throws Exception {
        QNRTCClient client = start();
        localTracks();
        client(client);
        audio();
        reporting();
        otherVersions();
        // idle() after deinit lets queued main-thread work finish before createClient is tried
        // again.
        QNRTC.deinit();
        idle();
        print("deinit; client after deinit: " + QNRTC.createClient(clientListener));
    }

    /** Log switches, init (which fetches the device config), one client at a time, a log line in its file. */
    private QNRTCClient start() throws Exception {
        // Log settings are made before init; the max count set here is checked in reporting() as
        // an event that reached the engine after init.
        QNRTC.setLogFileEnabled(true);
        QNRTC.setLogFileMaxCount(7);
        // Shows what createClient gives before init.
        print("client before init: " + QNRTC.createClient(clientListener));
        // The service's config for this model; the device's Bluetooth SCO and two cameras.
        rule.server.setDeviceConfig(Build.MODEL, 16000, 32, true, 2);
        // The permission and SCO availability let the Bluetooth headset in audio() become a route.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        // Cameras must exist before a camera track is created.
        Devices.addCameras();
        view.setRenderVideoCallback(frame -> heard.add("rendered " + frame.getRotatedWidth() + "x" + frame.getRotatedHeight()));
        QNRTCSetting setting = new QNRTCSetting().setLogLevel(QNLogLevel.INFO);
        // routes::add receives every audio route change, starting with the one chosen at init.
        QNRTC.init(context, setting, routes::add);
        // Runs what init posted to the main thread before the route list is printed.
        idle();
        print("init with " + setting + "; audio route " + routes);
        QNRTCClient client = QNRTC.createClient(new QNRTCClientConfig(QNClientMode.RTC, QNClientRole.BROADCASTER), clientListener);
        print("client " + client + ", state " + client.getConnectionState() + "; a second one: " + QNRTC.createClient(clientListener));
        RtcLog.info("a line from the sdk example");
        // Finds which log file got the line, so reporting() can upload it.
        logFile = LogUploadTest.logFileWith("a line from the sdk example");
        print("a logged line is in " + logFile + " of the log files " + QNFileLogHelper.getInstance().getLogFiles());
        return client;
    }

    /** The five local tracks and their controls. */
    private void localTracks() throws Exception {
        // Each factory called without a config gives a default track, and all five are destroyed
        // straight away.
        List<QNLocalTrack> plain = Arrays.asList(QNRTC.createMicrophoneAudioTrack(), QNRTC.createCustomAudioTrack(),
                QNRTC.createCameraVideoTrack(), QNRTC.createScreenVideoTrack(), QNRTC.createCustomVideoTrack());
        // The native handle is read before destroy so that the engine can then be checked for
        // having dropped it.
        long first = ((TrackImpl) plain.get(0)).getNativeTrack();
        plain.forEach(QNLocalTrack::destroy);
        print("five tracks without a config " + plain + ", destroyed: engine track gone " + (EngineTracks.get(first) == null));

        QNCameraVideoTrack camera = QNRTC.createCameraVideoTrack(new QNCameraVideoTrackConfig("camera"));
        camera.setCameraEventListener(callbacks);
        camera.stopCapture();
        camera.startCapture();
        // The switch result also goes to callbacks, so heard shows both the camera events and the
        // switch outcome.
        camera.switchCamera(callbacks);
        camera.manualFocus(0.5f, 0.5f, 720, 1280);
        camera.setExposureCompensation(1);
        camera.setZoom(1.0f);
        camera.setMirror(true);
        print("camera " + camera + ": heard " + take() + "; torch " + camera.turnLightOn() + ", exposure "
                + camera.getMinExposureCompensation() + ".." + camera.getMaxExposureCompensation() + ", zooms " + camera.getZooms());
        camera.play(view);
        // The observer the camera track feeds; frames pushed into it act as captured camera
        // frames.
        CapturerObserver capturer = Devices.camera(camera);
        capturer.onFrameCaptured(CameraVideoTrackTest.textureFrame(640, 480, 90));
        // Preview is off only around the second frame, so heard shows how the two frames differ in
        // reaching the view.
        camera.setPreviewEnabled(false);
        capturer.onFrameCaptured(CameraVideoTrackTest.textureFrame(640, 480, 90));
        camera.setPreviewEnabled(true);
        print("two 640x480 frames turned 90, the second with preview off: " + take());
        QNBeautySetting beauty = new QNBeautySetting(0.5f, 0.8f, 0.3f);
        beauty.setEnable(true);
        camera.setBeauty(beauty);
        QNVideoWaterMark mark = new QNVideoWaterMark(context);
        // The watermark bitmap is larger than the 1280x720 frame it is drawn on; getWidth and
        // getHeight after that frame show the size actually used.
        mark.setResourceBitmap(Bitmap.createBitmap(2000, 500, Bitmap.Config.ARGB_8888));
        camera.setWaterMark(mark);
        capturer.onFrameCaptured(CameraVideoTrackTest.textureFrame(1280, 720, 0));
        // Removed so that later frames carry no mark.
        camera.setWaterMark(null);
        print("beauty 0.5/0.8/0.3 reaches the beauty library as " + ShadowJNIControl.beautify + "/" + ShadowJNIControl.whiten
                + "/" + ShadowJNIControl.redden + "; a 2000x500 watermark on 1280x720 is drawn " + mark.getWidth() + "x" + mark.getHeight());
        // Drops what was heard so far, so the await below sees only renders caused by the pushed
        // image.
        take();
        camera.pushImage(new QNImage(context).setResourceBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        // The pushed image is rendered asynchronously; wait for a rendered line.
        AudioMixerTest.await(() -> heard.toString().contains("rendered"));
        camera.pushImage(null);
        // Clearing the image returns to the camera, which reports onCaptureStarted() to the camera
        // listener.
        AudioMixerTest.await(() -> heard.contains("onCaptureStarted()"));
        camera.sendSEI("hello", 3);
        // The LinkedHashSet folds repeated rendered lines into one each, kept in first-heard
        // order.
        print("an image pushed, then cleared: heard " + new LinkedHashSet<>(take()) + "; SEI reaches the engine: "
                + EngineTracks.get(((TrackImpl) camera).getNativeTrack()).sei.get(0).content);

        microphone = QNRTC.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
        microphone.setAudioFrameListener(callbacks);
        microphone.setMicrophoneEventListener(callbacks);
        microphone.setVolume(2.0);
        Devices.record(160, (short) 1000);
        microphone.setMuted(true);
        // The record error callback is called directly to show what the microphone event listener
        // hears.
        Devices.recordErrors().onWebRtcAudioRecordInitError("no microphone");
        print("microphone at volume 2 records samples of 1000: heard " + take() + ", level " + microphone.getVolumeLevel()
                + ", muted " + microphone.isMuted());
        // Back to unmuted, unity volume and no listener, so the mixing checks in audio() see plain
        // recorded samples.
        microphone.setMuted(false);
        microphone.setVolume(1.0);
        microphone.setAudioFrameListener(null);

        QNCustomAudioTrack customAudio = QNRTC.createCustomAudioTrack(new QNCustomAudioTrackConfig("pcm"));
        customAudio.setAudioFrameListener(callbacks);
        // Worked: 10 ms at 48 kHz is 480 frames, times 2 channels is 960 samples, times 2 bytes is
        // 1920 bytes, the size passed.
        customAudio.pushAudioFrame(new QNAudioFrame(Devices.pcm(960, (short) 1000), 1920, 16, 48000, 2));
        print("custom audio, 10 ms of 48 kHz stereo pushed: heard " + take());

        customVideo = QNRTC.createCustomVideoTrack(new QNCustomVideoTrackConfig("frames"));
        customVideo.setVideoFrameListener(callbacks);
        QNVideoFrame nv21 = new QNVideoFrame();
        // NV21 uses 12 bits a pixel: 320 × 240 × 3 / 2 = 115200 bytes, left zero.
        nv21.buffer = new byte[320 * 240 * 3 / 2];
        nv21.width = 320;
        nv21.height = 240;
        nv21.rotation = 90;
        customVideo.pushVideoFrame(nv21);
        print("custom video, a 320x240 NV21 frame turned 90 pushed: heard " + take());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean asked = QNScreenVideoTrack.requestPermission(activity);
        // The code is read from the started request and sent back with an OK result, as an
        // activity's onActivityResult would.
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        print("screen: permission asked " + asked + ", granted " + QNScreenVideoTrack.checkActivityResult(code,
                Activity.RESULT_OK, new Intent("consent")) + ", track " + QNRTC.createScreenVideoTrack(new QNScreenVideoTrackConfig("screen")));
    }

    /** Join, publish, a remote user, messages, live streaming, relay, role, statistics, mixed audio, leave. */
    private void client(QNRTCClient client) throws Exception {
        // Token and user data; idle() then delivers the connection state events.
        client.join(RoomToken.make("app1", "room1", "alice", "ak", "sk"), "{\"nick\":\"Alice\"}");
        idle();
        print("join: heard " + clientListener.events + ", state " + client.getConnectionState());
        // callbacks receives the publish result; microphone and customVideo are the tracks
        // published.
        client.publish(callbacks, microphone, customVideo);
        print("publish: heard " + take() + ", published " + client.getPublishedTracks());

        // The engine tells of bob and his two tracks.
        RemoteAudioTrackImpl audio = new RemoteAudioTrackImpl(EngineTracks.add("bob", "microphone", false));
        RemoteVideoTrackImpl video = new RemoteVideoTrackImpl(EngineTracks.add("bob", "camera", true));
        // The peer gets its tracks before the engine announces bob, in the same order
        // RemoteTracksTest uses.
        EngineSide.call(new RemotePeer("bob", "{\"nick\":\"Bob\"}"), "remoteTrackAdded", Arrays.asList(video, audio));
        RtcEngineEventListener engine = EngineSide.events();
        engine.onRemoteUserJoined("bob", "{\"nick\":\"Bob\"}");
        engine.onRemotePublished("bob", Arrays.asList(audio, video));
        idle();
        // Auto subscribe is turned off before subscribing by hand to the announced tracks.
        client.setAutoSubscribe(false);
        client.subscribe(clientListener.publishedTracks);
        engine.onSubscribed("bob", Arrays.asList(audio, video));
        idle();
        video.play(view);
        video.setVideoFrameListener(callbacks);
        video.setProfile(QNTrackProfile.LOW);
        audio.setVolume(0.5);
        // An all-zero 4x2 I420 frame turned 90 with timestamp 1234, delivered to the view and the
        // frame listener.
        EngineSide.call(video, "onFrame", new VideoFrame(JavaI420Buffer.allocate(4, 2), 90, 1234L));
        client.unsubscribe(video);
        // Starts at index 2 to skip the two connection states.
        print("remote user: heard " + clientListener.events.subList(2, clientListener.events.size()) + "; subscribed "
                + EngineSide.lastCall("subscribe").get(0) + ", profile " + NativeSpies.profiles.values() + ", volume "
                + NativeSpies.volumes.values() + "; a 4x2 frame turned 90: " + take());

        // Message ID then content; the second form adds the list of receiving users.
        client.sendMessage("m1", "hello all");
        print("a message to all reaches the engine as " + EngineSide.lastCall("sendMessage"));
        client.sendMessage(Collections.singletonList("bob"), "m2", "hello bob");
        print("a message to bob reaches the engine as " + EngineSide.lastCall("sendMessage"));
        // An incoming message is built as the engine would deliver it, and idle() hands it to the
        // listener.
        engine.onMessageReceived(new QNCustomMessage("m3", "bob", "hi alice", 1700000000000L));
        idle();
        print("a message from " + clientListener.messages.get(0).getUserID() + ": " + clientListener.messages.get(0).getContent());

        client.setLiveStreamingListener(callbacks);
        // The listener the client registered with the engine; calling it stands in for the
        // engine's reports on the stream.
        QNLiveStreamingListener engineSide = (QNLiveStreamingListener) EngineSide.lastCall("setLiveStreamingListener").get(0);
        QNDirectLiveStreamingConfig direct = new QNDirectLiveStreamingConfig();
        direct.setStreamID("direct1");
        direct.setUrl("rtmp://127.0.0.1/live/room1");
        direct.setAudioTrack(microphone);
        direct.setVideoTrack(customVideo);
        client.startLiveStreaming(direct);
        // Start and stop are each followed by the engine's confirmation, so heard holds both.
        engineSide.onStarted("direct1");
        client.stopLiveStreaming(direct);
        engineSide.onStopped("direct1");
        print("direct live streaming " + direct.toJsonObject() + ": heard " + take());
        QNTranscodingLiveStreamingConfig transcoding = new QNTranscodingLiveStreamingConfig();
        transcoding.setStreamID("merge1");
        transcoding.setUrl("rtmp://127.0.0.1/live/merge1");
        client.startLiveStreaming(transcoding);
        // A layout entry with only the track ID set, for customVideo.
        QNTranscodingLiveStreamingTrack layout = new QNTranscodingLiveStreamingTrack();
        layout.setTrackID(customVideo.getTrackID());
        client.setTranscodingLiveStreamingTracks("merge1", Collections.singletonList(layout));
        // The confirmation of the track update, reported to callbacks.
        engineSide.onTranscodingTracksUpdated("merge1");
        client.removeTranscodingLiveStreamingTracks("merge1", Collections.singletonList(layout));
        client.stopLiveStreaming(transcoding);
        print("transcoding live streaming " + transcoding.toJsonObject() + " with track " + layout.toJsonObject() + ": heard "
                + take() + "; the engine got the track set and removed for " + EngineSide.lastCall("removeTranscodingLiveStreamingTracks").get(0)
                + ", then stop " + transcoding.getStreamID());

        // Source room first, then a destination room, each with its own token for alice.
        QNMediaRelayConfiguration relay = new QNMediaRelayConfiguration(
                new QNMediaRelayInfo("room1", RoomToken.make("app1", "room1", "alice", "ak", "sk")));
        relay.addDestRoomInfo(new QNMediaRelayInfo("room2", RoomToken.make("app1", "room2", "alice", "ak", "sk")));
        client.startMediaRelay(relay, callbacks);
        engine.onMediaRelayStateChanged("room2", QNMediaRelayState.parseFrom(0));
        client.updateMediaRelay(relay, callbacks);
        client.stopMediaRelay(callbacks);
        engine.onMediaRelayStateChanged("room2", QNMediaRelayState.parseFrom(1));
        idle();
        // The last two events are the relay lines from the two state changes above.
        print("media relay to room2 started, updated, stopped: heard "
                + clientListener.events.subList(clientListener.events.size() - 2, clientListener.events.size()));

        client.setClientRole(QNClientRole.AUDIENCE, callbacks);
        print("client role: the engine got " + EngineSide.lastCall("setClientRole").get(0));

        // Statistics are pushed as the engine reports them; the getters below read what these
        // calls handed over.
        engine.onStatisticsUpdated(report(null, "alice", QNTrackKind.VIDEO, null, 1, 0, 0));
        engine.onLocalStatisticsUpdated(Arrays.asList(
                report(customVideo.getTrackID(), "alice", QNTrackKind.VIDEO, QNTrackProfile.HIGH, 1, 900000, 30),
                report(microphone.getTrackID(), "alice", QNTrackKind.AUDIO, null, 1, 32000, 30)));
        List<RtcStatsReport> remote = Collections.singletonList(
                report(video.getTrackID(), "bob", QNTrackKind.VIDEO, QNTrackProfile.MEDIUM, 3, 400000, 40));
        engine.onRemoteStatisticsUpdated(remote);
        engine.onRemoteTrackGroupsUpdated(remote);
        // The quality listener is called periodically, and the await waits for the first report.
        client.setNetworkQualityListener(quality -> heard.add(quality));
        ServerRule.await(() -> !heard.isEmpty());
        print("stats: local video " + client.getLocalVideoTrackStats() + ", remote video " + client.getRemoteVideoTrackStats()
                + ", bob's network " + client.getUserNetworkQuality().get("bob") + "; every 3 s heard " + take());

        // Clears further quality reports so that the next print shows only the mixed audio.
        take();
        client.setAllAudioMixedFrameListener(callbacks);
        // 160 samples of 7 at 16 kHz mono, 10 ms; the listener is cleared right after, so only
        // this frame is heard.
        Devices.play(160, (short) 7, 16000, 1);
        client.setAllAudioMixedFrameListener(null);
        print("all users' mixed audio: a played frame of 160 samples of 7 reaches the listener: heard " + take());

        // The state change from leave carries the disconnect info that the listener keeps.
        client.leave();
        idle();
        print("leave: heard " + clientListener.events.get(clientListener.events.size() - 1) + ", reason "
                + clientListener.disconnectedInfo.getReason());
    }

    /** Music mixed into the microphone, the audio route, the volume callback and played frames. */
    private void audio() throws Exception {
        // A WAV made by AudioMixerTest's helper, written under the temporary folder.
        File music = AudioMixerTest.wav(folder.newFile("music.wav"), 1500, 8000, 2);
        QNAudioMixer mixer = microphone.createAudioMixer(music.getPath(), callbacks);
        // Half of each, so the outgoing sample becomes VOICE / 2 + MUSIC / 2, which the await
        // checks.
        mixer.setMixingVolume(0.5f, 0.5f);
        mixer.setPlayingVolume(0.8f);
        mixer.enableEarMonitor(true);
        mixer.start(1);
        // Mixing starts asynchronously; wait until a recorded frame comes out mixed.
        AudioMixerTest.await(() -> mixed() == VOICE / 2 + MUSIC / 2);
        print("mixing a 1.5 s WAV of samples " + MUSIC + " (duration " + mixer.getDuration() + " us) at half volume: "
                + "the microphone's samples of " + VOICE + " go out as " + mixed());
        mixer.pause();
        // Pausing is reported through the listener, so wait for it before sampling again.
        AudioMixerTest.await(() -> heard.contains("onStateChanged(PAUSED)"));
        print("paused: they go out as " + mixed());
        // Positions are in microseconds: 1_200_000 is 1.2 s, which leaves the last 0.3 s of the
        // 1.5 s file to play through to COMPLETED.
        mixer.seekTo(1_200_000);
        mixer.resume();
        AudioMixerTest.await(() -> heard.contains("onStateChanged(COMPLETED)"));
        // Starts again and stops at once; the STOPPED state is awaited.
        mixer.start(0);
        mixer.stop();
        AudioMixerTest.await(() -> heard.contains("onStateChanged(STOPPED)"));
        print("seek to 1.2 s, resume, start again, stop: heard " + take());

        QNRTC.setAudioRouteToSpeakerphone(false);
        // Read right after the call, before the speakerphone is turned back on.
        boolean off = !audioManager.isSpeakerphoneOn();
        QNRTC.setAudioRouteToSpeakerphone(true);
        QNRTC.setSpeakerphoneMuted(true);
        print("speakerphone off: " + off + ", on: " + audioManager.isSpeakerphoneOn() + ", speaker muted: " + Devices.speakerMute());
        QNRTC.setSpeakerphoneMuted(false);
        // A wired headset plug with state 1, then a Bluetooth headset connection; each route
        // change lands in routes.
        context.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
        // Delivers the connection broadcast before the audio state change that follows it.
        idle();
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
        idle();
        print("a wired headset, then a Bluetooth headset: routes heard " + routes + ", SCO on " + audioManager.isBluetoothScoOn());

        microphone.setAudioFrameListener(callbacks);
        ((LocalAudioTrackImpl) microphone).setAudioVolumeCallback((track, volume) -> heard.add("volume " + volume));
        // One recorded frame of samples of 1000 reaches the frame listener and the volume
        // callback, which logs the level.
        Devices.record(160, (short) 1000);
        // RtcCore's listener hears the played frame and is cleared right after, so later audio is
        // not logged.
        RtcCore.setMixedAudioFrameListener(callbacks);
        // 480 samples at 48 kHz mono is 10 ms.
        Devices.play(480, (short) 7, 48000, 1);
        RtcCore.setMixedAudioFrameListener(null);
        print("a recorded frame, then a played one: heard " + take());
    }

    /** Log upload, QoS events, the device config fetched at init, HTTP with DNS off and on. */
    private void reporting() throws Exception {
        // The path is resolved now, before logging switches to files of another name.
        File log = new File(QNFileLogHelper.getInstance().getLogDir(), logFile);
        // Lines logged after the upload go to files of another name.
        QNRTC.setLogFileEnabled(true, "after");
        print("upload " + logFile + ": " + LogUploadTest.report(logFile));
        LocalServer.Received upload = rule.server.getLogUploads().get(0);
        // The file is deleted once its upload is done; wait for that.
        ServerRule.await(() -> !log.exists());
        // The upload's token must be one that the local server issued.
        print("the server got " + upload.method + " " + upload.path + " with a token it issued: "
                + rule.server.getIssuedTokens().contains(upload.param("token")) + ", body "
                + upload.body.substring(0, Math.min(200, upload.body.length())) + "...; file deleted " + !log.exists());

        // Counts of the platform events the engine was given, by type.
        print("QoS: the engine got " + ShadowQNRTCNative.getPlatformEvents(PlatformEvent.PlatformEventType.BaseInfo).size()
                + " base info, " + ShadowQNRTCNative.getPlatformEvents(PlatformEvent.PlatformEventType.APIFired).size()
                + " API events; setLogFileMaxCount(7) before init reached it after init as " + PlatformEventTest.maxCountEvents());

        // The first config request, made during init.
        LocalServer.Received config = rule.server.getConfigRequests().get(0);
        print("device config: " + config.method + " " + config.path + "?" + config.query + " -> alignment "
                + RtcConfig.getResolutionAlignment() + ", OpenH264 mode " + RTCConfigHelper.getInstance().getOpenH264Mode()
                + ", sample rate supported " + RtcConfig.getInstance().isAudioSampleRateSupported());

        // From here requests go to the server by host name, so DNS resolution applies.
        rule.useHostName();
        rule.server.clearReceived();
        // The first refresh uses the default resolver and the second the DNS manager set just
        // before; each request's host header and ip parameter are printed.
        QosLogReporter.getInstance().tokenCache.refresh();
        QNRTCEnv.setDnsManager(SystemUtils.createDnsManager());
        QosLogReporter.getInstance().tokenCache.refresh();
        for (LocalServer.Received request : rule.server.getRequests()) {
            print("token GET to http://" + request.header("host") + ", address from DNS " + request.param("ip"));
        }
    }

    /** The classes of other versions: snapshot, screen-capture permission, JSON jobs, sinks, media player. */
    private void otherVersions() throws Exception {
        // An all-zero 64x48 frame turned 90, used for the snapshot and for the sinks below.
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(64, 48), 90, 0);
        Bitmap bitmap = QNUtil.convertFrame(frame);
        File jpeg = new File(folder.getRoot(), "snapshot.jpg");
        // The file is written on a worker; the await waits for the callback to land in heard.
        QNUtil.saveFrame(frame, jpeg.getPath(), callbacks);
        AudioMixerTest.await(() -> !heard.isEmpty());
        print("snapshot of a 64x48 frame turned 90: bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "; "
                + jpeg.getName() + ": heard " + take() + ", " + jpeg.length() + " bytes");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same consent flow through QNScreenCaptureUtil, followed by printing what
        // ScreenCaptureHelper.createCapturer gives.
        boolean asked = QNScreenCaptureUtil.requestScreenCapture(activity);
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        print("screen capture: asked " + asked + ", granted " + QNScreenCaptureUtil.onActivityResult(code, Activity.RESULT_OK,
                new Intent()) + ", capturer " + ScreenCaptureHelper.createCapturer());

        // An anonymous subclass whose initializer sets the track ID and kind fields directly.
        QNTrackInfo info = new QNTrackInfo() {
            {
                mTrackId = customVideo.getTrackID();
                mTrackKind = QNTrackKind.VIDEO;
            }
        };
        info.setMaster(true);
        QNMergeJob merge = new QNMergeJob();
        merge.setMergeJobId("job1");
        merge.setWidth(1280);
        merge.setBitrate(1500000);
        QNMergeTrackOption option = new QNMergeTrackOption();
        option.setTrackId(customVideo.getTrackID());
        option.setStretchMode(QNRenderMode.FILL);
        QNForwardJob forward = new QNForwardJob();
        forward.setPublishUrl("rtmp://127.0.0.1/live/forward");
        forward.setAudioTrack(microphone);
        forward.setVideoTrack(customVideo);
        print("track info " + info + "; merge job " + merge.toJsonObject() + "; merge track " + option.toJsonObject()
                + "; forward job " + forward.toJsonObject());

        GatedVideoSink gated = new GatedVideoSink();
        SwitchableVideoSink switchable = new SwitchableVideoSink();
        VideoSinkDispatcher dispatcher = new VideoSinkDispatcher();
        gated.setTarget(f -> heard.add("gated"));
        switchable.setTarget(f -> heard.add("switchable"));
        dispatcher.setTarget(f -> heard.add("dispatcher"));
        // Each sink gets one frame while enabled and one while disabled; heard lists which targets
        // were reached.
        for (boolean enabled : new boolean[] {true, false}) {
            gated.setEnabled(enabled);
            switchable.setEnabled(enabled);
            dispatcher.setForwardEnabled(enabled);
            gated.onFrame(frame);
            switchable.onFrame(frame);
            dispatcher.onFrame(frame);
        }
        print("sinks given a frame enabled, then one disabled: their targets got " + take());

        // The engine makes the player around its handle and calls it back.
        QNMediaPlayer player = QNInnerClassUtil.innerCreateMediaPlayer(0x2000);
        // The player is made from a handle, as the engine makes it, and reports to the proxy.
        player.setMediaPlayerListener(callbacks);
        // Each control call returns an int code, and the five codes are printed in call order.
        int[] results = {player.play(new QNMediaSource("/sdcard/movie.mp4")), player.pause(), player.resume(),
                player.seekTo(1000), player.stop()};
        // The engine's callbacks are called directly; idle() runs main-thread work so that they
        // reach callbacks before the print.
        player.onPlayerStateChanged(QNPlayerState.PLAYING);
        player.onPlayerPositionChanged(1200L);
        idle();
        print("media player play, pause, resume, seek, stop: " + Arrays.toString(results) + "; the engine's callbacks: " + take());
    }

    /** What the microphone's next frame of VOICE samples goes out as. */
    private static int mixed() {
        // Records one frame of 160 VOICE samples and reads its first sample in native byte order,
        // which is what the mixer made of it.
        return Devices.record(160, VOICE).order(ByteOrder.nativeOrder()).getShort(0);
    }

    private List<Object> take() {
        // Copies, then clears, so each print gets the callbacks heard since the previous take.
        List<Object> taken = new ArrayList<>(heard);
        heard.clear();
        return taken;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line) {
        System.out.println("[sdk example] " + line);
    }

    /** Every callback the example hands the SDK, in one. */
    private interface Callbacks extends QNCameraEventListener, QNCameraSwitchResultCallback, QNPublishResultCallback,
            QNLiveStreamingListener, QNMediaRelayResultCallback, QNClientRoleResultCallback, QNAudioMixerListener,
            QNMediaPlayerListener, QNVideoFrameListener, QNAudioFrameListener, QNMicrophoneEventListener,
            QNUtil.FrameSavedCallback {
    }

    /** Writes each call into heard as name(arguments): a byte array by its size, PCM by its first sample. */
    private Callbacks callbacks() {
        return (Callbacks) Proxy.newProxyInstance(Callbacks.class.getClassLoader(), new Class<?>[] {Callbacks.class},
                (proxy, method, args) -> {
                    // Object methods are answered here so the proxy can sit in sets and print
                    // cleanly: equals and hashCode go by identity, and anything else, such as
                    // toString, gives the text callbacks.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "callbacks";
                    }
                    StringJoiner shown = new StringJoiner(", ", method.getName() + "(", ")");
                    for (Object arg : args == null ? new Object[0] : args) {
                        // Byte arrays show their length, buffers their first 16-bit sample in
                        // native order, float arrays the word matrix, and anything else its string
                        // form.
                        shown.add(String.valueOf(arg instanceof byte[] ? ((byte[]) arg).length + " bytes"
                                : arg instanceof ByteBuffer ? "pcm " + ((ByteBuffer) arg).order(ByteOrder.nativeOrder()).getShort(0) + "..."
                                : arg instanceof float[] ? "matrix" : arg));
                    }
                    // onMixing is logged only when its first argument is a multiple of 500000, so
                    // a long mix adds few lines.
                    if (!method.getName().equals("onMixing") || (Long) args[0] % 500_000 == 0) {
                        heard.add(shown.toString());
                    }
                    // Callbacks that return int give back their first argument, so
                    // onTextureFrameAvailable returns the texture ID it was handed; all others
                    // return null.
                    return method.getReturnType() == int.class ? args[0] : null;
                });
    }
}
