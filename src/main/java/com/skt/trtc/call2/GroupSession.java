/*
 * Declares the contract for a group call session: lifecycle commands and queries, participant
 * lookups, audio and video controls, room and caller accessors, and three nested listener
 * interfaces for callbacks. Listeners attach through set/add/remove methods, and most event
 * callbacks receive the session itself, so one listener instance can serve several sessions. Room
 * membership, invitations and muting go to separate manager interfaces, reached through
 * getRoomManager, getInvitationManager and getMuteController. ParticipantInfo is a plain holder
 * that callers pass in lists to updateParticipants.
 */
package com.skt.trtc.call2;

import com.skt.trtc.session.GroupSession.CallEndReason;
import com.skt.trtc.session.GroupSession.CallSessionState;
import com.skt.trtc.session.GroupSession.ParticipantOption;

import android.media.projection.MediaProjection;
import android.view.View;

import com.skt.trtc.GroupSessionAudioRouteManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.OggOpusFrameListener;

public interface GroupSession {
    /**
     * Failure callback that carries a numeric code and a text message; the interface itself gives
     * the codes no meaning.
     */
    @SuppressWarnings("unused")
    public static interface ErrorListener {
        public void onError(int errorCode, String errorMessage);
    }

    @SuppressWarnings("unused")
    public static interface GroupSessionListener {
        /**
         * The end reason arrives together with the new state, so a single callback covers both
         * state changes and termination.
         */
        public void onCallStateChanged(GroupSession session, CallSessionState state, CallEndReason reason);
    }

    /**
     * Most callbacks here take the session as their first argument, but onMuteChanged,
     * onVideoChanged and onLog take none. A listener shared between sessions cannot tell which
     * session those three came from.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static interface GroupSessionEventListener {
        public void onCallStarted(GroupSession session);

        public void onRinging(GroupSession session, Participant participant);

        public void onConnectionChanged(GroupSession session, boolean connected);

        public void onCallEnded(GroupSession session, CallEndReason reason);

        public void onParticipantsChanged(GroupSession session, List<Participant> participants);

        public void onParticipantJoined(GroupSession session, Participant participant);

        // isRemote separates a departure reported from the remote side from one seen locally, and
        // the CallEndReason gives the cause.
        public void onParticipantLeft(GroupSession session, Participant participant, CallEndReason reason, boolean isRemote);

        public void onMuteChanged(boolean mute);

        public void onVideoChanged(boolean videoOn);

        public void onSpeakingChanged(GroupSession session, Participant user, boolean speaking);

        public void onMessage(GroupSession session, String message);

        // Carries the participant who asked and the ParticipantOption they asked for, so the
        // receiver can decide how to apply it.
        public void onMuteRequest(GroupSession session, Participant initiator, ParticipantOption option);

        public void onLog(String message);

        public void onStateMessage(GroupSession session, String stateMessage);
    }

    void setStateListener(GroupSessionListener listener);
    void removeStateListener(GroupSessionListener listener);

    void addErrorListener(ErrorListener listener);
    void setErrorListener(GroupSessionAudioRouteManager.AudioRoute errorListener);

    void addParticipantListener(GroupSessionEventListener listener);
    void removeParticipantListener(GroupSessionEventListener listener);

    CallSessionState getState();

    void start();

    void reset();

    boolean isAlive();

    boolean isConnected();

    void disconnect();

    /**
     * Takes the same CallEndReason type that listeners receive in onCallEnded and
     * onCallStateChanged.
     */
    void releaseWithReason(CallEndReason reason, boolean notify);

    boolean isDisposed();

    boolean isReleased();

    boolean isInitialized();

    boolean isReady();

    Participant getLocalParticipant();

    Participant getSelf();

    boolean isActive();

    List<Participant> getParticipants();

    ArrayList<String> getParticipantIds();

    ArrayList<Participant> getActiveUsers(boolean unique);

    List<Participant> getRemoteUsers();

    List<Participant> getOnlineUsers();

    ArrayList<Participant> getVideoUsers(boolean unique);

    ArrayList<Participant> getConnectedUsers();

    List<Participant> getAllParticipants();

    boolean hasParticipant(String userId);

    Participant getParticipant(String userId);

    String getServerAddress();

    String getCallId();

    String getRoomName();

    String getRoomId();

    boolean isHost();

    String getToken();

    String getUserId();

    String getCallerName();

    List<String> getAudioDevices();

    void setAudioRoute(boolean hasBluetooth, int audioRoute);

    boolean isSpeakerOn();

    void setSpeakerphone(boolean value);

    boolean isRinging();

    boolean isPaused();

    boolean isScreenShared();

    long getStartTime();

    boolean isMicOn();

    void setAudioEnabled(boolean enable);

    void setMicMuted(boolean mute);

    boolean isVideoEnabled();

    void setVideoEnabled(boolean enable);

    boolean isCameraOn();

    void setCameraFront(boolean value);

    /**
     * Returns a boolean result rather than reporting through a listener.
     */
    boolean inviteParticipant(Participant initiator, String
            message);

    /**
     * Audio frame listeners are registered under a String id passed alongside each one.
     */
    void addAudioFrameListener(String id, OggOpusFrameListener listener);

    void startScreenShare(MediaProjection projection, float scale);

    void setNetworkQuality(int quality);

    String getRoomKey();

    /**
     * The room, invitation and mute managers are separate interfaces declared in this package and
     * are reached through these accessors.
     */
    SmallGroupManager getRoomManager();

    RequestCallManager getInvitationManager();

    boolean checkPermissions(String[] permissions, String title,
                             String contents);

    void changeMuteState(Participant participant, ParticipantOption participantOption);

    /**
     * Takes a state string and a list of ParticipantInfo holders, declared at the bottom of this
     * interface.
     */
    void updateParticipants(String state, List<ParticipantInfo> participants);

    void setVolume(int push);

    void setCallTitle(String title);

    void setSessionId(String sessionId);

    void setMaxRetry(int maxRetry);

    EglBase.Context getEglContext();

    void setVideoView(View createView);

    void setTitle(String title);

    /**
     * The String key and Object value match the key and value types of the map that getExtras
     * returns.
     */
    void putExtra(String extraRegSesKey, Object extraLocalId);

    void setMediaEnabled(boolean audioEnabled, boolean videoEnabled);

    HashMap<String, Object> getExtras();

    /**
     * Takes an array of stream ids together with a single JSONObject of media settings, and
     * reports success as a boolean.
     */
    boolean updateStreamConfig(
            String[] streamIds,
            JSONObject mediaConfig);

    void setMaxParticipants(int maxParticipants);

    void setUserMuted(String userId, boolean mute);

    void setUserVideoMuted(String userId, boolean mute);

    void setCallerTag(String callerTag);

    SubHostManager getMuteController();

    void setRoomName(String roomName);

    /**
     * Mutable holder with public fields. The constructor's userId argument is stored in uri, and
     * there is no separate user id field.
     */
    public static class ParticipantInfo {
        public int type;
        public String name;
        public String uri;

        public ParticipantInfo(String userId, String name, int participantType) {
            // A caller passing ("u1", "Ann", 2) gets uri "u1", name "Ann" and type 2.
            this.uri = userId;
            this.name = name;
            this.type = participantType;
        }
    }
}
