package com.qiniu.pili.droid.shortvideo.core;

import static com.qiniu.pili.droid.shortvideo.VideoFixture.FRAME;
import static com.qiniu.pili.droid.shortvideo.VideoFixture.read;
import static com.qiniu.pili.droid.shortvideo.VideoFixture.readAndCancel;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.qiniu.pili.droid.shortvideo.VideoFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoFixture.ShadowFileExtractor.class, VideoFixture.ShadowRenderingCodec.class})
public class ShortVideoReaderCoreTest {
    private static final List<String> WHOLE_READ = asList("start", FRAME, FRAME, FRAME, "finish");

    private ShortVideoReaderCore reader;

    @Before
    public void setUp() {
        VideoFixture.setUp();
        reader = new ShortVideoReaderCore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void readsEveryFrameThenFinishes() throws Exception {
        assertEquals(WHOLE_READ, read(reader, VideoFixture.VIDEO));
    }

    @Test
    public void cancelPartwayEndsTheReadAndTheNextReadHearsOnlyItsOwnFrames() throws Exception {
        for (int frame = 1; frame <= 4; frame++) {
            List<String> canceled = new ArrayList<>(asList("start"));
            canceled.addAll(Collections.nCopies(frame, "frame 640x360 rotation 270 at 0ns"));
            canceled.add("cancel");
            assertEquals(canceled, readAndCancel(reader, VideoFixture.FIVE_FRAMES, frame));
            assertEquals(WHOLE_READ, read(reader, VideoFixture.VIDEO));
        }
    }

    @Test
    public void noVideoTrackAndBadPathFailThenTheNextReadRuns() throws Exception {
        assertEquals(asList("error 13"), read(reader, VideoFixture.AUDIO_ONLY));
        assertEquals(asList("error 0"), read(reader, VideoFixture.MISSING));
        assertEquals(WHOLE_READ, read(reader, VideoFixture.VIDEO));
    }
}
