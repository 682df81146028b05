// Stands in for the short-video SDK's internal class com.qiniu.droid.shortvideo.util.MediaUtils.
package com.qiniu.droid.shortvideo.util;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

public final class MediaUtils {

    /** The media file's duration in milliseconds, or 0 when it cannot be read. */
    public static long getDurationMs(String path) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
