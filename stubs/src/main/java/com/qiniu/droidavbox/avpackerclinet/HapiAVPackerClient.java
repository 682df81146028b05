/*
 * Stand-in for the recorder box's HapiAVPackerClient (com.qiniu.droidavbox), which encodes the
 * attached tracks into an mp4 file. Plain: it encodes nothing; between start and stop it writes
 * the frames it is given, as they are, into the file: an "ftyp" box, then one "mdat" box holding
 * the frames' bytes. The file is created with the first frame, so a recording without frames
 * leaves no file.
 */
package com.qiniu.droidavbox.avpackerclinet;

import com.qiniu.droidavbox.avcapture.CustomVideoTrack;
import com.qiniu.droidavbox.avcapture.Track;
import com.qiniu.droidavbox.avcapture.VideoFrame;
import com.qiniu.droidavbox.avencoder.EncodeParam;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HapiAVPackerClient {
    private static final byte[] FTYP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    private String path;
    private RandomAccessFile file;
    private long mdatStart;

    public void attachTrack(Track track, EncodeParam param) {
        if (track instanceof CustomVideoTrack) {
            ((CustomVideoTrack) track).setSink(this::write);
        }
    }

    public synchronized boolean start(String path) {
        if (path == null || this.path != null) {
            return false;
        }
        this.path = path;
        return true;
    }

    public synchronized void stop() {
        if (file != null) {
            try {
                long end = file.length();
                file.seek(mdatStart);
                file.writeInt((int) (end - mdatStart));
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        file = null;
        path = null;
    }

    public void release() {
        stop();
    }

    private synchronized void write(VideoFrame frame) {
        if (path == null || frame.getBuffer() == null) {
            return;
        }
        ByteBuffer data = frame.getBuffer().getData().duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        try {
            if (file == null) {
                file = new RandomAccessFile(path, "rw");
                file.setLength(0);
                file.write(FTYP);
                mdatStart = file.getFilePointer();
                file.writeInt(8);
                file.write("mdat".getBytes(StandardCharsets.US_ASCII));
            }
            file.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
