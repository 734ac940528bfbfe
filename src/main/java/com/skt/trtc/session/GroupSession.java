/*
 * Declares the contract of a multi-party call: lifecycle state and end reasons, participant
 * queries, media and capture controls, and in-call messaging. Two listener kinds are registered
 * separately. GroupSessionListener receives each state together with a CallEndReason.
 * GroupSessionEventListener receives participant, rank, full-screen, mute, pin, message and
 * small-group events. ParticipantOption values travel both ways: into setPresentationMuteMode and
 * out through onMuteModeChanged.
 */
package com.skt.trtc.session;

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
 * A multi-party call session (served by GroupSessionImpl): state, participants, media controls,
 * messages and the small-group, sub-host and request-call managers behind it.
 */
public interface GroupSession {
    /**
     * Taken by setPresentationMuteMode and reported back through onMuteModeChanged.
     */
    @SuppressWarnings("unused")
    public static enum ParticipantOption {
        MUTE,
        UNMUTE
    }

    /**
     * Read through getSessionStateValue and delivered by onSessionStateChanged, which pairs each
     * state with a CallEndReason.
     */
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
        /**
         * Matching is exact, so fromCode(99998) gives INIT_FAILED.
         */
        INIT_FAILED(99998),
        UNDEFINED(99999),
        /**
         * The lone semicolon closes the constant list after the trailing comma so the fields and
         * methods below can follow.
         */
        ;

        /**
         * Linear scan over values() that never returns null. An unlisted code such as 2 yields
         * UNDEFINED, and so does 99999 itself.
         */
        public static CallEndReason fromCode(int code) {
            // values() returns a fresh copy each call; fromCode(16) matches NORMAL_CALL_CLEARING
            // on the sixth comparison.
            for (CallEndReason reason : values()) {
                if (reason.getCode() == code) {
                    return reason;
                }
            }
            return UNDEFINED;
        }

        /**
         * The value that fromCode compares against; it differs from ordinal(), so only getCode
         * round-trips through fromCode.
         */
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

    /** What a member did in the call, as the call screen tells it. */
    public static enum ParticipantEvent {
        JOINED,
        LEFT,
    }

    /**
     * Invitation entry for inviteUsers. Every field is public and mutable, and the constructor
     * leaves userType at 0 until a caller sets it.
     */
    public static class ParticipantInfo {
        public String userId;
        public String cid;
        public String mdn;
        public int userType;

        public ParticipantInfo(String userId, String cid, String mdn) {
            this.userId = userId;
            this.cid = cid;
            this.mdn = mdn;
        }
    }

    /**
     * Added with addSessionListener and removed with removeSessionListener. State and reason
     * arrive in one call, so a listener can tell apart endings with different reasons.
     */
    public static interface GroupSessionListener {
        public void onSessionStateChanged(GroupSession session, CallSessionState state, CallEndReason reason);
    }

    /**
     * Added with addParticipantListener. Only onParticipantEvent and onMediaStateRequested have
     * default bodies, so an implementer must write every other method.
     */
    public static interface GroupSessionEventListener {
        public void onInitialized(GroupSession session);
        public void onParticipantCreated(GroupSession session, Participant participant);
        public void onParticipantAdded(GroupSession session, Participant participant);
        public void onParticipantRemoved(GroupSession session, Participant participant, CallEndReason reason, boolean isLeave);
        public void onRankChanged(GroupSession session, List<Participant> priorityList);
        public void onFullScreenChanged(GroupSession session, Participant participant, boolean isOn);
        public void onMuteModeChanged(GroupSession session, Participant participant, ParticipantOption mode);
        public void onLocalVideoPaused(GroupSession session, boolean isPaused);
        /**
         * This callback and the two small-group callbacks carry no session, so a listener on
         * several sessions cannot tell the source from the call alone.
         */
        public void onPinnedChanged(String pinnedText);
        public void onB2BMessage(GroupSession session, String message);
        public void onSmallGroupMessage(GroupSession session, String message);
        public void onSmallGroupChanged(boolean isOn);
        public void onSmallGroupStateChanged(boolean isOn);
        public void onError(GroupSession session, CallEndReason reason);
        /** A remote member joined or left; listeners that tell nobody leave it as it is. */
        public default void onParticipantEvent(GroupSession session, Participant participant, ParticipantEvent event) {
        }
        /** The session connected: the listener that knows the devices answers with setCameraAndMic. */
        public default void onMediaStateRequested(GroupSession session) {
        }
    }

    /**
     * Answers getRoomConfig with a return code and a config string; setRoomConfig also takes a
     * string payload.
     */
    public static interface RoomConfigCallback {
        public void onRoomConfig(int retCode, String config);
    }

    /**
     * Members are sorted by return type and then by name, not by feature, so related calls such as
     * getParticipants and getOtherParticipants sit apart.
     */
    ArrayList<Participant> getConnectedParticipants();
    ArrayList<Participant> getDisconnectedParticipants();
    ArrayList<Participant> getDisplayParticipants(boolean useSmallGroup);
    ArrayList<Participant> listConnected(boolean useSmallGroup);
    ArrayList<String> getMemberIds();
    CallSessionState getSessionStateValue();
    EglBase.Context getEglContext();
    /**
     * getExtras and putExtra share a String-keyed map of Object values, so readers must cast what
     * they get.
     */
    HashMap<String, Object> getExtras();
    List<Participant> getOtherParticipants();
    List<Participant> getParticipants();
    List<Participant> getRemoteParticipantsSnapshot();
    List<String> getPendingUserIds();
    Participant getFullScreenParticipant();
    Participant getLocalParticipant();
    Participant findParticipant(String userId);
    RequestCallManager getRequestCallManager();
    SmallGroupManager getSmallGroupManagerInterface();
    String getCallTicket();
    String getFullScreenState();
    String getMainRoomId();
    String getMasterUserIdValue();
    String getPcid();
    String getPinnedUserId();
    String getRoomId();
    String getSessionId();
    String getTenantId();
    SubHostManager getSubHostManager();
    boolean canControlPresentation();
    boolean isActiveSession();
    boolean isConnected();
    boolean isFullScreenMode();
    boolean isFullScreenOwnerLocal();
    boolean isIncoming();
    boolean isLastNetworkStatsValid();
    boolean isMasterUser();
    boolean isMediaPaused();
    boolean isOutgoing();
    boolean isPreparing();
    boolean isPresenting();
    boolean isReleased();
    boolean isSessionActive();
    boolean isSmallGroupActive();
    boolean isSpeakerMuted();
    boolean sendB2BMessage(String message);
    boolean sendChatMessage(Participant target, String text);
    boolean sendGroupMessage(String[] userIds, JSONObject message);
    boolean sendSmallGroupMessage(String[] userIds, String groupId, String message);
    long getConnectedTime();
    void addParticipantListener(GroupSessionEventListener listener);
    void addSessionListener(GroupSessionListener listener);
    void audioRouteChanged(GroupSessionAudioRouteManager.AudioRoute newAudioRoute);
    void callAnswer();
    void getRoomConfig(RoomConfigCallback callback);
    void inviteUsers(String callId, List<ParticipantInfo> inviteDataList);
    void leaveRoom(String roomId, boolean notifyToServer);
    void putExtra(String key, Object extra);
    /**
     * Ends the session with a CallEndReason of the same type listeners receive; notifyToServer is
     * a separate flag here and on leaveRoom.
     */
    void release(CallEndReason reasonCode, boolean notifyToServer);
    void removeParticipantListener(GroupSessionEventListener listener);
    void removeSessionListener(GroupSessionListener listener);
    void sendHelpSmallGroupInfo(String smallGroupInfo);
    void sendPinState(String userId, boolean isOn);
    void sendPinText(String pinText);
    void sendReleaseSmallGroupTimeStamp(String timeStamp);
    void sendSmallGroupInfoText(String smallGroupInfo);
    void setCameraAndMic(boolean cameraOn, boolean micOn);
    void setCameraAndScreenState(boolean cameraOn, int screenShareState);
    void setCameraOn(boolean isOn);
    void setCurrentPage(int page);
    void setFullScreenUser(String userId, boolean isFullScreen);
    void setMainRoomId(String roomId);
    void setMicOn(boolean isOn);
    void setMuted(boolean muteOn);
    void setPresentationMuteMode(Participant participant, ParticipantOption mode);
    void setRenderingCount(int renderingCount);
    void setRoomConfig(String payload);
    void setScreenShareOn(boolean isOn);
    void setSmallGroupCount(int count);
    void setSpeakerLevel(int targetDimension);
    void setUseSoftwareAec(boolean useAec);
    void setVideoBitrate(int targetBitrate);
    /**
     * startOggOpusCapture pairs with stopOggOpusCapture, and startScreenCapturer with
     * stopScreenCapturer; the listener passed here receives this capture's callbacks.
     */
    void startOggOpusCapture(String path, OggOpusFrameListener listener);
    void startScreenCapturer(MediaProjection mediaProjection, float scale);
    void startViewCapturer(View view);
    void stopOggOpusCapture();
    void stopScreenCapturer();
}
