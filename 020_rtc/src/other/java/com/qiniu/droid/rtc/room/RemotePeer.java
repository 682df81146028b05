/*
 * Holds one remote user in a room and the TrackConsumer objects for that user, keyed by track id.
 * addConsumers merges incoming consumer lists and reports what it added or replaced through lists
 * the caller passes in. Later mute, profile and removal updates are matched to the stored
 * consumers by track id. close and remoteClose share one closed flag, so whichever runs first
 * shuts every consumer and empties the map, and the other then does nothing. Equality and hash use
 * only the user id.
 */
package com.qiniu.droid.rtc.room;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCUser;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.util.HashUtils;
import com.qiniu.droid.rtc.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemotePeer {

    private String userId;
    private String userData;
    private long sequence;
    /**
     * Each value is the consumer currently in use for that track id; an incoming consumer with a
     * different version replaces it in place.
     */
    private Map<String, TrackConsumer> consumers = new HashMap<>();
    /**
     * Set by close or remoteClose and never cleared.
     */
    private boolean closed;

    public RemotePeer() {

    }

    public RemotePeer(String userId, String userData) {
        this();
        this.userId = userId;
        this.userData = userData;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    /**
     * Returns a snapshot, so adding to or removing from the list leaves the map unchanged.
     */
    public List<TrackConsumer> getConsumers() {
        return new ArrayList<>(consumers.values());
    }

    public TrackConsumer getConsumer(String id) {
        return consumers.get(id);
    }

    /**
     * Entries without a track id, kind or user id are skipped with a warning, and entries for
     * other users are skipped silently, so a room-wide list can be passed. New consumers go to
     * addConsumers; a replaced one goes to removeConsumers and its successor to addConsumers.
     */
    public void addConsumers(@NonNull List<TrackConsumer> consumers, @NonNull List<TrackConsumer> addConsumers,
                             List<TrackConsumer> removeConsumers) {
        Logger.info("RemotePeer", "addConsumerList()");

        for (TrackConsumer consumer : consumers) {
            String trackId = consumer.getTrackId();
            if (TextUtils.isEmpty(trackId)) {
                Logger.warn("RemotePeer", "skip, no track Id");
                continue;
            }
            if (consumer.getTrackKind() == null) {
                Logger.warn("RemotePeer", "skip, no kind info");
                continue;
            }
            if (TextUtils.isEmpty(consumer.getUserId())) {
                Logger.warn("RemotePeer", "skip, no user Id");
                continue;
            }
            if (!consumer.getUserId().equals(getUserId())) {
                continue;
            }
            // The parameter named consumers shadows the field, hence this.consumers for the stored
            // map.
            TrackConsumer oldConsumer = this.consumers.get(trackId);
            TrackConsumer targetConsumer;
            // Replace only when the stored consumer has a version and the incoming one differs:
            // stored v1 and incoming v2 swaps them, while a stored consumer with no version is
            // kept even if the incoming one has a version.
            if (oldConsumer != null && !TextUtils.isEmpty(oldConsumer.getVersion())
                    && !oldConsumer.getVersion().equals(consumer.getVersion())) {
                removeConsumers.add(oldConsumer);
                targetConsumer = consumer;
                addConsumers.add(consumer);
                this.consumers.put(trackId, consumer);
                Logger.info("RemotePeer", "replace old consumer " + oldConsumer.getTrackId() + ", version: " + oldConsumer.getVersion());
            } else {
                // Otherwise the stored object is kept, together with any track already attached to
                // it; only a track id not yet in the map is added.
                targetConsumer = oldConsumer;
                if (targetConsumer == null) {
                    targetConsumer = consumer;
                    addConsumers.add(consumer);
                    this.consumers.put(trackId, consumer);
                }
            }
            // The incoming mute flag is applied to whichever consumer is now stored; remotePause
            // and remoteResume ignore calls that would not change the state.
            if (consumer.isMuted()) {
                targetConsumer.remotePause();
            } else {
                targetConsumer.remoteResume();
            }
        }
    }

    /**
     * Returns the stored consumers that matched, including ones whose mute state did not change;
     * unknown or empty track ids are ignored.
     */
    public List<TrackConsumer> updateMuteStates(@NonNull List<TrackConsumer> muteStateList) {
        List<TrackConsumer> updatedConsumers = new ArrayList<>();

        for (TrackConsumer consumer : muteStateList) {

            if (TextUtils.isEmpty(consumer.getTrackId())) {
                Logger.warn("RemotePeer", "skip, no track Id");
                continue;
            }

            TrackConsumer existingConsumer = consumers.get(consumer.getTrackId());
            if (existingConsumer != null) {
                if (consumer.isMuted()) {
                    existingConsumer.remotePause();
                } else {
                    existingConsumer.remoteResume();
                }
                updatedConsumers.add(existingConsumer);
            }
        }
        return updatedConsumers;
    }

    /**
     * The passed object is used only for its track id; returns null when that id is empty or not
     * in the map.
     */
    public TrackConsumer setTrackProfile(@NonNull TrackConsumer trackConsumer, QNTrackProfile level) {
        if (TextUtils.isEmpty(trackConsumer.getTrackId())) {
            Logger.warn("RemotePeer", "skip, no track Id");
            return null;
        }
        TrackConsumer existingConsumer = consumers.get(trackConsumer.getTrackId());
        if (existingConsumer != null) {
            existingConsumer.setProfile(level);
            return existingConsumer;
        }
        return null;
    }

    /**
     * Each removed consumer is remoteClosed; ids not in the map add nothing to the returned list.
     */
    public List<TrackConsumer> removeConsumers(@NonNull List<TrackConsumer> consumerList) {
        List<TrackConsumer> removedConsumer = new ArrayList<>();
        for (TrackConsumer consumer : consumerList) {
            if (TextUtils.isEmpty(consumer.getTrackId())) {
                continue;
            }
            TrackConsumer needRemoveConsumer = consumers.remove(consumer.getTrackId());
            if (needRemoveConsumer != null) {
                removedConsumer.add(needRemoveConsumer);
                needRemoveConsumer.remoteClose();
            }
        }
        return removedConsumer;
    }

    public List<TrackConsumer> getConsumersByTrack(@NonNull List<TrackConsumer> consumerList) {
        List<TrackConsumer> needConsumers = new ArrayList<>();
        for (TrackConsumer consumer : consumerList) {
            if (TextUtils.isEmpty(consumer.getTrackId())) {
                continue;
            }
            TrackConsumer findConsumer = consumers.get(consumer.getTrackId());
            if (findConsumer != null) {
                needConsumers.add(findConsumer);
            }
        }
        return needConsumers;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    /**
     * Each consumer's close also drops its audio packet callback, and the map is cleared
     * afterwards, so later lookups return null.
     */
    public void close() {
        Logger.info("RemotePeer", "close()");

        if (closed) {
            return;
        }

        closed = true;
        for (TrackConsumer consumer : consumers.values()) {
            consumer.close();
        }

        consumers.clear();
    }

    /**
     * Same as close, but calls remoteClose on each consumer, which leaves their audio packet
     * callbacks in place.
     */
    public void remoteClose() {
        Logger.info("RemotePeer", "remoteClose()");

        if (closed) {
            return;
        }

        closed = true;
        for (TrackConsumer consumer : consumers.values()) {
            consumer.remoteClose();
        }

        consumers.clear();
    }

    /**
     * A peer with a null user id equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        if (userId == null) {
            return false;
        }
        if (o instanceof RemotePeer) {
            return userId.equals(((RemotePeer) o).userId);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        if (TextUtils.isEmpty(userData)) {
            return "[ userId : " + userId + "]";
        } else {
            return "[ userId : " + userId + ", userData: " + userData + "]";
        }
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(23, userId);
    }

    /**
     * Copies only the user id and user data into the public user object.
     */
    QNRTCUser toQNRTCUser() {
        QNRTCUser QNRTCUser = new QNRTCUser();
        QNRTCUser.setUserId(userId);
        QNRTCUser.setUserData(userData);
        return QNRTCUser;
    }
}
