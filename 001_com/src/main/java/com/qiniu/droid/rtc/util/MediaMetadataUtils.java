/*
 * Reads a media file's duration through MediaMetadataRetriever and always releases the retriever.
 */
package com.qiniu.droid.rtc.util;

import android.media.MediaMetadataRetriever;

public final class MediaMetadataUtils {
    /**
     * The file's duration in milliseconds as its metadata gives it, as AudioDecoder.open reads it;
     * null if it can't be read.
     */
    public static String getDurationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Stays a string; extractMetadata gives null when the file has no duration entry.
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            RtcLog.warn("Can not read duration of " + path);
            return null;
        } finally {
            try {
                // Wrapped on its own so a release failure neither replaces the result nor throws
                // out of finally.
                retriever.release();
            } catch (Exception e) {
                RtcLog.warn("release retriever failed: " + e.getMessage());
            }
        }
    }
}
