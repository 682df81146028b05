/*
 * Stands in for the recorder box's packer (com.qiniu.droidavbox, the maker's capture, encode and
 * mux library, which can't be had here). The library encodes the tracks it is given and muxes
 * them into an MP4 file; here the file is plain: one header line for each attached track, then
 * each frame as it comes (track index, presentation time in microseconds, size, bytes).
 */
package com.qiniu.droidavbox.avpackerclinet;

import com.qiniu.droidavbox.avcapture.AudioFrame;
import com.qiniu.droidavbox.avcapture.FrameCall;
import com.qiniu.droidavbox.avcapture.Track;
import com.qiniu.droidavbox.avcapture.VideoFrame;
import com.qiniu.droidavbox.avencoder.EncodeParam;
import com.qiniu.droidavbox.ioutput.ConnectedStatus;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Frames of the attached tracks are written between start and stop; at other times they are
 * dropped. A track attached again keeps its place with the new parameters.
 */
public class HapiAVPackerClient {
    private final Map<Track, Output> outputs = new LinkedHashMap<>();
    private DataOutputStream file;
    private long startNs;

    private final class Output implements FrameCall<Object> {
        final Track track;
        EncodeParam param;

        Output(Track track, EncodeParam param) {
            this.track = track;
            this.param = param;
        }

        @Override
        public void onFrame(Object frame) {
            write(this, frame);
        }
    }

    public synchronized void attachTrack(Track track, EncodeParam param) {
        Output output = outputs.get(track);
        if (output != null) {
            output.param = param;
            return;
        }
        output = new Output(track, param);
        outputs.put(track, output);
        track.addOutput(output);
    }

    public synchronized void detachTrack(Track track) {
        Output output = outputs.remove(track);
        if (output != null) {
            track.removeOutput(output);
        }
    }

    /**
     * @return false when already started or when the file can't be opened
     */
    public synchronized boolean start(String path) {
        if (file != null) {
            return false;
        }
        try {
            file = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            for (Output output : outputs.values()) {
                file.write((output.param + "\n").getBytes(StandardCharsets.UTF_8));
            }
            file.flush();
        } catch (IOException e) {
            close();
            return false;
        }
        startNs = System.nanoTime();
        return true;
    }

    public synchronized void stop() {
        close();
    }

    public synchronized void release() {
        close();
        for (Output output : new ArrayList<>(outputs.values())) {
            detachTrack(output.track);
        }
    }

    public synchronized ConnectedStatus getConnectedStatus() {
        return file != null ? ConnectedStatus.CONNECTED_STATUS_CONNECTED : ConnectedStatus.CONNECTED_STATUS_DISCONNECTED;
    }

    private synchronized void write(Output output, Object frame) {
        if (file == null) {
            return;
        }
        ByteBuffer data = null;
        if (frame instanceof AudioFrame) {
            data = ((AudioFrame) frame).getData();
        } else if (frame instanceof VideoFrame && ((VideoFrame) frame).getBuffer() instanceof VideoFrame.ImgBuffer) {
            data = ((VideoFrame.ImgBuffer) ((VideoFrame) frame).getBuffer()).getData();
        }
        if (data == null) {
            return;
        }
        ByteBuffer bytes = data.duplicate();
        byte[] out = new byte[bytes.remaining()];
        bytes.get(out);
        try {
            file.writeByte(new ArrayList<>(outputs.values()).indexOf(output));
            file.writeLong((System.nanoTime() - startNs) / 1000);
            file.writeInt(out.length);
            file.write(out);
            file.flush();
        } catch (IOException e) {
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
    }
}
