/*
 * Stands in for the platform's WAV extractor and raw-PCM decoder, which Robolectric's
 * MediaExtractor and MediaCodec lack: a RIFF/WAVE file (16-bit PCM) opened by path becomes one
 * "audio/raw" track of Robolectric's ShadowMediaExtractor, decoded by a pass-through codec, and
 * the sample time and seek of that track follow its read position, as on a device.
 */
package androidmedia;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class ShadowWavMediaExtractor extends ShadowMediaExtractor {
    private static final int CODEC_BUFFER_SIZE = 4096;

    /** Bytes per second and per sample frame of the WAV opened; 0 for other sources. */
    private int bytesPerSecond;
    private int frameSize;
    private int dataSize;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        byte[] bytes = read(new File(path));
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length >= 12 && wav.getInt(0) == 0x46464952 && wav.getInt(8) == 0x45564157) {
            int channels = 0;
            int sampleRate = 0;
            int bits = 0;
            for (int at = 12; at + 8 <= bytes.length; ) {
                int id = wav.getInt(at);
                int size = Math.min(wav.getInt(at + 4), bytes.length - at - 8);
                if (id == 0x20746d66 && size >= 16) { // "fmt "
                    channels = wav.getShort(at + 10);
                    sampleRate = wav.getInt(at + 12);
                    bits = wav.getShort(at + 22);
                } else if (id == 0x61746164 && bits == 16 && channels > 0) { // "data"
                    frameSize = channels * 2;
                    bytesPerSecond = sampleRate * frameSize;
                    dataSize = size - size % frameSize;
                    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels);
                    format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                    format.setLong(MediaFormat.KEY_DURATION, dataSize * 1_000_000L / bytesPerSecond);
                    addTrack(DataSource.toDataSource(path), format, Arrays.copyOfRange(bytes, at + 8, at + 8 + dataSize));
                    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                            new ShadowMediaCodec.CodecConfig(CODEC_BUFFER_SIZE, CODEC_BUFFER_SIZE, (in, out) -> out.put(in)));
                    break;
                }
                at += 8 + size + (size & 1);
            }
        }
        super.setDataSource(path);
    }

    /** Microseconds of the current sample, -1 past the end. */
    @Implementation
    protected long getSampleTime() {
        if (bytesPerSecond == 0) {
            // Other sources always give 0 here; on a device the time is the current sample's, or
            // -1 when none remain.
            return 0;
        }
        int position = readPosition();
        return position < 0 || position >= dataSize ? -1 : position * 1_000_000L / bytesPerSecond;
    }

    /** PCM has a sync point at every sample frame. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        // Other sources and an unselected track stay put here; on a device seekTo moves every
        // selected track.
        if (bytesPerSecond == 0 || track < 0) {
            return;
        }
        long position = Math.max(0, Math.min(dataSize, timeUs * bytesPerSecond / 1_000_000L));
        ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track] = (int) (position - position % frameSize);
        ReflectionHelpers.<int[]>getField(this, "trackLastReadSize")[track] = 0;
    }

    private static byte[] read(File file) {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private int readPosition() {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        return track < 0 ? -1 : ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track];
    }
}
