// Stands in for the short-video SDK's internal class com.qiniu.droid.shortvideo.t.MediaTrackUtils.
package com.qiniu.droid.shortvideo.t;

import android.media.MediaExtractor;
import android.media.MediaFormat;

public final class MediaTrackUtils {

    /** Index of the extractor's first track whose MIME type starts with mimePrefix, or -1. */
    public static int findTrackIndex(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }
}
