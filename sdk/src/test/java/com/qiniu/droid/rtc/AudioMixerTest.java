package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {
    static final short MUSIC = 1000;
    static final short VOICE = 100;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private final QNAudioMixerListener listener = new QNAudioMixerListener() {
        @Override
        public void onStateChanged(QNAudioMixerState state) {
            heard.add(state);
        }

        @Override
        public void onMixing(long position) {
            heard.add(position);
        }

        @Override
        public void onError(int errorCode) {
            heard.add("error " + errorCode);
        }
    };

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void mixesMusicFileIntoMicrophoneFrames() throws Exception {
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack();
        AtomicInteger firstSample = new AtomicInteger();
        microphone.setAudioFrameListener((data, size, bits, rate, channels) ->
                firstSample.set(data.order(ByteOrder.nativeOrder()).getShort(0)));
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));

        QNAudioMixer mixer = microphone.createAudioMixer(wav(folder.newFile("music.wav"), 1500, 8000, 2).getPath(), listener);
        mixer.setMixingVolume(0.5f, 0.5f);
        mixer.setPlayingVolume(0.8f);
        mixer.enableEarMonitor(true);
        mixer.start(2);
        await(() -> heard.contains(QNAudioMixerState.MIXING));
        assertEquals(1_500_000, mixer.getDuration());

        // Each microphone frame takes its share of the music: voice and music at half volume.
        await(() -> mix() == VOICE / 2 + MUSIC / 2 && firstSample.get() == VOICE / 2 + MUSIC / 2);
        assertTrue(played.get() > 0);

        // Paused, the microphone goes out alone; a seek moves the position, heard on resume.
        mixer.pause();
        await(() -> heard.contains(QNAudioMixerState.PAUSED));
        assertEquals(VOICE, mix());
        mixer.seekTo(1_200_000);
        assertTrue(mixer.getCurrentPosition() >= 1_200_000);
        int resumed = heard.size();
        mixer.resume();
        await(() -> heard.subList(resumed, heard.size()).containsAll(List.of(QNAudioMixerState.MIXING, 1_200_000L)));

        // The second loop starts over; a seek near its end brings COMPLETED.
        await(() -> heard.subList(resumed, heard.size()).contains(0L));
        mixer.seekTo(1_400_000);
        await(() -> heard.contains(QNAudioMixerState.COMPLETED));
        assertEquals(List.of(1_500_000L, QNAudioMixerState.COMPLETED), heard.subList(heard.size() - 2, heard.size()));

        heard.clear();
        mixer.start(0);
        await(() -> heard.contains(QNAudioMixerState.MIXING));
        mixer.stop();
        await(() -> heard.contains(QNAudioMixerState.STOPPED));
        assertEquals(VOICE, mix());
    }

    @Test
    public void deinitWhileMixingStopsTheMusic() throws Exception {
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        QNAudioMixer mixer = QNRTC.createMicrophoneAudioTrack().createAudioMixer(wav(folder.newFile("music.wav"), 500, 16000, 1).getPath(), listener);
        mixer.start(0);
        await(() -> heard.contains(QNAudioMixerState.MIXING));

        QNRTC.deinit();
        await(() -> heard.contains(QNAudioMixerState.STOPPED));
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AudioMixer")));
    }

    private static int mix() {
        return Devices.record(160, VOICE).order(ByteOrder.nativeOrder()).getShort(0);
    }

    /** Waits up to 5 s; the SDK's clock (Robolectric's) moves with the wait. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Writes into file a WAV of 16-bit PCM at sampleRate, every sample MUSIC. */
    static File wav(File file, int ms, int sampleRate, int channels) throws Exception {
        int dataSize = sampleRate * ms / 1000 * channels * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        while (wav.hasRemaining()) {
            wav.putShort(MUSIC);
        }
        Files.write(file.toPath(), wav.array());
        return file;
    }
}
