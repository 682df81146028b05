package com.qiniu.pili.droid.shortvideo.transcoder.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioSourceTest {

    @Test
    public void describesAnAudioInput() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.m4a",
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        AudioSource source = new AudioSource();
        source.setRange(new TimeRange(100, 200));
        source.setSourcePath("/sdcard/song.m4a");
        assertEquals(1500, source.getRange().getEndMs());   // the path's duration replaces the range

        File file = File.createTempFile("song", ".m4a");
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        source.setAssetFileDescriptor(descriptor);
        assertTrue(source.hasAssetFileDescriptor());
        assertNull(source.getSourcePath());
        source.setSourcePath("/sdcard/song.m4a");
        assertFalse(source.hasAssetFileDescriptor());
    }
}
