/*
 * Implements the client event listener by appending one readable string per callback to events, in
 * arrival order, so tests compare the whole sequence with a list of expected strings. Published
 * tracks and received messages are also kept as objects, for example to subscribe to exactly the
 * tracks that were announced.
 */
package com.qiniu.droid.rtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes down each client event it hears, one line each, for tests and examples to read.
 */
public class RecordingClientListener implements QNClientEventListener {
    /**
     * Lines look like "state CONNECTED" or "published bob 2": the event word, then its arguments,
     * with track lists given by their size.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Only grows: unpublished tracks are never removed, so it holds every track published since
     * the listener was made.
     */
    public final List<QNRemoteTrack> publishedTracks = new ArrayList<>();
    public final List<QNCustomMessage> messages = new ArrayList<>();
    /**
     * Keeps the last non-null disconnect info; a later state change without info leaves it as it
     * was.
     */
    public QNConnectionDisconnectedInfo disconnectedInfo;

    @Override
    public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info) {
        events.add("state " + state);
        if (info != null) {
            disconnectedInfo = info;
        }
    }

    @Override
    public void onUserJoined(String userID, String userData) {
        events.add("joined " + userID + " " + userData);
    }

    @Override
    public void onUserReconnecting(String userID) {
        events.add("reconnecting " + userID);
    }

    @Override
    public void onUserReconnected(String userID) {
        events.add("reconnected " + userID);
    }

    @Override
    public void onUserLeft(String userID) {
        events.add("left " + userID);
    }

    @Override
    public void onUserPublished(String userID, List<QNRemoteTrack> tracks) {
        events.add("published " + userID + " " + tracks.size());
        publishedTracks.addAll(tracks);
    }

    @Override
    public void onUserUnpublished(String userID, List<QNRemoteTrack> tracks) {
        events.add("unpublished " + userID + " " + tracks.size());
    }

    @Override
    public void onSubscribed(String userID, List<QNRemoteAudioTrack> audios, List<QNRemoteVideoTrack> videos) {
        events.add("subscribed " + userID + " " + audios.size() + " " + videos.size());
    }

    @Override
    public void onMessageReceived(QNCustomMessage customMessage) {
        events.add("message " + customMessage.getContent());
        // The content goes into events, and the whole message, sender included, goes into
        // messages.
        messages.add(customMessage);
    }

    @Override
    public void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state) {
        events.add("relay " + relayRoom + " " + state);
    }
}
