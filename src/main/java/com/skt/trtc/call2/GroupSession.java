package com.skt.trtc.call2;

import android.media.projection.MediaProjection;
import android.view.View;

import com.skt.trtc.GroupSessionAudioRouteManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.OggOpusFrameListener;

/**
 * A multi-party call session: state, participants, media controls, and the room, invitation and
 * mute helpers behind it.
 */
public interface GroupSession {
    @SuppressWarnings("unused")
    public static interface ErrorListener {
        public void onError(int errorCode, String errorMessage);
    }

    @SuppressWarnings("unused")
    public static interface GroupSessionListener {
        /**
         * Called on each state change, together with an end reason.
         */
        public void onCallStateChanged(GroupSession session, CallSessionState state, CallEndReason reason);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static interface GroupSessionEventListener {
        public void onCallStarted(GroupSession session);

        public void onRinging(GroupSession session, Participant participant);

        public void onConnectionChanged(GroupSession session, boolean connected);

        public void onCallEnded(GroupSession session, CallEndReason reason);

        public void onParticipantsChanged(GroupSession session, List<Participant> participants);

        public void onParticipantJoined(GroupSession session, Participant participant);

        public void onParticipantLeft(GroupSession session, Participant participant, CallEndReason reason, boolean isRemote);

        // onMuteChanged and onVideoChanged carry no session argument, so a listener shared by
        // several sessions cannot tell which call they come from.
        public void onMuteChanged(boolean mute);

        public void onVideoChanged(boolean videoOn);

        public void onSpeakingChanged(GroupSession session, Participant user, boolean speaking);

        public void onMessage(GroupSession session, String message);

        // A mute request names the participant who started it and whether it mutes or unmutes.
        public void onMuteRequest(GroupSession session, Participant initiator, ParticipantOption option);

        public void onLog(String message);

        public void onStateMessage(GroupSession session, String stateMessage);
    }

    @SuppressWarnings("unused")
    public static enum ParticipantOption {
        MUTE,
        UNMUTE
    }

    @SuppressWarnings("unused")
    public static enum CallSessionState {
        CREATING,
        CREATED,
        REQUESTING,
        ACCEPTED,
        ENTERING,
        RECV_PRESENT_ACK,
        CONNECTED,
        RELEASING,
        RELEASED,
    }

    @SuppressWarnings("unused")
    public static enum CallEndReason {
        /**
         * Codes must stay unique, because fromCode returns the first declared constant with a
         * matching code.
         */
        NO_REASON(0),
        NO_USER_TO_PUSH(1),
        DISCONNECTED_BY_ANOTHER_DEVICE(13),
        ALTERNATIVE_SERVICE(14),
        AUTH_FAIL(15),
        NORMAL_CALL_CLEARING(16),
        USER_BUSY(17),
        NO_PRESENT_RESPONDING(18),
        NO_ANSWER_RESPONDING(19),
        CALL_REJECTED(21),
        INVALID_PUSH_DESTINATION(27),
        INVALID_CALLER_CALLEE(28),
        SERVER_CALL_ID_NOT_FOUND(31),
        NO_CHANNEL_ON_MEDIA_SERVER(34),
        SERVER_ROUTING_FAIL(38),
        TEMPORARY_FAILURE(41),
        REQUESTED_CIRCUIT_CHANNEL_NOT_AVAILABLE(44),
        NOT_TPHONE_USER(57),
        BEARER_NOT_PRESENTLY_AVAILABLE(58),
        AUTH_NOT_EXIST(60),
        AUTH_PASSWORD_WRONG(61),
        AUTH_TOKEN_WRONG(62),
        AUTH_TOKEN_EXPIRED(63),
        BLOCKED_USER(66),
        RELEASED_BY_ROOM_LIMIT_OVER(67),
        INVALID_PARAM(96),
        INVALID_CALL_FLOW(101),
        SETUP_ACK_TIMEOUT(102),
        CALL_IS_NOTEXIST(112),
        NO_PRESENT(113),
        NO_AUDIT(114),
        NO_MEDIA_TIMEOUT(115),
        BAD_SIGNAL_TIMEOUT(116),
        NO_ANSWER_FROM_CALLER(117),
        FORCE_RELEASED_BY_CALLER_END(118),
        KICK_OUT(119),
        UNDER_CONSTRUCTION(124),
        OEM_CALL_CONNECTED(130),
        PERMISSION_ERROR(131),
        APP_CRASHED(132),
        APP_KILLED_BY_USER(133),
        PARSING_ERROR(134),
        CODEC_NEGO_FAILED(135),
        DO_NOT_DISTURB_MODE(136),
        NEED_UPDATE(137),
        ALONE_TIMEOUT(140),
        NEED_AGREE_TERMS(141),
        REQUEST_CALL_REJECTED(1018),
        REQUEST_CALL_FAILED_KICKED(5012),
        REQUEST_CALL_FAILED_ON_CALL_ANOTHER_DEVICE(5013),
        INVITE_FAILED_BY_ROOM_LIMIT_OVER(5014),
        INIT_FAILED(99998),
        UNDEFINED(99999),
        ;

        /**
         * Linear scan over values() that never returns null. An unlisted code such as 2 yields
         * UNDEFINED, and so does 99999 itself.
         */
        public static CallEndReason fromCode(int code) {
            for (CallEndReason reason : values()) {
                if (reason.getCode() == code) {
                    return reason;
                }
            }
            return UNDEFINED;
        }

        private final int code;

        /**
         * The code is stored exactly as given; nothing checks its range.
         */
        private CallEndReason(int errorCode) {
            this.code = errorCode;
        }

        public int getCode() {
            return code;
        }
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

    boolean inviteParticipant(Participant initiator, String
            message);

    void addAudioFrameListener(String id, OggOpusFrameListener listener);

    void startScreenShare(MediaProjection projection, float scale);

    void setNetworkQuality(int quality);

    String getRoomKey();

    SmallGroupManager getRoomManager();

    RequestCallManager getInvitationManager();

    boolean checkPermissions(String[] permissions, String title,
                             String contents);

    void changeMuteState(Participant participant, GroupSession.ParticipantOption participantOption);

    void updateParticipants(String state, List<ParticipantInfo> participants);

    void setVolume(int push);

    void setCallTitle(String title);

    void setSessionId(String sessionId);

    void setMaxRetry(int maxRetry);

    EglBase.Context getEglContext();

    void setVideoView(View createView);

    void setTitle(String title);

    void putExtra(String extraRegSesKey, Object extraLocalId);

    void setMediaEnabled(boolean audioEnabled, boolean videoEnabled);

    HashMap<String, Object> getExtras();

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
     * Plain holder for participant data passed to updateParticipants.
     */
    public static class ParticipantInfo {
        public int type;
        public String name;
        public String uri;

        public ParticipantInfo(String userId, String name, int participantType) {
            // The user id is stored in the uri field; there is no separate user id field.
            this.uri = userId;
            this.name = name;
            this.type = participantType;
        }
    }
}
