/*
 * Holds a remote room user: id, user data and its audio and video tracks, which native code builds
 * and updates. Incoming tracks are sorted by isVideo into two lists. The getters return those
 * lists directly, so a caller holding one sees later adds, removes and the clear in destroy.
 * Equality and hash use the user id only.
 */
package com.qiniu.droid.rtc.room;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.util.HashUtils;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.CalledByNative;

public class RemotePeer implements QNRemoteUser {
    public static final String TAG = "RemotePeer";

    private String mUserId;
    private String mUserData;
    private List<QNRemoteVideoTrack> mRemoteVideoTracks;
    private List<QNRemoteAudioTrack> mRemoteAudioTracks;

    @CalledByNative
    public RemotePeer(String userId, String userData) {
        mUserId = userId;
        mUserData = userData;
        mRemoteVideoTracks = new ArrayList<>();
        mRemoteAudioTracks = new ArrayList<>();
    }

    @CalledByNative
    void remoteTrackAdded(List<RemoteTrackImpl> remoteTracks) {
        for (RemoteTrackImpl remoteTrack : remoteTracks) {
            if (remoteTrack.isVideo()) {
                // The cast requires every track that reports isVideo to implement
                // QNRemoteVideoTrack, otherwise it throws ClassCastException.
                mRemoteVideoTracks.add((QNRemoteVideoTrack) remoteTrack);
            } else {
                mRemoteAudioTracks.add((QNRemoteAudioTrack) remoteTrack);
            }
        }
    }

    @CalledByNative
    void remoteTrackRemoved(List<RemoteTrackImpl> remoteTracks) {
        for (RemoteTrackImpl remoteTrack : remoteTracks) {
            if (remoteTrack.isVideo()) {
                // List.remove drops the first equal element only; a track not in the list is
                // ignored.
                mRemoteVideoTracks.remove((QNRemoteVideoTrack) remoteTrack);
            } else {
                mRemoteAudioTracks.remove((QNRemoteAudioTrack) remoteTrack);
            }
        }
    }

    @Override
    public String getUserID() {
        return mUserId;
    }

    @Override
    public String getUserData() {
        return mUserData;
    }

    @Override
    public List<QNRemoteAudioTrack> getAudioTracks() {
        return mRemoteAudioTracks;
    }

    @Override
    public List<QNRemoteVideoTrack> getVideoTracks() {
        return mRemoteVideoTracks;
    }

    public void setUserData(String userData) {
        this.mUserData = userData;
    }

    @Override
    public boolean equals(Object obj) {
        // A peer with a null id equals nothing, not even itself.
        if (mUserId == null) {
            return false;
        }
        if (obj instanceof RemotePeer) {
            return mUserId.equals(((RemotePeer) obj).mUserId);
        }
        return false;
    }

    @Override
    public String toString() {
        // e.g. id "u1" with data "x" gives "[ userId : u1, userData: x]"; with empty data it gives
        // "[ userId : u1]".
        if (!TextUtils.isEmpty(mUserData)) {
            return "[ userId : " + mUserId + ", userData: " + mUserData + "]";
        }
        return "[ userId : " + mUserId + "]";

    }

    @Override
    public int hashCode() {
        // Hashes the id alone with seed 23, matching equals.
        return HashUtils.hashValue(23, mUserId);
    }

    @CalledByNative
    void destroy() {
        mRemoteVideoTracks.clear();
        mRemoteAudioTracks.clear();

        RtcLog.info("destroy");
    }
}
