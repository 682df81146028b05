/*
 * Stands in for the recorder box's packer (com.qiniu.droidavbox, the maker's capture, encode and
 * mux library, which can't be had here), which encodes the tracks attached to it and muxes them
 * into an MP4 file. Plain: it encodes nothing. Between start and stop it writes the frames of the
 * attached tracks, as they come and as they are, into the file: an "ftyp" box, then one "mdat" box
 * holding the frames' bytes (its size is set at stop). The file is made with the first frame, so a
 * recording without frames leaves no file. At other times frames are dropped.
 */
package com.qiniu.droidavbox.avpackerclinet;

import com.qiniu.droidavbox.avcapture.AudioFrame;
import com.qiniu.droidavbox.avcapture.FrameCall;
import com.qiniu.droidavbox.avcapture.Track;
import com.qiniu.droidavbox.avcapture.VideoFrame;
import com.qiniu.droidavbox.avencoder.EncodeParam;
import com.qiniu.droidavbox.ioutput.ConnectedStatus;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class HapiAVPackerClient {
    private static final byte[] FTYP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    private final Map<Track, FrameCall<Object>> outputs = new LinkedHashMap<>();
    private String path;
    private RandomAccessFile file;
    private long mdatStart;

    /**
     * A track attached again stays attached once.
     */
    public synchronized void attachTrack(Track track, EncodeParam param) {
        if (!outputs.containsKey(track)) {
            FrameCall<Object> output = this::write;
            outputs.put(track, output);
            track.addOutput(output);
        }
    }

    public synchronized void detachTrack(Track track) {
        FrameCall<Object> output = outputs.remove(track);
        if (output != null) {
            track.removeOutput(output);
        }
    }

    /**
     * @return false without a path or when already started
     */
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
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        close();
    }

    public synchronized void release() {
        stop();
        for (Track track : new ArrayList<>(outputs.keySet())) {
            detachTrack(track);
        }
    }

    public synchronized ConnectedStatus getConnectedStatus() {
        return path != null ? ConnectedStatus.CONNECTED_STATUS_CONNECTED : ConnectedStatus.CONNECTED_STATUS_DISCONNECTED;
    }

    private synchronized void write(Object frame) {
        ByteBuffer data = null;
        if (frame instanceof AudioFrame) {
            data = ((AudioFrame) frame).getData();
        } else if (frame instanceof VideoFrame && ((VideoFrame) frame).getBuffer() instanceof VideoFrame.ImgBuffer) {
            data = ((VideoFrame.ImgBuffer) ((VideoFrame) frame).getBuffer()).getData();
        }
        if (path == null || data == null) {
            return;
        }
        ByteBuffer bytes = data.duplicate();
        byte[] out = new byte[bytes.remaining()];
        bytes.get(out);
        try {
            if (file == null) {
                file = new RandomAccessFile(path, "rw");
                file.setLength(0);
                file.write(FTYP);
                mdatStart = file.getFilePointer();
                file.writeInt(8);
                file.write("mdat".getBytes(StandardCharsets.US_ASCII));
            }
            file.write(out);
        } catch (IOException e) {
            // The recording is given up.
            e.printStackTrace();
            close();
        }
    }

    private void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
                // The file is given up either way.
            }
            file = null;
        }
        path = null;
    }
}
