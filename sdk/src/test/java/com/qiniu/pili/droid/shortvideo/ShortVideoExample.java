/*
 * Prints what ShortVideoReaderCore reports when reading small media files, and what AudioSource
 * holds after each setter. The files are the ones VideoFixture registers with Robolectric. Step 1
 * reads a clip. Step 2 cancels a read part way and reads again. Step 3 reads a file with no video
 * track and a bad path, then a good clip. Step 4 sets up an audio input. All reads reuse one
 * reader, so each print also shows that the reader still works after a cancel or an error.
 */
package com.qiniu.pili.droid.shortvideo;

import static com.qiniu.pili.droid.shortvideo.VideoFixture.AUDIO_ONLY;
import static com.qiniu.pili.droid.shortvideo.VideoFixture.FIVE_FRAMES;
import static com.qiniu.pili.droid.shortvideo.VideoFixture.MISSING;
import static com.qiniu.pili.droid.shortvideo.VideoFixture.VIDEO;
import static com.qiniu.pili.droid.shortvideo.VideoFixture.read;
import static com.qiniu.pili.droid.shortvideo.VideoFixture.readAndCancel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.qiniu.pili.droid.shortvideo.core.ShortVideoReaderCore;
import com.qiniu.pili.droid.shortvideo.transcoder.audio.AudioSource;
import com.qiniu.pili.droid.shortvideo.transcoder.audio.TimeRange;
import com.qiniu.pili.droid.shortvideo.transcoder.audio.Volume;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * The short-video pieces' jobs on small media files, printed. Run:
 * mvn -B -q test -pl sdk -am -Dtest=ShortVideoExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoFixture.ShadowFileExtractor.class, VideoFixture.ShadowRenderingCodec.class})
public class ShortVideoExample {

    @Test
    public void run() throws Exception {
        // The tracks and decoder must be registered before any read, and the @Config shadows put
        // them to use.
        VideoFixture.setUp();
        ShortVideoReaderCore reader = new ShortVideoReaderCore(RuntimeEnvironment.getApplication());

        System.out.println("1. read " + VIDEO + ": " + read(reader, VIDEO));

        // The read cancels once the second frame event has been recorded.
        System.out.println("2. read " + FIVE_FRAMES + ", canceled at its second frame: "
                + readAndCancel(reader, FIVE_FRAMES, 2));
        System.out.println("   read " + VIDEO + " again: " + read(reader, VIDEO));

        System.out.println("3. read " + AUDIO_ONLY + " (no video track): " + read(reader, AUDIO_ONLY));
        // The MISSING path has no track, so the fixture's extractor fails to open it and the
        // reader reports an error.
        System.out.println("   read " + MISSING + " (bad path): " + read(reader, MISSING));
        System.out.println("   read " + VIDEO + " next: " + read(reader, VIDEO));

        // Registers a 1500 ms duration for the audio path with Robolectric's metadata retriever
        // before the source is given that path.
        ShadowMediaMetadataRetriever.addMetadata(AUDIO_ONLY, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        AudioSource source = new AudioSource();
        source.setSourcePath(AUDIO_ONLY);
        System.out.println("4. audio input " + describe(source));
        // The range runs from 200 to 1200 ms, with a left volume of 0.5 and a right volume of 0.8.
        source.setRange(new TimeRange(200, 1200));
        source.setVolume(new Volume(0.5f, 0.8f));
        source.setEnabled(false);
        System.out.println("   after setRange, setVolume, setEnabled(false): " + describe(source));
        // The temp file is empty, so the descriptor covers 0 bytes from offset 0.
        File file = File.createTempFile("song", ".m4a");
        source.setAssetFileDescriptor(new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()));
        System.out.println("   from an asset descriptor: " + describe(source));
    }

    // Gives one line with the source's path, whether it has a descriptor, its range, its volume
    // and whether it is enabled.
    private static String describe(AudioSource source) {
        return "path " + source.getSourcePath() + ", descriptor " + source.hasAssetFileDescriptor()
                + ", range " + source.getRange().getStartMs() + ".." + source.getRange().getEndMs() + " ms"
                + ", volume " + source.getVolume().getLeft() + "/" + source.getVolume().getRight()
                + ", enabled " + source.isEnabled();
    }
}
