/*
 * Runs one group call on the device: it builds the local media participant, drives the peer group
 * connector through setup, present, answer, enter or request, and turns the connector's callbacks
 * into participant objects and listener events. Calls from outside are mostly posted to a
 * dedicated "GroupSessionThread" handler, where session state, member maps and ranking are
 * changed, while every listener notice is posted to the main thread. Participant and listener
 * lists are guarded by participantLock and copied before they are walked. Speaker notices feed a
 * 300 ms debounced ranking pass that decides which remote members fall in the on-screen window,
 * sets their video subscriptions and then re-tunes encoder bitrate and dimensions. Release removes
 * every participant, reads the last network stats and gives the shared media engine back.
 */
package com.skt.trtc;

import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.OggOpusFrameListener;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.PeerGroupConnector;

import com.skt.trtc.ParticipantImpl.AudioCodec;
import com.skt.trtc.ParticipantImpl.VideoCodec;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.RequestCallManager;
import com.skt.trtc.session.SmallGroupManager;
import com.skt.trtc.session.SubHostManager;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;
import com.skt.trtc.view.ScreenCapturer;

/**
 * Package-private session object behind GroupSession. Its lifecycle starts in the constructor and
 * one of callSetup, incomingCall, enterSession or requestCall, and it is advanced by handle*
 * callbacks that must arrive on groupHandler's thread. It ends through release and then
 * releaseSession.
 */
class GroupSessionImpl implements GroupSession {
    private static final String TAG = "GroupSessionImpl";

    /**
     * How this session was started: callSetup sets OUTGOING, incomingCall INCOMING, enterSession
     * ENTERING and requestCall REQUESTING. The value picks setup, enter or answer in the local SDP
     * listener, and decides whether a present ack moves straight to CONNECTED or waits in
     * RECV_PRESENT_ACK.
     */
    private static enum SessionType {
        OUTGOING,
        INCOMING,
        ENTERING,
        REQUESTING
    }
    /**
     * One member entry parsed from a member-list JSON array. Optional keys leave their field null
     * or 0, so a missing REASON reads as code 0 and a missing or unparseable UPDATE_DATE as time
     * 0. userInfoMap keeps the latest entry per user so a repeated list can be told apart from a
     * real change.
     */
    private static class SessionUserInfo {
        String userId;
        UserInfoStatus status;
        String ssrc;
        String payload;
        String cid;
        String deviceType;
        int reason;
        int isMaster;
        String subGroupId;
        String subGroupName;
        int userType;
        public long updateDate;

        public SessionUserInfo(String userId, UserInfoStatus status) {
            this.userId = userId;
            this.status = status;
        }

        /**
         * Names must match the STATUS strings exactly because valueOf is used; any other string
         * throws IllegalArgumentException and parseUserInfoList drops that entry.
         */
        enum UserInfoStatus { Join, Leave, Add }
    }

    /**
     * When false the constructor builds no local participant and no media engine, so
     * localParticipant stays null and the factory checks in callSetup, incomingCall and
     * enterSession are skipped.
     */
    private final boolean activeSession;
    private final String sessionId;
    private final boolean video;
    /**
     * Every listener notice is posted here so listeners run on the UI thread, never on the session
     * thread.
     */
    private final Handler mainHandler;
    /**
     * Owns session state: the handle* callbacks assert they run on this handler's looper, and
     * public setters post their work to it.
     */
    private final Handler groupHandler;
    private CallSessionState sessionState;
    /**
     * Wall-clock milliseconds stamped when the state first becomes CONNECTED; 0 until then.
     */
    private long connectedTime = 0;
    private boolean sessionActive;
    private boolean muted = false;
    private boolean speakerMuted;

    private final PeerGroupConnector peerGroupConnector;

    private final String groupName;

    /**
     * Set by requestCall, incomingCall and enterSession, then overwritten by a non-null room id
     * from the present ack. leaveRoom only acts when the room id it gets matches this value.
     */
    private String roomId;
    /**
     * The call's room as the local user's main room, taken from the member lists while the user
     * sits in it with no small groups running; "" once the user has left it.
     */
    private volatile String mainRoomId = "";
    private String callId;
    private final String groupType;

    private ParticipantImpl localParticipant;
    /**
     * Set by callAnswer and enterSession and reported by isPresenting; callAnswer sets it even
     * when its state check then rejects the answer.
     */
    private boolean ready = false;

    /**
     * Cleared by the first remote join that gets through handleParticipantJoin, so onInitialized
     * fires once per session.
     */
    private boolean pendingInit = true;
    private final int sessionMode;
    /**
     * Guards participants, allParticipants, both listener lists, the reads in isSmallGroupActive
     * and the lazy creation of the small group, sub host and request call managers.
     */
    private final Object participantLock = new Object();
    private final ArrayList<GroupSessionEventListener> eventListeners = new ArrayList<GroupSessionEventListener>();
    private final ArrayList<GroupSessionListener> sessionListeners = new ArrayList<GroupSessionListener>();
    /**
     * Members currently in the call, the local participant included; removeParticipant takes
     * entries out.
     */
    private final ArrayList<Participant> participants = new ArrayList<Participant>();
    /**
     * The last priority order handed to ranking, local participant included. ProcessRankRunnable
     * replaces the whole list, so after a pass it is the plain list from that pass rather than the
     * synchronized list made here.
     */
    private List<Participant> rankedParticipants = Collections.synchronizedList(new ArrayList<Participant>());
    /**
     * Every participant added during the session, local included. removeParticipant never takes
     * entries out, so findParticipantOrCreateDisconnected still finds members who have left.
     */
    private final ArrayList<Participant> allParticipants = new ArrayList<Participant>();
    /**
     * Members shown as disconnected: those removed for any reason but kick-out or blocking (and
     * not anonymous), plus placeholders for unknown users reported as leaving. addParticipant
     * drops a user's entry when that user is added again.
     */
    private final List<Participant> disconnectedParticipants = Collections.synchronizedList(new ArrayList<>());
    private final HashMap<String, Object> extras = new HashMap<String, Object>();

    private SessionType sessionType;
    private final Object managerLock = new Object();
    /**
     * One queue shared by every remote participant through setPendingRemoteQueue.
     */
    private final ArrayList<Runnable> pendingRunnables = new ArrayList<>();

    /**
     * The latest member-list entry per user id. Its status decides whether a new Join, Leave or
     * Add is acted on or dropped as a repeat.
     */
    private final HashMap<String, SessionUserInfo> userInfoMap = new HashMap<>();

    /**
     * User ids sent in setup and present. initMemberIds replaces the list; addMasterCandidate
     * appends connected or invited users once each.
     */
    private List<String> memberIds;
    private ParticipantImpl pinnedParticipant;
    /**
     * Ids of remote users that reached CONNECTED, each once. getPendingUserIds hands out this list
     * itself, not a copy.
     */
    private final List<String> pendingUserIds = Collections.synchronizedList(new ArrayList<>());
    private String sessionKey;
    private String masterUserId;
    private boolean callOption;
    private String remoteIp;
    private int remotePort;
    /**
     * Despite its name, this is the page index used by computeViewRange; setCurrentPage and
     * setSmallGroupCount write it.
     */
    private int smallGroupCount = 0;
    /**
     * Member tiles per page, default 4. computeViewRange divides by it outside full-screen mode,
     * so it must stay positive.
     */
    private int renderingCount = 4;
    /**
     * The last view range sent with setViewMode. Starting at -1 guarantees the first computed
     * range, which is at least 1, is sent.
     */
    private int viewModeStart = -1;
    private int viewModeEnd = -1;
    /**
     * Parses UPDATE_DATE values shaped like yyyy-MM-dd'T'HH:mm:ss followed by a numeric zone
     * offset such as +0900. Only parseUserInfoList uses it, from handleMemberList on the session
     * thread.
     */
    private final SimpleDateFormat updateDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    /**
     * Network stats text and its validity flag, filled by updateNetworkStats during releaseSession
     * and returned afterwards by getFullScreenState and isLastNetworkStatsValid.
     */
    private String lastNetworkStats = "";

    private boolean lastNetworkStatsValid = false;

    private String pcid;
    private String callTicket;
    /**
     * Keyframe requests left in the current burst; generateKeyframes lowers it by one each second
     * and requestKeyframeGeneration resets it to 3.
     */
    private int keyframeCount = 0;

    /**
     * The local participant's index in the last processed priority list; computeViewRange uses it
     * to shift the view window.
     */
    private int myRank;
    private boolean fullScreenMode;
    private String fullScreenUserId = "";

    private int enterMode;
    private final String localUserId;

    /**
     * Replaced by the local SDP listener with the codecs this device offers, then narrowed in
     * place by each join's negotiation. buildSessionDescription sends whatever is left.
     */
    private List<VideoCodec> supportedVideoCodecs = new ArrayList<>();

    private List<AudioCodec> supportedAudioCodecs = new ArrayList<>();

    private SubHostManagerImpl subHostManager;
    private EngineFactory.SharedPeerConnectionFactory peerFactoryHolder;

    /**
     * Forces the next ranking pass to run even when the order is unchanged; needProcessRank reads
     * it and clears it.
     */
    boolean rankChanged;

    /**
     * Set from the local participant's audio-only callback; while true, updateAudioEnabled
     * disables local video unless the local user owns full screen.
     */
    private boolean isAudioOnlyMode;

    /**
     * The ranking task that is pending, if any, so scheduleRankProcessing can cancel it; the task
     * clears the field when it starts.
     */
    private ProcessRankRunnable processRankTask;

    private InteractionGroupMsgManager infoSender;

    private SmallGroupManagerImpl smallGroupManager;
    private final String cid;
    private final RoomInfoManager sessionInfoSender;

    private RequestCallManagerImpl requestCallManager;

    private RoomConfigCallback roomConfigCallback;

    /**
     * Attached to the local participant and to every remote one added here. Only a change to
     * CONNECTED and the local audio-only switch are acted on; the other callbacks are empty.
     */
    private final Participant.ParticipantListener participantListener = new Participant.ParticipantListener() {
        @Override
        public void onStateChanged(Participant participant, Participant.ParticipantState state) {
            if (state == Participant.ParticipantState.CONNECTED) {
                handleConnected(participant);
            }
        }

        @Override
        public void onSubVideoReady(Participant participant) {}

        @Override
        public void onAudioOnlyModeChanged(final Participant participant, final boolean isAudioOnly) {
            // Posted because updateAudioEnabled and updateVideoBitrate assert they run on the
            // session thread.
            groupHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the local participant's switch changes the session's mode; a remote
                    // member going audio-only is ignored here.
                    if (!participant.isRemoteUser()) {
                        // Forces the next ranking pass so subscriptions are applied again under
                        // the new mode.
                        rankChanged = true;
                        isAudioOnlyMode = isAudioOnly;
                        updateAudioEnabled();
                        updateVideoBitrate();
                        // The connector and the room info manager are told too, so the server and
                        // other members learn the mode.
                        GroupSessionImpl.this.peerGroupConnector.setAudioMode(getSessionId(), isAudioOnly);
                        GroupSessionImpl.this.sessionInfoSender.setAudioOnlyMode(isAudioOnly);
                    }
                }
            });
        }

        @Override
        public void onVideoPausedChanged(Participant participant, boolean isOn) {}

        @Override
        public void onAudioEnabledChanged(Participant participant, boolean isOn) {}

        @Override
        public void onSpeakingChanged(Participant participant, boolean isOn) {}

        @Override
        public void onTrackInfoChanged(Participant participant, boolean isOn, String text, String groupId) {}

        @Override
        public void onScreenShareStateChanged(Participant participant, int sharing) {}

        @Override
        public void onCameraChanged(Participant participant, boolean pinned) {}

        @Override
        public void onPeerVideoReady(Participant participant) {}

        @Override
        public void onLoudChanged(Participant participant, boolean rank) {}
    };
    private boolean screenSharing;

    /**
     * A remote member reaching CONNECTED starts a keyframe burst and joins memberIds and
     * pendingUserIds; audio sending and local video are then re-evaluated, since there may now be
     * a first connected peer. The local participant connecting only re-tunes the encoder, which
     * had been skipped while it was not CONNECTED.
     */
    private void handleConnected(final Participant participant) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.debug(TAG, "handleParticipantConnected " + participant);
                if (participant.isRemoteUser()) {
                    // A newly connected receiver needs a keyframe before it can decode anything,
                    // so three are requested one second apart rather than waiting for the
                    // encoder's next one.
                    requestKeyframeGeneration();
                    addMasterCandidate(participant.getUserId());
                    if (!pendingUserIds.contains(participant.getUserId())) {
                        pendingUserIds.add(participant.getUserId());
                    }

                    // With at least one connected remote, sendLocalPresence turns local audio
                    // sending on.
                    sendLocalPresence();
                    updateAudioEnabled();

                    // While small groups run, the joiner is not put in the main ranked list; the
                    // small group manager supplies the visible members instead.
                    if (!isSmallGroupActive()) {
                        addToPendingList(participant);
                    }

                } else {
                    updateVideoBitrate();
                }
            }
        });
    }

    /**
     * Turns a speaker notice into a priority list in notice order, setting each known member's
     * playback rate from VOLUME and skipping unknown users. The local participant is appended when
     * missing so ranking can always find its index. Example: [{USER_ID:"b"},{USER_ID:"a"}] with
     * both known and the local user absent gives [b, a, local]. A JSON error partway keeps the
     * entries read before it.
     */
    private ArrayList<Participant> parseSpeakerList(JSONArray list) {
        ArrayList<Participant> speakerList = new ArrayList<>();
        if (list != null) {
            try {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    String userId = o.getString("USER_ID");
                    double volume = o.getDouble("VOLUME");
                    ParticipantImpl participant = findParticipant(userId);
                    if (participant != null) {
                        participant.setPlaybackRate(volume);
                        // findParticipant returns localParticipant itself for the local id, so
                        // both branches add the same object; the local one is named explicitly so
                        // the contains check and ranking's indexOf match by identity.
                        if (participant.isRemoteUser()) {
                            speakerList.add(participant);
                        }
                        else {
                            speakerList.add(localParticipant);
                        }
                    } else {
                        TrtcLog.warning(TAG, "User NOT found " + userId);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                TrtcLog.error(TAG, e.toString());
            }
        }

        if (!speakerList.contains(localParticipant)) {
            speakerList.add(localParticipant);
        }
        return speakerList;
    }

    /**
     * Returns null only when the whole string is not a JSON array; a bad entry (missing USER_ID or
     * STATUS, unknown STATUS, wrong type) is logged and skipped. For a duplicate user id the later
     * entry wins unless the earlier one has a strictly newer updateDate. Example: "u1" at 2000
     * then "u1" at 1000 keeps the 2000 entry; with equal dates the second replaces the first.
     */
    private HashMap<String, SessionUserInfo> parseUserInfoList(String memberListJsonArray) {
        JSONArray list;
        HashMap<String, SessionUserInfo> map = new HashMap<>();

        try {
            list = new JSONArray(memberListJsonArray);
        } catch (JSONException e) {
            TrtcLog.error(TAG, e.toString());
            e.printStackTrace();
            return null;
        }

        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject o = list.getJSONObject(i);
                String userId = o.getString("USER_ID");
                // An unknown STATUS makes valueOf throw IllegalArgumentException, which the catch
                // below turns into a skipped entry.
                SessionUserInfo.UserInfoStatus status = SessionUserInfo.UserInfoStatus.valueOf(o.getString("STATUS"));

                SessionUserInfo sessionUserInfo = new SessionUserInfo(userId, status);

                // getString throws when CHANNEL has no SSRC, which also drops the whole entry, not
                // just the field.
                if (o.has("CHANNEL")) {
                    JSONObject channel = o.getJSONObject("CHANNEL");
                    sessionUserInfo.ssrc = channel.getString("SSRC");
                }

                if (o.has("PAYLOAD")) {
                    sessionUserInfo.payload = o.getString("PAYLOAD");
                }
                if (o.has("CID")) {
                    sessionUserInfo.cid = o.getString("CID");
                }
                if (o.has("USER_TYPE")) {
                    sessionUserInfo.userType = o.getInt("USER_TYPE");
                }

                if (o.has("DEVICE")) {
                    JSONObject device = o.getJSONObject("DEVICE");
                    sessionUserInfo.deviceType = device.getString("TYPE");
                }

                if (o.has("REASON")) {
                    sessionUserInfo.reason = o.getInt("REASON");
                }

                if (o.has("IS_MASTER")) {
                    sessionUserInfo.isMaster = o.getInt("IS_MASTER");
                }

                if (o.has("SUB_GROUP_ID")) {
                    sessionUserInfo.subGroupId = o.getString("SUB_GROUP_ID");
                }

                if (o.has("SUB_GROUP_NAME")) {
                    sessionUserInfo.subGroupName = o.getString("SUB_GROUP_NAME");
                }

                // A parse failure leaves updateDate at 0, so this entry loses to any dated
                // duplicate of the same user.
                if (o.has("UPDATE_DATE")) {
                    String updateDate = o.getString("UPDATE_DATE");
                    try {
                        Date date = updateDateFormat.parse(updateDate);
                        if (date != null) {
                            sessionUserInfo.updateDate = date.getTime();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        TrtcLog.error(TAG, e.toString());
                    }
                }

                SessionUserInfo lastUserInfo = map.get(userId);
                if (lastUserInfo != null) {
                    TrtcLog.error(TAG, "userId " + userId + " has duplicated, updateDate1: " +
                            lastUserInfo.updateDate + ", updateDate2: " + sessionUserInfo.updateDate);
                    // Strictly greater: on a tie the entry read later replaces the earlier one.
                    if (lastUserInfo.updateDate > sessionUserInfo.updateDate) {
                        continue;
                    }
                }
                map.put(userId, sessionUserInfo);

            } catch (JSONException | IllegalArgumentException e) {
                TrtcLog.error(TAG, e.toString());
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Narrows supportedVideoCodecs in place to the codecs the remote also lists and returns the
     * ones dropped. It returns null when there is nothing to compare (null or empty remote list,
     * or no local list) and leaves the local list alone then. Example: local [A, B, C], remote [B]
     * leaves [B] and returns [C, A], collected from the back.
     */
    private List<VideoCodec> negotiateVideoCodecs(List<VideoCodec> remoteSupportedVideoCodecs) {
        if (remoteSupportedVideoCodecs == null || remoteSupportedVideoCodecs.size() == 0 || supportedVideoCodecs == null)
            return null;

        List<VideoCodec> removed = new ArrayList<>();
        // Walking backwards lets remove(i) shift only entries already visited.
        for (int i = supportedVideoCodecs.size() - 1; i >= 0; i--) {
            if (!remoteSupportedVideoCodecs.contains(supportedVideoCodecs.get(i)))
                removed.add(supportedVideoCodecs.remove(i));
        }

        // An empty intersection ends the call with CODEC_NEGO_FAILED. release is posted, so the
        // caller carries on with null for now.
        if (supportedVideoCodecs.size() == 0) {
            TrtcLog.error(TAG, "No available video codecs?");
            release(CallEndReason.CODEC_NEGO_FAILED, false);
            return null;
        }

        return removed;
    }

    /**
     * Same narrowing as negotiateVideoCodecs, applied to supportedAudioCodecs; an empty
     * intersection also ends the call with CODEC_NEGO_FAILED.
     */
    private List<AudioCodec> negotiateAudioCodecs(List<AudioCodec> remoteSupportedAudioCodecs) {
        if (remoteSupportedAudioCodecs == null || remoteSupportedAudioCodecs.size() == 0 || supportedAudioCodecs == null)
            return null;

        List<AudioCodec> removed = new ArrayList<>();
        for (int i = supportedAudioCodecs.size() - 1; i >= 0; i--) {
            if (!remoteSupportedAudioCodecs.contains(supportedAudioCodecs.get(i)))
                removed.add(supportedAudioCodecs.remove(i));
        }

        if (supportedAudioCodecs.size() == 0) {
            TrtcLog.error(TAG, "No available audio codecs?");
            release(CallEndReason.CODEC_NEGO_FAILED, false);
            return null;
        }

        return removed;
    }

    /**
     * "crypto" and "codecs" are required; if either is missing the method returns null and the
     * join is dropped. An absent or empty "audiocodecs" is read as OPUS alone. A codec name this
     * client does not know is logged and left out, so the join goes ahead with the known ones.
     */
    private RemoteSessionDescription parseRemoteSessionDescription(final String sessionDescription) {
        try {
            RemoteSessionDescription remoteSessionDescription = new RemoteSessionDescription();

            JSONObject o = new JSONObject(sessionDescription);

            remoteSessionDescription.crypto = o.getString("crypto");

            JSONArray codecs = o.getJSONArray("codecs");

            // If every listed video codec is unknown this list ends up empty, and
            // negotiateVideoCodecs then returns null and leaves the local list unchanged.
            remoteSessionDescription.videoCodecs = new ArrayList<>();
            for (int i = 0; i < codecs.length(); i++) {
                try {
                    VideoCodec codec = VideoCodec.valueOf(codecs.getString(i));
                    TrtcLog.debug(TAG, "remoteUser VideoCodec: " + codec);
                    remoteSessionDescription.videoCodecs.add(codec);
                } catch (IllegalArgumentException e) {
                    TrtcLog.error(TAG, e.toString());
                }
            }

            JSONArray acodecs;
            if (o.has("audiocodecs")) {
                acodecs = o.getJSONArray("audiocodecs");
            }
            else {
                acodecs = new JSONArray(); // empty
            }

            remoteSessionDescription.audioCodecs = new ArrayList<>();

            if (acodecs.length() == 0) {
                remoteSessionDescription.audioCodecs.add(AudioCodec.OPUS);
            } else {
                for (int i = 0; i < acodecs.length(); i++) {
                    try {
                        AudioCodec acodec = AudioCodec.valueOf(acodecs.getString(i));
                        TrtcLog.debug(TAG, "remoteUser AudioCodec: " + acodec);
                        remoteSessionDescription.audioCodecs.add(acodec);
                    } catch (IllegalArgumentException e) {
                        TrtcLog.error(TAG, e.toString());
                    }
                }
            }

            return remoteSessionDescription;

        } catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error(TAG, e.toString());
            return null;
        }
    }

    /**
     * Local audio is sent only while at least one remote member (the visible ones, when small
     * groups run) is CONNECTED, so a user alone in the call or in a group sends none. A session
     * without a local participant is left untouched.
     */
    private void sendLocalPresence() {

        if (localParticipant == null) {
            return;
        }

        boolean sending = true;

        // listConnected(true) holds only remote members, so the local participant never counts
        // toward "someone to send to".
        if (listConnected(true).size() <= 0) {
            sending = false;
        }

        TrtcLog.debug(TAG, "asdf sending: " + sending);

        localParticipant.setAudioSending(sending);
    }

    /**
     * When the local participant's SDP is ready, stores its codec lists and sends the right
     * request for this session type: setup for outgoing, enter for entering, answer otherwise.
     * Missing crypto, an empty audio list, or no video codecs in a video session ends the call
     * with PARSING_ERROR.
     */
    private void setupLocalSessionDescriptionListener() {
        localParticipant.setCodecListener(new ParticipantImpl.SdpCodecListener() {
            @Override
            public void onSdpReady(String sdp, List<VideoCodec> supportedVideoCodecs, List<AudioCodec> supportedAudioCodecs) {
                ThreadUtils2.checkHandlerThread(groupHandler);
                TrtcLog.debug(TAG, "setLocalUserLocalSessionDescriptionListener process call mLocalUserId: " + localUserId + ", sessionType: " + sessionType + ", mState: " + sessionState
                        + ", crypto: " + (sdp == null ? "null" : "<hidden>") + ", supportedVideoCodecs: " + supportedVideoCodecs + ", supportedAudioCodecs:" + supportedAudioCodecs);
                // && binds tighter than ||, so the video-codec checks count only when this is a
                // video session.
                if (sdp == null || video && supportedVideoCodecs == null || (video && supportedVideoCodecs.size() == 0)
                    || supportedAudioCodecs == null || supportedAudioCodecs.size() == 0) {
                    TrtcLog.error(TAG, "crypto or codes list is empty");
                    release(CallEndReason.PARSING_ERROR, false);
                    return;
                }

                // Kept before the request is built, because buildSessionDescription reads these
                // fields.
                GroupSessionImpl.this.supportedVideoCodecs = supportedVideoCodecs;
                GroupSessionImpl.this.supportedAudioCodecs = supportedAudioCodecs;

                if (isOutgoing()) {
                    // CREATED means setup has already gone out for this session, so a repeated SDP
                    // callback does not send a second setup.
                    if (sessionState.equals(CallSessionState.CREATED)) {
                        return;
                    }
                    peerGroupConnector.setup(sessionId, localUserId, memberIds.toArray(new String[]{}),
                            callId, groupName, groupType, sessionKey, buildSessionDescription(sdp), callOption, pcid, cid, sessionMode);

                    setSessionState(CallSessionState.CREATED);
                } else if (sessionType == SessionType.ENTERING) {
                    peerGroupConnector.enter(sessionId, localUserId, groupName, groupType, sessionKey, roomId, callTicket, buildSessionDescription(sdp), pcid, cid, enterMode, sessionMode);

                } else {
                    // INCOMING and REQUESTING sessions answer; for INCOMING this follows
                    // callAnswer, which is accepted only in RECV_PRESENT_ACK.
                    peerGroupConnector.answer(sessionId, buildSessionDescription(sdp));
                }

                // A null or empty session id marks the session RELEASED at once instead of waiting
                // for an ack that cannot be matched.
                if (sessionId == null || sessionId.isEmpty()) {
                    TrtcLog.error(TAG, "PeerGroupConnector setup/present failed");
                    setSessionState(CallSessionState.RELEASED);
                }
            }
        });
    }

    /**
     * Sets up both handlers and starts in CREATING. For an active session it builds the local
     * participant, adds it to participants, allParticipants and the ranked list, and then creates
     * the media engine on the session thread. If createMediaEngine leaves peerFactoryHolder null,
     * callSetup, incomingCall and enterSession see that on the same thread and end with
     * INIT_FAILED.
     */
    GroupSessionImpl(String sessionId, String localUserId, String groupName, String groupType, String cid, boolean video, boolean activeSession, int sessionMode) {
        this.activeSession = activeSession;
        this.sessionId = sessionId;
        this.localUserId = localUserId;
        this.video = video;
        this.cid = cid;
        this.sessionMode = sessionMode;
        mainHandler = new Handler(Looper.getMainLooper());
        groupHandler = new Handler(ThreadUtils2.getOrCreateLooper("GroupSessionThread"));
        sessionState = CallSessionState.CREATING;
        sessionActive = false;
        speakerMuted = false;

        peerGroupConnector = PeerGroupConnector.instance();
        peerGroupConnector.setIgnoreNetworkCost(true);

        this.groupName = groupName;

        this.groupType = groupType;

        sessionInfoSender = new RoomInfoManager(this);

        // The local participant is registered before any remote one, so it is the first entry in
        // each list.
        if (activeSession) {
            localParticipant = new ParticipantImpl(this, false, localUserId, cid, Participant.ParticipantState.NEW, video, sessionMode);
            localParticipant.addListener(participantListener);

            // The SDP listener has to be in place before connect is called in callSetup,
            // callAnswer or enterSession, because the request to the server is sent from it.
            setupLocalSessionDescriptionListener();
            participants.add(localParticipant);
            allParticipants.add(localParticipant);
            rankedParticipants.add(localParticipant);
            // The engine is made on the session thread, and the local participant gets the factory
            // holder only after it exists.
            ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
                @Override
                public void run() {
                    createMediaEngine();
                    localParticipant.setPeerFactory(peerFactoryHolder);
                }
            });

        }
    }

    /**
     * Handles the result of an invite for each listed user this session knows. Code 0 records an
     * Add status and announces the participant again; any other code removes each listed invitee
     * and then reports the error once. Users not found are skipped. A listed user already
     * CONNECTING or CONNECTED ends the whole loop, so later users and the error notice are skipped
     * too.
     */
    public void handleInviteAck(final int reasonCode, String memberListJsonArray) {
        TrtcLog.info(TAG, "retCode: " + reasonCode + ", memberListJsonArray: " + memberListJsonArray);
        ThreadUtils2.checkHandlerThread(groupHandler);

        try {
            JSONArray list = new JSONArray(memberListJsonArray);
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                String userId = o.getString("USER_ID");
                ParticipantImpl participant = findParticipant(userId);
                if (participant == null) {
                    continue;
                }

                if (participant.getState() == Participant.ParticipantState.CONNECTING || participant.getState() == Participant.ParticipantState.CONNECTED) {
                    TrtcLog.info(TAG, "InviteAck with connected participant ignored: " + participant);
                    return;
                }

                if (reasonCode == 0) {
                    // Recording Add here makes a later member-list Add for the same user a no-op
                    // in handleMuteModeUserAdd.
                    userInfoMap.put(userId, new SessionUserInfo(userId, SessionUserInfo.UserInfoStatus.Add));
                    handleAddParticipant(userId, participant.getCid(), participant.getUserType());
                } else {
                    // isLeave is true, but removeParticipant sends a LEFT event only for members
                    // that had been CONNECTING or CONNECTED, so a failed invitee gets no LEFT.
                    removeParticipant(participant, CallEndReason.NO_REASON, true);
                }
            }

        } catch (JSONException e) {
            TrtcLog.error(TAG, e.toString());
            e.printStackTrace();
        }

        if (reasonCode != 0) {
            notifyError(CallEndReason.fromCode(reasonCode));
        }
    }
    /**
     * Creates the participant in state NEW when unknown and announces it either way, so listeners
     * may see onParticipantAdded twice for one user.
     */
    void handleAddParticipant(String userId, String cid, int userType) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        TrtcLog.info(TAG, "userId: " + userId + ", cid: " + cid);

        Participant participant = findParticipant(userId);
        if (participant == null) {
            participant = addParticipant(userId, cid, Participant.ParticipantState.NEW, userType);
        }
        notifyParticipantAdded(participant);
    }

    /**
     * modeValue is the ParticipantOption ordinal that setPresentationMuteMode sends. Too large a
     * value throws an AssertionError in debug mode and is only logged otherwise. A negative value
     * passes the check and throws on the array index, which handleInteractionMessage catches and
     * logs.
     */
    private void handleMuteMode(String userId, int modeValue) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        TrtcLog.info(TAG, "userId " + userId + ", modeValue: " + modeValue);

        if (modeValue < ParticipantOption.values().length) {
            notifyMuteModeChanged(userId, ParticipantOption.values()[modeValue]);
        } else if (EngineFactory.debugMode) {
            throw new AssertionError("wrong mute mode value: " + modeValue);
        } else {
            TrtcLog.error(TAG, "wrong mute mode value: " + modeValue);
        }
    }

    /**
     * isFullScreen ends up true only when the local user is among the listed members and the
     * message carries no group id. Example: local listed and groupId null gives true; local listed
     * with a group id gives false; local not listed gives false. A JSON error leaves it false, and
     * a sender this session does not know is dropped.
     */
    private void handleChatMessage(final String userId, final String text,
                                   final String memberListJsonArray, final String groupId) {

        ParticipantImpl from = findParticipant(userId);
        boolean isFullScreen = false;
        try {
            JSONArray list = new JSONArray(memberListJsonArray);

            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);

                String memberUserId = o.getString("USER_ID");

                // The scan stops at the local user's entry, so entries after it are never read.
                if (localUserId.equals(memberUserId)) {
                    if (groupId == null)
                        isFullScreen = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (from != null) {
            from.notifyTrackInfo(isFullScreen, text, groupId);
        }
    }
    private void setSessionState(CallSessionState state) {
        setSessionStateWithReason(state, CallEndReason.NO_REASON);
    }

    /**
     * A change to the current state is ignored, so listeners never get the same state twice in a
     * row. Entering CONNECTED stamps connectedTime and posts the media-state request before the
     * state notice; both go to the main thread in that order.
     */
    private void setSessionStateWithReason(final CallSessionState state, final CallEndReason reason) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        if (sessionState == state) {
            return;
        }

        TrtcLog.info(TAG, "state: " + state + ", reason: " + reason + ", mSessionId: " + sessionId);
        sessionState = state;
        if (state == CallSessionState.CONNECTED) {
            connectedTime = System.currentTimeMillis();
            notifyMediaStateRequested();
        }

        notifySessionStateChanged(state, reason);
    }

    /**
     * While a burst is running (count above 0) it only resets the count to 3, which makes the
     * running burst last longer instead of starting a second one. Example: at count 1 a new
     * request sets 3, so three more keyframes follow.
     */
    private void requestKeyframeGeneration() {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                // A second posting loop would double the request rate, so only the count is
                // refreshed.
                if (keyframeCount > 0) {
                    keyframeCount = 3;
                    return;
                }

                TrtcLog.debug(TAG, "handleGenerateKeyFrame");

                keyframeCount = 3;
                generateKeyframes();
            }
        });
    }

    private void setSessionType(SessionType type) {
        TrtcLog.info(TAG, "type: " + type + ", this: " + this);
        sessionType = type;
    }

    /**
     * Drops full screen unless its user is a current sub group member who is either in the main
     * room (group id "") or not marked "Leave". When fullScreenUserId is "" nothing matches and
     * handleFullScreen("", false, false) is called, which returns early if full screen is already
     * off. Returns with no change when the manager has no member list.
     */
    private void updateFullScreenForLeave() {
        ThreadUtils2.checkHandlerThread(groupHandler);
        ArrayList<Participant> subGroupMembers = smallGroupManager.getCurrentSubGroupMembers();
        if (subGroupMembers == null)
            return;

        boolean isClearFullScreen = true;

        for (Participant p : subGroupMembers) {
            if (p.getUserId().equals(fullScreenUserId)) {
                // Only a member who is still in the group keeps full screen; extra data "Leave"
                // marks one who has gone while groups run.
                if (smallGroupManager.getCurrentGroupId().equals("") ||
                        !p.getExtraData().equals("Leave"))
                    isClearFullScreen = false;
            }
        }

        if (isClearFullScreen) {
            handleFullScreen("", false, false);
        }
    }

    /**
     * Picks encoder targets from the member count. When the local user owns full screen the main
     * stream gets 1000 with 1920*1080 pixels while screen sharing or 1280*720 otherwise, or 512
     * with 480*480 in audio-only mode. Otherwise the main stream gets 500, 400 or 300 at 480*480.
     * The sub stream gets 200, 100 or 80. Example: 5 remote members and no full screen give main
     * 300 and sub 100.
     */
    private void updateVideoBitrate() {
        ThreadUtils2.checkHandlerThread(groupHandler);

        // Targets are applied only after the local participant is CONNECTED; handleConnected calls
        // this again at that point.
        if (localParticipant == null || localParticipant.getState() != Participant.ParticipantState.CONNECTED) {
            TrtcLog.warning(TAG, "Local video is NOT ready");
            return;
        }

        // getConnectedParticipants counts every remote participant in the list, whatever its
        // state.
        int remoteUserCount = getConnectedParticipants().size();
        int targetBitrate;
        int targetDimension;
        if (fullScreenMode && isFullScreenOwnerLocal()) {
            if (!isAudioOnlyMode) {
                targetBitrate = 1000;
                targetDimension = screenSharing ? 1920 * 1080 : 1280 * 720;
            }
            else {
                targetBitrate = 512;
                targetDimension = 480 * 480;
            }
        }
        else {
            // Tiers: up to 3 remote members give 500, exactly 4 give 400, 5 or more give 300.
            if (remoteUserCount <= 3) {
                targetBitrate = 500;
            } else if (remoteUserCount <= 4) {
                targetBitrate = 400;
            } else {
                targetBitrate = 300;
            }

            targetDimension = 480 * 480;
        }

        // True whenever the local user does not own full screen; it is the value sent to listeners
        // as onLocalVideoPaused at the end.
        boolean cameraLowFrameRate =  !isFullScreenOwnerLocal();

        TrtcLog.info(TAG, "remoteUserCount: " + remoteUserCount
                + ", currentMyRank: " + myRank
                + ", isFullScreenMode: " + fullScreenMode
                + ", targetBitrate: " + targetBitrate
                + ", targetDimension: " + targetDimension
                + ", cameraLowFrameRate: " + cameraLowFrameRate
        );

        // setSpeakerLevel carries the pixel count, not an audio level: it forwards to
        // controlMainEncoder(1, 2, dimension). Both calls post to the session thread.
        setVideoBitrate(targetBitrate);
        setSpeakerLevel(targetDimension);

        // The total counts the local user too, so 3 remote members make 4 and get the 200 tier,
        // while 4 remote members make 5 and get 100.
        int totalGroupCount = remoteUserCount + 1;
        int targetBitrateForSmallVideo = totalGroupCount <= 4 ? 200 : totalGroupCount <= 25 ? 100 : 80;
        int targetDimensionForSmallVideo = 480 * 480;

        setSubVideoBitrate(targetBitrateForSmallVideo);
        setSubVideoDimension(targetDimensionForSmallVideo);
        TrtcLog.info(TAG, "total participant count : " + totalGroupCount + " targetBitrateForSmallVideo: "
                + targetBitrateForSmallVideo + " + targetDimensionForSmallVideo + 230400");

        notifyAudioEnabled(cameraLowFrameRate);
    }

    /**
     * Copies the factory's last stats under the engine lock; element 0 is the text and element 1
     * the validity flag. Only releaseSession calls it, before the engine goes away.
     */
    private void updateNetworkStats() {
        synchronized (EngineFactory.getInstance().getLock()) {
            if (peerFactoryHolder != null) {
                PeerConnectionFactory factory = peerFactoryHolder.getFactory();
                Object[] stats = factory.getLastNetworkStats();
                lastNetworkStats = (String) stats[0];
                lastNetworkStatsValid = (boolean) stats[1];
            }
        }
    }

    /**
     * One participant per user id: an existing one is returned unchanged, except that DISCONNECTED
     * is reset to NEW when NEW is asked for; other state pairs are left as they are. A new remote
     * gets the shared factory, the shared pending queue and a link to the local participant, goes
     * into both lists under the lock, loses any disconnected placeholder, and forces a ranking
     * pass.
     */
    private Participant addParticipant(String userId, String cid, Participant.ParticipantState state, int userType) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        ParticipantImpl participant = findParticipant(userId);
        if (participant != null) {
            TrtcLog.warning(TAG, "Participant already exist " + userId + ", state: " + participant.getState());
            // Lets a member who left be invited or joined again without making a second object.
            if (participant.getState() == Participant.ParticipantState.DISCONNECTED && state == Participant.ParticipantState.NEW) {
                participant.setState(state);
            }
            return participant;
        }

        TrtcLog.debug(TAG, "userId: " + userId + ", cid: " + cid + ", state: " + state);
        // The constructor gets userType where the local participant got sessionMode; both are
        // passed through as given.
        participant = new ParticipantImpl(this, true, userId, cid, state, video, userType);
        participant.setPeerFactory(peerFactoryHolder);
        participant.setPendingRemoteQueue(pendingRunnables);
        participant.setLinkedParticipant(localParticipant);

        // Added to both lists together so allParticipants is never missing a participant that
        // participants holds.
        synchronized (participantLock) {
            participants.add(participant);
            allParticipants.add(participant);
        }

        // Mark it as connected
        for (Participant disconnectParticipant : disconnectedParticipants) {
            // The break is required: removing from the list inside the for-each would otherwise
            // throw ConcurrentModificationException on the next step. Only the first matching
            // placeholder is removed.
            if (disconnectParticipant.getUserId().equals(participant.getUserId())) {
                disconnectedParticipants.remove(disconnectParticipant);
                break;
            }
        }

        participant.addListener(participantListener);
        // A newcomer changes the member set, so the next ranking pass must run even if the order
        // stays the same.
        rankChanged = true;
        notifyParticipantCreated(participant);
        return participant;
    }

    /**
     * Members known only by id get an empty cid and user type 0 until a join brings the real
     * values.
     */
    private void addParticipants(List<String> list, Participant.ParticipantState state) {
        for (String userId : list) {
            addParticipant(userId, "", state, 0);
        }
    }

    /**
     * Appends the user to memberIds once; this is the list sent in setup and present.
     */
    private void addMasterCandidate(String userId) {
        if (!memberIds.contains(userId)) {
            memberIds.add(userId);
        }
    }

    /**
     * Handles an Add entry from a member list. Add after Add is dropped; Add after Join first
     * removes the joined participant with NORMAL_CALL_CLEARING and then adds the user again as a
     * NEW invitee; otherwise the entry is recorded and the user added.
     */
    private void handleMuteModeUserAdd(SessionUserInfo userInfo) {
        SessionUserInfo lastUserInfo = userInfoMap.get(userInfo.userId);
        if (lastUserInfo != null) {
            SessionUserInfo.UserInfoStatus lastStatus = lastUserInfo.status;
            if (lastStatus == SessionUserInfo.UserInfoStatus.Add) {
                return;
            }
            // A Join followed by Add means the member is now pending again, so the live connection
            // is removed before the invitee is shown.
            if (lastStatus == SessionUserInfo.UserInfoStatus.Join) {
                handleParticipantLeave(userInfo.userId, CallEndReason.NORMAL_CALL_CLEARING, true);
            }
        }
        userInfoMap.put(userInfo.userId, userInfo);
        handleAddParticipant(userInfo.userId, userInfo.cid, userInfo.userType);
    }

    /**
     * A Join repeating the last one with the same SSRC (two nulls count as equal) is dropped. A
     * different SSRC means the user joined again from another device: the old participant is
     * removed with DISCONNECTED_BY_ANOTHER_DEVICE, then the new join is handled.
     */
    private void handleUserJoin(SessionUserInfo userInfo) {
        SessionUserInfo lastUserInfo = userInfoMap.get(userInfo.userId);
        if (lastUserInfo != null && lastUserInfo.status == SessionUserInfo.UserInfoStatus.Join) {
            if (TextUtils.equals(lastUserInfo.ssrc, userInfo.ssrc)) {
                return;
            }
            handleParticipantLeave(userInfo.userId, CallEndReason.DISCONNECTED_BY_ANOTHER_DEVICE, true);
        }
        userInfoMap.put(userInfo.userId, userInfo);
        handleParticipantJoin(userInfo.userId, userInfo.ssrc, userInfo.payload, userInfo.deviceType, userInfo.cid, userInfo.userType);
    }

    /**
     * A Leave after a Leave is dropped. Otherwise the participant is removed, or a disconnected
     * placeholder is made if it is unknown; the reason comes from REASON, which is 0 when absent.
     */
    private void handleUserLeave(SessionUserInfo userInfo) {
        SessionUserInfo lastUserInfo = userInfoMap.get(userInfo.userId);
        if (lastUserInfo != null && lastUserInfo.status == SessionUserInfo.UserInfoStatus.Leave) {
            return;
        }
        userInfoMap.put(userInfo.userId, userInfo);
        handleParticipantLeaveOrCreate(userInfo.userId, userInfo.cid, CallEndReason.fromCode(userInfo.reason), true);
    }

    /**
     * The flag is set before updateVideoSubscription so the subscription update sees the new rank.
     */
    private void setParticipantRank(ParticipantImpl participant, boolean isInRank) {
        participant.setInRank(isInRank);
        participant.updateVideoSubscription();
    }

    /**
     * Removes one member and keeps full screen, pin, ranking and audio in step. In order: full
     * screen is cleared if this user had it, the pin is dropped by a master, the participant is
     * detached and deinitialized, the ranked list is updated, presence and audio are re-evaluated,
     * and listeners get onParticipantRemoved and, when it applies, LEFT.
     */
    private void removeParticipant(Participant participant, CallEndReason reasonCode, boolean isLeave) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        TrtcLog.debug(TAG, "participant: " + participant + ", reasonCode: " + reasonCode);
        if (participant != null) {
            // Full screen on a member who is gone cannot stay, so it is reset before the
            // participant is torn down.
            if (participant.getUserId().equals(fullScreenUserId)) {
                // A master in the main room clears it through setFullScreenUser, which also
                // publishes the cleared user to the room. In a small group, and for everyone else,
                // only the local view is reset.
                if (isMasterUser()) {
                    if (isSmallGroupActive() && !smallGroupManager.getCurrentGroupId().equals("")) {
                        handleFullScreen("", false, false);
                    } else {
                        setFullScreenUser("", false);
                    }
                } else {
                    handleFullScreen("", false, false);
                }
            }

            // Only the master publishes pin state, so only the master tells the room the pinned
            // member is gone.
            if (isMasterUser() && pinnedParticipant == participant) {
                sendPinState(participant.getUserId(), false);
            }

            // Only a member who had joined is told as leaving (not a failed invite or join).
            boolean joined = participant.getState() == Participant.ParticipantState.CONNECTING
                    || participant.getState() == Participant.ParticipantState.CONNECTED;
            // The listener is removed first so deinitialize cannot feed a CONNECTED callback back
            // into this session.
            participant.removeListener(participantListener);
            synchronized (participantLock) {
                participants.remove(participant);
            }

            // Kicked or blocked members and anonymous ids are not kept as disconnected, so
            // getDisplayParticipants does not list them.
            if (reasonCode != CallEndReason.KICK_OUT && reasonCode != CallEndReason.BLOCKED_USER
                    && !CommonUtils.isAnonymousId(participant.getUserId())) {
                disconnectedParticipants.add(participant);
            }

            ((ParticipantImpl) participant).deinitialize();
            // Here the pending list is rankedParticipants; removing from it schedules a ranking
            // pass. releaseSession passes isLeave false and so skips this step.
            if (isLeave && !isSmallGroupActive()) {
                removeFromPendingList(participant);
            }

            // The connected count may have dropped to zero, which turns audio sending and local
            // video off.
            if (participant.isRemoteUser()) {
                sendLocalPresence();
                updateAudioEnabled();
            }

            // Posted in any case, so listeners hear about removals during release as well.
            notifyParticipantRemoved(participant, reasonCode, isLeave);
            // A removed member is told by the kick-out notice, not as leaving.
            if (isLeave && joined && participant.isRemoteUser() && reasonCode != CallEndReason.KICK_OUT) {
                notifyParticipantEvent(participant, ParticipantEvent.LEFT);
            }
        }
    }

    /**
     * Builds the JSON this device sends with setup, enter and answer, using the keys
     * parseRemoteSessionDescription reads: crypto, cid, proto 3, codecs and audiocodecs. An
     * audio-only session sends an empty codecs array. Returns "" if JSON building fails.
     */
    private String buildSessionDescription(String crypto) {
        try {
            JSONObject o = new JSONObject();
            o.put("crypto", crypto);
            o.put("cid", cid);
            o.put("proto", 3);

            JSONArray codecs = new JSONArray();
            o.put("codecs", codecs);
            // Codec names are the enum names, which the receiving side maps back with valueOf.
            if (video) {
                for (VideoCodec codec : supportedVideoCodecs) {
                    codecs.put(codec.name());
                }
            }

            JSONArray acodecs = new JSONArray();
            o.put("audiocodecs", acodecs);
            for (AudioCodec acodec : supportedAudioCodecs) {
                acodecs.put(acodec.name());
            }

            return o.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error(TAG, e.toString());
            return "";
        }
    }

    /**
     * Reposts itself every 1000 ms while the session is CONNECTED, the count is above zero and a
     * local participant exists. The post-decrement checks the old value, so a count of 3 gives
     * requests at 0, 1 and 2 seconds; the fourth run sees 0 and stops with the count at -1.
     */
    private void generateKeyframes() {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                // The count is read only after the state check, so in any other state it is left
                // unchanged.
                if (sessionState == CallSessionState.CONNECTED && keyframeCount-- > 0 && localParticipant != null) {
                    TrtcLog.debug(TAG, "generateKeyframe count: " + keyframeCount + ", mSessionId: " + sessionId);
                    localParticipant.requestKeyFrame();
                    // Posting the same Runnable again keeps one loop; requestKeyframeGeneration
                    // does not start another while the count is above zero.
                    groupHandler.postDelayed(this, 1000);
                    return;
                }

                TrtcLog.debug(TAG, "generateKeyframe ignored. mState: " + sessionState + ", count: " + keyframeCount
                        + ", mSessionId: " + sessionId + ", mLocalUserParticipantImpl: " + localParticipant);
            }
        });
    }

    /**
     * Builds text only in debug mode, so release builds skip the string work in ranking logs; the
     * local participant shows as "ME".
     */
    private String formatRankList(List<Participant> list) {
        if (!EngineFactory.debugMode) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        for (Participant p : list) {
            if (p.isRemoteUser()) {
                sb.append(p.getUserId());
            } else {
                sb.append("ME");
            }
            sb.append(" ");
        }
        return sb.append("]").toString();
    }

    @Override
    public SubHostManager getSubHostManager() {
        return subHostManager();
    }

    /**
     * Only the master of a CONNECTED session stores the small group info with the room info
     * manager; other calls are logged and dropped.
     */
    @Override
    public void sendSmallGroupInfoText(final String smallGroupInfo) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (sessionState == CallSessionState.CONNECTED && isMasterUser()) {
                    TrtcLog.debug(TAG, "setLastSmallGroupInfo() lastSmallGroupInfo: " + smallGroupInfo);
                    sessionInfoSender.setLastSubgroupInfo(smallGroupInfo);
                } else {
                    TrtcLog.warning(TAG, "sendPinText() Session state is not CONNECTED: " + sessionState + ", or not MasterUser: " + isMasterUser());
                }
            }
        });
    }

    /**
     * Creates the manager once under participantLock. setFullScreenUser and
     * updateFullScreenForLeave read the field directly, so they rely on it having been created
     * here first, for example by handleMemberList.
     */
    public SmallGroupManagerImpl getSmallGroupManagerLazy() {
        synchronized (participantLock) {
            if (smallGroupManager == null) {
                smallGroupManager = new SmallGroupManagerImpl(this);
            }
        }
        return smallGroupManager;
    }

    /**
     * Searches a copy taken under the lock, so the lock is not held while ids are compared. The
     * local participant is in the list too, so the local id returns localParticipant; an empty or
     * null id returns null.
     */
    @Override
    public ParticipantImpl findParticipant(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        ArrayList<Participant> copyList;
        synchronized (participantLock) {
            copyList = new ArrayList<>(participants);
        }


        for (Participant next : copyList) {
            if (next.getUserId().equals(userId)) {
                return (ParticipantImpl) next;
            }
        }

        TrtcLog.verbose(TAG, "Participant not found " + userId);
        return null;
    }

    /**
     * Returns remote members whose state is in the set. The source is the small group manager's
     * visible members when groups run and the caller asks for it, and every participant otherwise.
     */
    private ArrayList<Participant> filterParticipants(final EnumSet<Participant.ParticipantState> states, boolean useSmallGroup) {
        ArrayList<Participant> result = new ArrayList<Participant>();
        ArrayList<Participant> copyList;
        // Without small groups running, useSmallGroup true still reads the whole participant list.
        if (isSmallGroupActive() && useSmallGroup) {
            copyList = smallGroupManager.getVisibleMembers();
        }
        else {
            synchronized (participantLock) {
                copyList = new ArrayList<>(participants);
            }
        }

        for (Participant next : copyList) {
            if (next.isRemoteUser() && states.contains(next.getState())) {
                result.add(next);
            }
        }
        return result;
    }

    @Override
    public boolean isSessionActive() {
        return sessionActive;
    }

    @Override
    public boolean isSpeakerMuted() {
        return speakerMuted;
    }

    @Override
    public void setUseSoftwareAec(boolean useAec) {
        speakerMuted = useAec;
    }

    /**
     * Publishes the local speaker level: 1000 while the local user owns full screen, 100 while
     * local audio is disabled, and the caller's value otherwise. The level is raised while owning
     * full screen so ranking keeps that user first.
     */
    public void speakerPublish(float level) {
        if (isFullScreenOwnerLocal()) {
            level = 1000.0F;
        } else if (localParticipant != null && !localParticipant.isAudioEnabled()) {
            level = 100.0F;
        }
        peerGroupConnector.speakerPublish(sessionId, level);
    }

    /**
     * Starts a request to join an existing room. Fields are set on the caller's thread before the
     * post, so the session thread reads them afterwards. memberIds starts with the master when
     * that is someone else. release in REQUESTING also cancels this request.
     */
    void requestCall(final String roomId, String callTicket, String sessionKey, String masterUserId, String pcid) {
        TrtcLog.info(TAG, "roomId: " + roomId + ", callTicket: " + callTicket
                + ", masterUserId: " + masterUserId + ", pcid: " + pcid);
        setSessionType(SessionType.REQUESTING);
        this.roomId = roomId;
        this.masterUserId = masterUserId;
        initMemberIds(null);
        this.callTicket = callTicket;
        this.sessionKey = sessionKey;
        this.pcid = pcid;

        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                setSessionState(CallSessionState.REQUESTING);
                peerGroupConnector.requestCall(sessionId, roomId, localUserId, cid, groupType, groupName, sessionMode);
            }
        });
    }

    /**
     * Starts an outgoing call with the local user as master. The setup request itself goes out
     * from the local SDP listener, which reads memberIds, callId, callOption, sessionKey and pcid
     * stored here.
     */
    void callSetup(List<String> list, String callId, boolean callOption, String sessionKey, String pcid) {
        if (EngineFactory.debugMode && list != null) {
            StringBuilder sb = new StringBuilder();
            for (String userId: list) {
                sb.append(userId).append(", ");
            }

            TrtcLog.info(TAG, "callSetup. " + sb);
        }

        setSessionType(SessionType.OUTGOING);
        initMemberIds(list);
        this.callId = callId;
        this.callOption = callOption;
        this.sessionKey = sessionKey;
        masterUserId = localUserId;
        this.pcid = pcid;

        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                // peerFactoryHolder was set by the constructor's earlier post to the same thread,
                // so null here means the engine could not be made.
                if (activeSession) {
                    if (peerFactoryHolder == null) {
                        setSessionStateWithReason(CallSessionState.RELEASED, CallEndReason.INIT_FAILED);
                        return;
                    }
                }

                localParticipant.connect();

                // Invitees appear as NEW until their joins arrive through handleParticipantJoin.
                addParticipants(memberIds, Participant.ParticipantState.NEW);
            }
        });
    }

    /**
     * Presents the device for an incoming call. The ack moves the state to RECV_PRESENT_ACK, and
     * the local participant connects only after callAnswer. callTicket, sessionKey and pcid go to
     * present but are not stored in fields here.
     */
    void incomingCall(List<String> list, final String roomId, final String callTicket, final String sessionKey,
                      final String pcid, String masterUserId) {
        setSessionType(SessionType.INCOMING);
        this.roomId = roomId;
        this.masterUserId = masterUserId;
        initMemberIds(list);
        TrtcLog.info(TAG, toString());

        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (activeSession) {
                    if (peerFactoryHolder == null) {
                        setSessionStateWithReason(CallSessionState.RELEASED, CallEndReason.INIT_FAILED);
                        return;
                    }
                }

                // The 0L argument is passed as is.
                peerGroupConnector.present(sessionId, localUserId, memberIds.toArray(new String[]{}), groupName, groupType,
                        sessionKey, roomId, callTicket, 0L, pcid, cid, sessionMode);
            }
        });
    }

    /**
     * Accepted only in RECV_PRESENT_ACK, reached after the present ack of an incoming or requested
     * call; earlier or later answers are logged and ignored.
     */
    @Override
    public void callAnswer() {
        ready = true;
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (sessionState != CallSessionState.RECV_PRESENT_ACK) {
                    TrtcLog.error(TAG, "callAnswer invalid state " + GroupSessionImpl.this.toString());
                    return;
                }
                TrtcLog.info(TAG, "callAnswer " + GroupSessionImpl.this.toString());
                localParticipant.connect();
            }
        });
    }

    /**
     * Runs the local side of a release: RELEASING, then every participant (the local one included)
     * removed with isLeave false so no LEFT events or ranking updates follow, capture stopped,
     * stats read, engine released, and finally RELEASED with the same reason.
     */
    void releaseSession(CallEndReason reason) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        TrtcLog.info(TAG, sessionState + "");
        setSessionStateWithReason(CallSessionState.RELEASING, reason);
        // getParticipants returns a copy, so removeParticipant can change the list during this
        // loop.
        for (Participant participant : getParticipants()) {
            removeParticipant(participant, CallEndReason.NORMAL_CALL_CLEARING, false);
        }

        // stopScreenCapturer posts to this same thread, so the stop runs after releaseSession
        // returns.
        stopScreenCapturer();
        // Stats are read before releaseMediaEngine because they come from the factory being
        // released. getFullScreenState and isLastNetworkStatsValid keep these last values
        // afterwards.
        updateNetworkStats();
        releaseMediaEngine();
        setSessionStateWithReason(CallSessionState.RELEASED, reason);
    }

    @Override
    public boolean isIncoming() {
        return sessionType == SessionType.INCOMING;
    }

    /**
     * Marks the session ACCEPTED and has the request call manager refresh its list.
     */
    public void acceptCall() {
        setSessionState(CallSessionState.ACCEPTED);
        requestCallManager().notifyListUpdated();
    }

    @Override
    public boolean isOutgoing() {
        return sessionType == SessionType.OUTGOING;
    }

    /**
     * Posted because the local participant's encoder settings are changed on the session thread;
     * the three values are passed on as given.
     */
    public void controlMainEncoder(final int encoderMaxMb, final int targetBps, final int targetRate) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                localParticipant.controlMainEncoder(encoderMaxMb, targetBps, targetRate);
            }
        });
    }

    public void controlSubEncoder(final int encoderMaxMb, final int targetBps, final int targetRate) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                localParticipant.controlSubEncoder(encoderMaxMb, targetBps, targetRate);
            }
        });
    }

    /**
     * Lets the connector force CONNECTED on the session thread without a present ack.
     */
    void markConnected() {
        ThreadUtils2.checkHandlerThread(groupHandler);
        TrtcLog.debug(TAG, "sessionId: " + sessionId);
        setSessionState(CallSessionState.CONNECTED);
    }

    /**
     * Delivered on the main thread to the callback saved by the last getRoomConfig; with no
     * callback saved the reply is dropped.
     */
    public void handleRoomConfig(final int retCode, final String payload) {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (roomConfigCallback != null) {
                    roomConfigCallback.onRoomConfig(retCode, payload);
                }
            }
        });
    }

    /**
     * Parses an interaction payload and sends it by type to chat, presentation mute, B2B or small
     * group handling. Any exception, a missing bundle key included, is caught and logged, so one
     * bad message cannot stop the caller.
     */
    void handleInteractionMessage(String fromUserId, String strPayload, String memberListJsonArray) {
        TrtcLog.debug(TAG, "fromUserId: " + fromUserId + ", strPayload: " + strPayload + ", memberListJsonArray: " + memberListJsonArray);
        try {
            InteractionGroupMsgManager.Payload message = infoSender().parsePayload(strPayload);
            InteractionGroupMsgManager.PayloadType type = message.type;
            // A payload whose type cannot be read is dropped quietly.
            if (type == null) {
                return;
            }

            switch (type) {
                case CHAT:
                    handleChatMessage(fromUserId, message.bundle.getString("text"), memberListJsonArray, message.bundle.getString("group_id"));
                    break;
                case PRESENTATION_MUTE:
                    handleMuteMode(fromUserId, message.bundle.getInt("mode"));
                    break;
                case B2B_MESSAGE:
                    notifyB2BMessage(message.bundle.getString("message"));
                    break;
                case SMALLGROUP:
                    notifySmallGroupMessage(message.bundle.getString("message"));
                    break;
                default:
                    TrtcLog.error(TAG, "Unknown Info Type " + message.type);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TrtcLog.error(TAG, e.toString());
        }
    }

    @Override
    public List<Participant> getParticipants() {
        synchronized (participantLock) {
            return new ArrayList<>(participants);
        }
    }

    /**
     * Remove matches by equals; the local participant is the only one taken out.
     */
    @Override
    public List<Participant> getOtherParticipants() {
        ArrayList<Participant> result;
        synchronized (participantLock) {
            result = new ArrayList<>(participants);
        }
        result.remove(localParticipant);
        return result;
    }

    @Override
    public ArrayList<Participant> listConnected(boolean useSmallGroup) {
        return filterParticipants(EnumSet.of(Participant.ParticipantState.CONNECTED), useSmallGroup);
    }

    /**
     * The sub host manager is created on first use if needed.
     */
    @Override
    public boolean canControlPresentation() {
        return isMasterUser() || getSubHostManager().isCurrentUserSubHost();
    }

    @Override
    public boolean isPresenting() {
        return ready;
    }

    @Override
    public boolean isConnected() {
        return sessionState == CallSessionState.CONNECTED;
    }

    /**
     * True from construction until the session connects or is released, including the wait between
     * present ack and answer.
     */
    @Override
    public boolean isPreparing() {
        return sessionState == CallSessionState.CREATING || sessionState == CallSessionState.CREATED
                || sessionState == CallSessionState.RECV_PRESENT_ACK;
    }

    @Override
    public CallSessionState getSessionStateValue() {
        return sessionState;
    }

    /**
     * Listeners are copied under the lock when the task runs, so a listener can add or remove
     * listeners inside its callback.
     */
    private void notifySessionStateChanged(final CallSessionState state, final CallEndReason reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TrtcLog.debug(TAG, "notifySessionStateChanged " + String.valueOf(state) + ", reason: " + String.valueOf(reason));

                for (GroupSessionListener listener : copySessionListeners()) {
                    listener.onSessionStateChanged(GroupSessionImpl.this, state, reason);
                }
            }
        });
    }

    private ArrayList<GroupSessionListener> copySessionListeners() {
        synchronized (participantLock) {
            return new ArrayList<GroupSessionListener>(sessionListeners);
        }
    }

    /**
     * Hands a received room-info payload to sessionInfoSender.applyUserInfoList on the session
     * thread.
     */
    void sendInfoMessage(final String fromUserId, final String strPayload, final String memberListJsonArray) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        sessionInfoSender.applyUserInfoList(fromUserId, strPayload, memberListJsonArray);
    }

    /**
     * Created once under managerLock, with the session id that the messages it sends carry.
     */
    private InteractionGroupMsgManager infoSender() {
        synchronized (managerLock) {
            if (infoSender == null) {
                infoSender = new InteractionGroupMsgManager(sessionId);
            }
        }
        return infoSender;
    }

    /**
     * Enters an existing room. sessionActive and ready are set at once; the state moves to
     * ENTERING on the session thread, where the local participant connects. The enter request is
     * then sent from the SDP listener, and the ack moves the state to CONNECTED.
     */
    public void enterSession(String roomId, String callTicket, String sessionKey, String masterUserId, String pcid, int enterMode) {
        TrtcLog.info(TAG, "roomId: " + roomId + ", callTicket: " + callTicket
                + ", masterUserId: " + masterUserId + ", pcid: " + pcid);
        this.roomId = roomId;
        sessionActive = true;
        this.masterUserId = masterUserId;
        initMemberIds(null);
        this.callTicket = callTicket;
        this.sessionKey = sessionKey;
        this.pcid = pcid;
        setSessionType(SessionType.ENTERING);
        this.enterMode = enterMode;
        ready = true;

        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (activeSession) {
                    if(peerFactoryHolder == null) {
                        setSessionStateWithReason(CallSessionState.RELEASED, CallEndReason.INIT_FAILED);
                        return;
                    }
                }

                setSessionState(CallSessionState.ENTERING);
                localParticipant.connect();
                // The only seeded member is the master (when someone else), shown as DISCONNECTED
                // until a join for that user arrives.
                addParticipants(memberIds, Participant.ParticipantState.DISCONNECTED);
            }
        });
    }

    /**
     * The server's answer to setup, present or enter. For an active session it parses the local
     * SSRC (a failure ends the call with PARSING_ERROR) and keeps the server address that every
     * later join reuses. Outgoing and entering sessions become CONNECTED; incoming and requesting
     * ones wait in RECV_PRESENT_ACK for callAnswer.
     */
    void handlePresentAck(final String remoteIp, final int remotePort, final String ssrc, final String roomId) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        TrtcLog.debug(TAG, "sessionId: " + sessionId + ", ip: " + remoteIp + ", port: " + remotePort
                + ", ssrc: " + ssrc + ", roomId: " + roomId + ", sessionType: " + sessionType + ", state: " + sessionState);
        // A null room id keeps the one set at start.
        if (roomId != null) {
            this.roomId = roomId;
        }

        if (activeSession) {
            if (!localParticipant.parseSsrcJson(ssrc)) {
                release(CallEndReason.PARSING_ERROR, false);
                return;
            }

            this.remoteIp = remoteIp;
            this.remotePort = remotePort;
            localParticipant.setLocalAddress(remoteIp, remotePort);

            // An outgoing call renegotiates with nothing dropped and re-checks presence; this may
            // be its first point with a usable local address.
            if (isOutgoing()) {
                localParticipant.renegotiateCodecs(null, null);
                sendLocalPresence();
            }
        }

        // REQUESTING goes to RECV_PRESENT_ACK as well, and callAnswer is accepted from there.
        if (sessionType == SessionType.OUTGOING || sessionType == SessionType.ENTERING) {
            setSessionState(CallSessionState.CONNECTED);
        } else {
            setSessionState(CallSessionState.RECV_PRESENT_ACK);
        }
    }

    /**
     * Connects a remote member. It parses the remote description, finds or creates the
     * participant, applies cid, device and SSRC, narrows the local codec lists to what both sides
     * support and renegotiates, then connects the main and sub video. Listeners get JOINED, and
     * the first join of the session fires onInitialized.
     */
    void handleParticipantJoin(String userId, String ssrc, String sessionDescription, String deviceType, String cid, int userType) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        // Joins that arrive while releasing are ignored so no new connection starts during
        // teardown.
        if (sessionState == CallSessionState.RELEASING || sessionState == CallSessionState.RELEASED) {
            TrtcLog.debug(TAG, "Invalid session state " + sessionState);
            return;
        }

        TrtcLog.debug(TAG, "sessionId: " + sessionId + ", userId: " + userId + ", cid: " + cid
                + ", userType: " + userType + ", deviceType: " + deviceType + ", ssrc: " + ssrc
                + ", payload: " + (sessionDescription == null ? "null" : "<hidden>"));
        // A description without crypto or codecs gives null and the join is dropped with nothing
        // created.
        RemoteSessionDescription remoteSessionDescription = parseRemoteSessionDescription(sessionDescription);
        if (remoteSessionDescription == null) {
            return;
        }

        // An existing participant keeps its object and only its cid is refreshed, so listeners
        // holding it stay valid.
        ParticipantImpl participant = findParticipant(userId);
        if (participant == null) {
            participant = (ParticipantImpl) addParticipant(userId, cid, Participant.ParticipantState.NEW, userType);
        }
        else {
            participant.setCid(cid);
        }

        participant.setDeviceType(deviceType);
        // An SSRC that cannot be parsed removes the participant; isLeave is true, but LEFT is sent
        // only if it had been CONNECTING or CONNECTED.
        if (!participant.parseSsrcJson(ssrc)) {
            TrtcLog.error(TAG, "participant null or setSsrc failed " + participant);
            removeParticipant(participant, CallEndReason.NORMAL_CALL_CLEARING, true);
            return;
        }

        // Both lists are narrowed before the call. Each argument holds the codecs just dropped, or
        // null when there was nothing to compare or negotiation failed; a failure has already
        // posted a release.
        localParticipant.renegotiateCodecs(negotiateVideoCodecs(remoteSessionDescription.videoCodecs),
            negotiateAudioCodecs(remoteSessionDescription.audioCodecs));

        // The server address came from the present ack; a join before it passes null and 0.
        participant.setLocalAddress(remoteIp, remotePort);
        participant.setSdpTemplate(remoteSessionDescription.crypto);

        participant.connect();
        participant.startSubVideo();
        // findParticipant returns localParticipant for the local id, and the local user gets no
        // JOINED event.
        if (participant.isRemoteUser()) {
            participant.applyAudioRxState();
            notifyParticipantEvent(participant, ParticipantEvent.JOINED);
        }

        // The first successful join, not the session connecting, is what marks the session
        // initialized.
        if (pendingInit) {
            pendingInit = false;
            notifyInitialized();
        }
    }

    @Override
    public boolean isLastNetworkStatsValid() {
        return lastNetworkStatsValid;
    }

    /**
     * A leave for the local id is ignored, so the local participant is never removed by a leave
     * notice; unknown users are ignored too.
     */
    void handleParticipantLeave(String userId, CallEndReason reasonCode, boolean isLeave) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        if (localUserId.equals(userId)) {
            TrtcLog.debug(TAG, "local user id ignored. userId: " + userId);
            return;
        }

        TrtcLog.info(TAG, "userId: " + userId + ", reasonCode: " + reasonCode + ", isLeave: " + isLeave);
        ParticipantImpl participant = findParticipant(userId);
        if (participant != null) {
            removeParticipant(participant, reasonCode, isLeave);
        }
    }

    /**
     * Like handleParticipantLeave, but an unknown user gets a DISCONNECTED placeholder in
     * disconnectedParticipants, so a member who left before this device saw them still shows as
     * disconnected. The placeholder is created as audio-only with user type 0 and is not put in
     * the participant lists.
     */
    void handleParticipantLeaveOrCreate(String userId, String cid, CallEndReason reasonCode, boolean isLeave) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        if (localUserId.equals(userId)) {
            TrtcLog.debug(TAG, "local user id ignored. userId: " + userId);
            return;
        }

        TrtcLog.info(TAG, "userId: " + userId + ", reasonCode: " + reasonCode + ", isLeave: " + isLeave);
        ParticipantImpl participant = findParticipant(userId);
        if (participant != null) {
            removeParticipant(participant, reasonCode, isLeave);
        } else {
            participant = new ParticipantImpl(this, true, userId, cid, Participant.ParticipantState.DISCONNECTED, false, 0);
            disconnectedParticipants.add(participant);
        }
    }

    /**
     * Returns false only on JSONException; a RuntimeException from the sender reaches the caller,
     * unlike sendChatMessage.
     */
    @Override
    public boolean sendGroupMessage(String[] userIds, JSONObject message) {
        try {
            infoSender().sendSubGroup(userIds, message);
            return true;
        } catch (JSONException e) {
            TrtcLog.debug(TAG, e.toString());
        }
        return false;
    }

    /**
     * Applies a full member list. Each entry is checked for sub host (IS_MASTER 2), sorted into
     * its sub group or the main room, and dispatched by status, except the local user's entry,
     * which only records its group. Afterwards mainRoomId, the sub host state and the small group
     * state are updated. Example: local (no group), A in g1, B (no group) gives subGroups
     * {g1:[A]}, main room {local, B}, and a null local group id.
     */
    public void handleMemberList(int retCode, String memberListJsonArray) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        HashMap<String, SessionUserInfo> userInfos = parseUserInfoList(memberListJsonArray);
        if (userInfos == null) {
            return;
        }

        ArrayList<String> subHostIds = new ArrayList<>();
        HashMap<String, SmallGroupManager.SubGroup> subGroups = new HashMap<>();
        HashSet<String> mainRoomUserIds = new HashSet<>();
        String localSubGroupId = null;
        // A HashMap has no set order, so entries are not handled in list order.
        for (SessionUserInfo userInfo : userInfos.values()) {
            // Entries with IS_MASTER 2 make up the sub host list; other values are not collected.
            if (userInfo.isMaster == 2) {
                subHostIds.add(userInfo.userId);
            }

            String subGroupId;
            // An empty or missing SUB_GROUP_ID counts as the main room.
            if (!TextUtils.isEmpty(userInfo.subGroupId)) {
                subGroupId = userInfo.subGroupId;
                SmallGroupManager.SubGroup subGroup = subGroups.get(subGroupId);
                if (subGroup == null) {
                    subGroup = new SmallGroupManager.SubGroup();
                    subGroups.put(subGroupId, subGroup);
                    subGroup.id = subGroupId;
                    subGroup.name = userInfo.subGroupName;
                    subGroup.members = new ArrayList<>();
                }
                // Only participants this session already knows become group members; unknown ids
                // are left out of the group lists but still dispatched below.
                ParticipantImpl participant = findParticipant(userInfo.userId);
                if (participant != null) {
                    subGroup.members.add(participant);
                }
            } else {
                mainRoomUserIds.add(userInfo.userId);
                subGroupId = null;
            }

            // The local user's own entry is never dispatched, so the local participant is never
            // joined, left or removed from a member list.
            if (TextUtils.equals(userInfo.userId, localUserId)) {
                localSubGroupId = subGroupId;
                continue;
            }

            switch (userInfo.status) {
                case Join:
                    handleUserJoin(userInfo);
                    break;
                case Leave:
                    handleUserLeave(userInfo);
                    break;
                case Add:
                    handleMuteModeUserAdd(userInfo);
                    break;
                default:
                    break;
            }
        }

        // Outside every small group, with none running, the local user sits in the call's room.
        if (localSubGroupId == null && subGroups.isEmpty() && roomId != null) {
            mainRoomId = roomId;
        }
        // retCode is passed on unchanged to the sub host manager.
        subHostManager().updateSubHostState(retCode, subHostIds);
        // Creates the small group manager if needed, so later direct uses of smallGroupManager
        // depend on a member list having arrived.
        getSmallGroupManagerLazy().onGroupStateReceived(localSubGroupId, subGroups, mainRoomUserIds);
    }

    /**
     * Returns false when the sender throws, JSON or runtime alike; a null target passes a null
     * user id to the sender.
     */
    @Override
    public boolean sendChatMessage(Participant target, String text) {
        try {
            infoSender().sendChat(target == null ? null : target.getUserId(), text);
            return true;
        } catch (JSONException | RuntimeException e) {
            TrtcLog.error(TAG, e.toString());
            return false;
        }
    }

    /**
     * A payload that is not a JSON array is logged and no ranking pass is scheduled.
     */
    void handleSpeakerNotify(String payload) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        TrtcLog.debug(TAG, "handleOnRecvSpeakerNotify: " + payload);
        try {
            JSONArray speakers = new JSONArray(payload);
            scheduleRankProcessing(parseSpeakerList(speakers));
        }
        catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error(TAG, e.toString());
        }
    }

    /**
     * Debounces ranking: any pending pass is cancelled and a new one is posted 300 ms later, so
     * only the last list within the window is ranked. Example: notices at 0 and 200 ms give one
     * pass at 500 ms with the second list.
     */
    private void scheduleRankProcessing(List<Participant> priorityList) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        // removeCallbacks matches this exact Runnable instance, which is why the task is kept in a
        // field.
        if (processRankTask != null) {
            groupHandler.removeCallbacks(processRankTask);
        }
        processRankTask = new ProcessRankRunnable(priorityList);
        groupHandler.postDelayed(processRankTask, 300);
    }

    private void handleUserAddPlaceholderGuard() {
    }

    /**
     * Adds each invitee as NEW (or returns the existing participant), announces it, appends it to
     * memberIds, and sends one invite for all of them. Each array item holds USER_ID, CID and
     * USER_TYPE. A JSON error stops before the invite is sent, but participants already added
     * stay. Results come back through handleInviteAck.
     */
    @Override
    public void inviteUsers(final String callId, final List<ParticipantInfo> inviteDataList) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.info(TAG, "inviteDataList size: " + inviteDataList.size() + ", this: " + toString());

                try {
                    JSONArray inviteUserArray = new JSONArray();
                    for (ParticipantInfo pi : inviteDataList) {
                        // Invitees get their cid and user type from the invite data, not from a
                        // join.
                        Participant participant = addParticipant(pi.userId, pi.cid, Participant.ParticipantState.NEW, pi.userType);
                        notifyParticipantAdded(participant);
                        JSONObject one = new JSONObject();
                        one.put("USER_ID", pi.userId);
                        one.put("CID", pi.cid);
                        one.put("USER_TYPE", pi.userType);
                        inviteUserArray.put(one);

                        addMasterCandidate(pi.userId);
                    }

                    String inviteUserJson = inviteUserArray.toString();

                    // A single invite carries every listed user; a per-user result comes back in
                    // handleInviteAck.
                    peerGroupConnector.invite(sessionId, callId, inviteUserJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TrtcLog.error(TAG, e.toString());
                }
            }
        });
    }

    // used to update rank lists for leaving or joining participants
    void addToPendingList(Participant participant) {
        // Set even when the participant is already listed, so a pass already scheduled still runs.
        rankChanged = true; // force update
        // A pass is scheduled only for a newcomer. The list passed is rankedParticipants itself,
        // so needProcessRank sees no change in order and rankChanged is what makes the pass run.
        if (!rankedParticipants.contains(participant)) {
            rankedParticipants.add(participant);
            scheduleRankProcessing(rankedParticipants);
        }
    }

    /**
     * Always schedules a pass, even when the participant was not listed, and sets rankChanged for
     * the same reason as addToPendingList.
     */
    void removeFromPendingList(Participant participant) {
        rankedParticipants.remove(participant);
        rankChanged = true;
        scheduleRankProcessing(rankedParticipants);
    }

    // This handles the process rank event to determine users rendering/sending etc.
    private class ProcessRankRunnable implements Runnable {

        /**
         * The 1-based window of priority positions shown on the current page, worked out anew each
         * pass by computeViewRange.
         */
        int viewStart, viewEnd;
        List<Participant> priorityList;

        ProcessRankRunnable(List<Participant> list) {
            // Held by reference; when the list is rankedParticipants itself, later changes to it
            // before the pass runs are seen by the pass.
            priorityList = list;
        }

        /**
         * Works out the window from myRank, the page (smallGroupCount) and renderingCount R.
         * Outside full screen, page p gives R*p+1 to R*(p+1), shifted one lower where the local
         * user's rank is on this page or a later one. Example with R 4: page 1 gives 5..8; page 1
         * with local rank 10 gives 4..7. Both ends are at least 1.
         */
        private void computeViewRange() {
            int rank = myRank;
            int smallGroupCount = GroupSessionImpl.this.smallGroupCount;
            viewStart = 0;
            viewEnd = 0;

            // In full screen, slot 1 is the full-screen user, whom prependLocalRank puts first,
            // and the pages follow it.
            if (isFullScreenMode()) {
                for (int i = 0; i <= smallGroupCount; i++) {
                    // Page 0 is just the full-screen slot, so with page 0 the window is 1..1.
                    if (i == 0) {
                        viewStart++;
                        viewEnd++;
                    } else if (i == 1){
                        viewStart = viewEnd + 1;
                        viewEnd = viewEnd + renderingCount;
                        // On page 1 the window is 2..R+1, cut by one when the local rank is at or
                        // past its end. Example: R 4, rank 7 gives 2..4.
                        if (rank >= viewEnd) {
                            viewEnd--;
                        }
                    } else {
                        viewStart = viewEnd + 1;
                        viewEnd = viewEnd+renderingCount;
                        // Later pages grow by one when the local rank falls inside them.
                        if (viewStart <= rank && rank <= viewEnd) {
                            viewEnd++;
                        }
                    }
                }
            }else {
                // Example: R 4 on page 0 gives 1..4; a local rank of 2 is on page 0, so the start
                // drops to 0 and the clamp below brings it back to 1.
                viewStart = renderingCount*smallGroupCount + 1;
                viewEnd = renderingCount*(smallGroupCount + 1);
                // Integer division gives the page holding the local user's rank.
                int i = rank/renderingCount;
                if(i == smallGroupCount){
                    viewStart--;
                }else if(i > smallGroupCount){
                    viewStart--;
                    viewEnd--;
                }
            }
            // Clamped so the window never starts below position 1.
            viewStart = Math.max(viewStart, 1);
            viewEnd = Math.max(viewEnd, 1);
        }

        /**
         * True when rankChanged was set (and it is cleared then), when the sizes differ, or when
         * any position holds a different object than the last processed list. Objects are compared
         * by identity.
         */
        private boolean needProcessRank() {
            if (rankChanged) {
                rankChanged = false;
                return true;
            }
            // rankedParticipants is still the previous pass's list here, since it is replaced only
            // at the end of run.
            if (rankedParticipants.size() != priorityList.size()) {
                return true;
            } else {
                for (int i = 0; i < rankedParticipants.size(); i++) {
                    if (rankedParticipants.get(i) != priorityList.get(i))
                        return true;
                }
            }
            return false;
        }

        @Override
        public void run() {
            ThreadUtils2.checkHandlerThread(groupHandler);

            // Cleared first so a later scheduleRankProcessing does not try to cancel a task that
            // has already run.
            processRankTask = null;

            // During release nothing is applied, but the list is still stored so the last order
            // stays readable.
            if (sessionState == CallSessionState.RELEASING || sessionState == CallSessionState.RELEASED) {
                TrtcLog.verbose(TAG, "ProcessRank. Invalid State " + sessionState + ", RenderingUserCount: " + getRenderingUserCount()
                        + ", " + formatRankList(priorityList));
                rankedParticipants = priorityList;
                return;
            }

            // In full screen the full-screen user goes to index 0; if that user is missing, full
            // screen is turned off and this pass is skipped, with handleFullScreen scheduling the
            // next one.
            if (fullScreenMode) {
                ArrayList<Participant> list = prependLocalRank(priorityList);
                if (list == null)
                    return;
                priorityList = list;
            }

            // Skipped passes leave subscriptions, the view mode and the bitrate as they were.
            if (!needProcessRank()) {
                TrtcLog.info(TAG, "ProcessRank isNeedProcessRank is false");
                return;
            }

            TrtcLog.info(TAG, "ProcessRank RenderingUserCount: " + getRenderingUserCount()
                    + ", " + formatRankList(priorityList));

            // The index counts the local participant itself, which computeViewRange depends on.
            myRank = priorityList.indexOf(localParticipant);
            if (myRank < 0) {
                TrtcLog.error(TAG, "Not Found LocalUser In new PriorityList. Error : " + formatRankList(priorityList));
                return;
            }
            // Listeners get the order without the local participant.
            ArrayList<Participant> notifyList = new ArrayList<>(priorityList);
            notifyList.remove(localParticipant);

            computeViewRange();
            // setViewMode is sent only when the window moved, so repeated passes on the same page
            // send nothing.
            if(viewModeStart != viewStart || viewModeEnd != viewEnd) {
                TrtcLog.debug(TAG, "HandleProcessRankRunnable ViewMode " + viewStart +"~" + viewEnd + " myRank "+ myRank);
                // The window is passed in both slots; the remaining arguments are passed as shown.
                peerGroupConnector.setViewMode(sessionId, 1, viewStart, viewEnd, null, 0, viewStart, viewEnd, null);
                viewModeStart = viewStart;
                viewModeEnd = viewEnd;
            }

            // The window is 1-based; decrementing turns it into 0-based indices into priorityList.
            --viewStart;
            --viewEnd;
            for (int i = priorityList.size() - 1; i >= 0; i--) {
                ParticipantImpl participant = (ParticipantImpl) priorityList.get(i);
                if (participant.isRemoteUser()) {
                    // A remote member gets video only while its index lies in the window; the
                    // local participant is skipped.
                    boolean isInRank = (viewStart <= i) && (i <= viewEnd);
                    if (isInRank) {
                        TrtcLog.debug(TAG, "HandleProcessRankRunnable rank "+ i + " isInRank " + isInRank + " " + participant.getCid());
                    }
                    setParticipantRank(participant, isInRank);
                }
            }
            // While groups run, remote members missing from this list lose their rank, so members
            // outside the group are not subscribed.
            if (isSmallGroupActive()) {
                updateRankedParticipants(notifyList);
            }

            notifyRankChanged(notifyList);

            // Every participant, local included, gets its position in the list as its size step.
            for (int i = 0; i < priorityList.size(); i++) {
                Participant p = priorityList.get(i);
                p.setMaxVideoSize(i);
            }

            // Becomes the baseline for the next needProcessRank comparison.
            rankedParticipants = priorityList;

            // Bitrate follows the new rank and full-screen state.
            updateVideoBitrate();
        }
    }

    /**
     * Takes rank away from every remote participant that is not in the list given.
     */
    private void updateRankedParticipants(ArrayList<Participant> participants) {
        for(Participant participant : this.participants) {
            ParticipantImpl participantImpl = (ParticipantImpl) participant;
            if (participantImpl.isRemoteUser() && !participants.contains(participantImpl)) {
                setParticipantRank(participantImpl, false);
            }
        }
    }

    @Override
    public void audioRouteChanged(GroupSessionAudioRouteManager.AudioRoute newAudioRoute) {
        TrtcLog.debug(TAG, "audioRoute: " + newAudioRoute + ", mLocalUserParticipantImpl: " + localParticipant);
        if (localParticipant != null) {
            localParticipant.setAudioRoute(newAudioRoute);
        }
    }

    /**
     * Returns a copy of the list with the full-screen user moved to the front. If that user cannot
     * be found, full screen is turned off with a ranking update and null is returned.
     */
    private ArrayList<Participant> prependLocalRank(List<Participant> priorityList) {
        ThreadUtils2.checkHandlerThread(groupHandler);
        Participant participant = findParticipant(fullScreenUserId);
        if (participant != null) {
            ArrayList<Participant> newList = new ArrayList<>(priorityList);
            // Removed first so the user appears only once after being put at index 0.
            newList.remove(participant);
            newList.add(0, participant);
            return newList;
        }

        TrtcLog.error(TAG, "participant not exist: " + fullScreenUserId);
        handleFullScreen("", false, true);
        return null;
    }

    /**
     * Switches full screen on or off for a user. The same mode and user is a no-op. With small
     * groups running the target must be a current group member, and a member marked "Leave" in a
     * non-main group cancels the request. Turning on for an unknown user is ignored when already
     * off, or ends full screen when on. Every other remote sub video is destroyed and the target's
     * started; listeners get the requested id and the resulting mode.
     */
    public void handleFullScreen(final String userId, final boolean isOn, final boolean updateRank) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                // TextUtils.equals treats two nulls as equal, so a null request matches a null
                // current id.
                if (fullScreenMode == isOn && TextUtils.equals(fullScreenUserId, userId)) {
                    return;
                }

                TrtcLog.info(TAG, "handleFullScreen fullScreenUserId " + userId + ", isOn: " + isOn);
                Participant target = null;
                // Without small groups any known participant, local included, can be the target.
                if (!isSmallGroupActive()) {
                    target = findParticipant(userId);
                } else {
                    for (Participant member : getSmallGroupManagerLazy().getCurrentSubGroupMembers()) {
                        if (member.getUserId().equals(userId)) {
                            // In the main room (group id "") a "Leave" mark does not block the
                            // target.
                            if (!smallGroupManager.getCurrentGroupId().equals("") && member.getExtraData().equals("Leave")) {
                                return;
                            }
                            target = member;
                        }
                    }
                }

                if (isOn && target == null) {
                    TrtcLog.error(TAG, "fullScreenUserId NOT found. " + userId);
                    // Already off and no target: nothing changes and listeners are not told.
                    if (!fullScreenMode) {
                        return;
                    }
                    fullScreenMode = false;
                } else {
                    fullScreenMode = isOn;
                }

                TrtcLog.debug("subVideo", "handleFullScreen() this fullScreenUserId " + fullScreenUserId
                        + " fullScreenUserId " + userId + " isFullScreenMode " + fullScreenMode);
                // Turned off, the user id is cleared so isFullScreenOwnerLocal and
                // prependLocalRank stop using it.
                fullScreenUserId = fullScreenMode ? userId : "";

                // Only the full-screen target keeps a sub video connection; every other remote
                // loses it.
                for (Participant participant : getOtherParticipants()) {
                    if (fullScreenMode && participant == target) {
                        continue;
                    }
                    ((ParticipantImpl) participant).destroySubVideoPeerConnection();
                }

                if (fullScreenMode && target != null) {
                    target.startSubVideo();
                }

                // The flag makes the next pass run; a pass is scheduled here only when updateRank
                // is true, otherwise the next scheduled pass picks it up.
                rankChanged = true;
                if (updateRank) {
                    scheduleRankProcessing(rankedParticipants);
                }

                // The user id sent is the requested one, even when the mode ended up false because
                // the user was not found.
                notifyFullScreenChanged(userId, fullScreenMode);
            }
        });
    }

    /**
     * The list is posted as given; the ranking pass builds a new list for each call, so listeners
     * get a snapshot.
     */
    private void notifyRankChanged(final List<Participant> priorityList) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onRankChanged(GroupSessionImpl.this, priorityList);
                }
            }
        });
    }

    /**
     * Does nothing when the engine is gone or has no screen capturer.
     */
    @Override
    public void stopScreenCapturer() {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.debug(TAG, "stopScreenCapturer");
                if (peerFactoryHolder != null) {
                    ScreenCapturer screenCapturer = peerFactoryHolder.getLocalRenderer();
                    if (screenCapturer != null) {
                        screenCapturer.stopCapture();
                    }
                }
            }
        });
    }

    /**
     * Starts only on a CONNECTED session with an engine; earlier calls are dropped, not queued.
     */
    @Override
    public void startScreenCapturer(final MediaProjection mediaProjection, final float scale) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.debug(TAG, "startScreenCapturer");
                // isConnected is read on the session thread, after any state change posted before
                // this call.
                if (peerFactoryHolder != null && isConnected()) {
                    ScreenCapturer screenCapturer = peerFactoryHolder.getLocalRenderer();
                    if (screenCapturer != null) {
                        screenCapturer.startScreenCapture(mediaProjection, scale);
                    }
                }
            }
        });
    }

    @Override
    public void startViewCapturer(final View view) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.debug(TAG, "startScreenCapturer");
                if (peerFactoryHolder != null) {
                    if(isConnected() == false) {
                        return;
                    }
                    ScreenCapturer screenCapturer = peerFactoryHolder.getLocalRenderer();
                    if (screenCapturer != null) {
                        screenCapturer.startViewCapture(view);
                    }
                }
            }
        });
    }

    @Override
    public EglBase.Context getEglContext() {
        return EngineFactory.getInstance().getRootEglContext();
    }

    /**
     * Takes effect at the next ranking pass; no pass is scheduled here. Must stay positive, since
     * computeViewRange divides by it outside full screen.
     */
    @Override
    public void setRenderingCount(int renderingCount) {
        this.renderingCount = renderingCount;
    }

    /**
     * A listener already present is not added again, so each one is called once per event.
     */
    @Override
    public void addParticipantListener(GroupSessionEventListener listener) {
        synchronized (participantLock) {
            if (!eventListeners.contains(listener)) {
                eventListeners.add(listener);
                TrtcLog.debug(TAG, "size : " + eventListeners.size() + " / groupSession : " + this);
                CommonUtils.checkListLeak(eventListeners);
            }
        }
    }

    @Override
    public void removeParticipantListener(GroupSessionEventListener listener) {
        synchronized (participantLock) {
            if (eventListeners.contains(listener)) {
                eventListeners.remove(listener);
                TrtcLog.debug(TAG, "size : " + eventListeners.size() + " / groupSession : " + this);
            }
        }
    }

    @Override
    public void addSessionListener(GroupSessionListener listener) {
        synchronized (participantLock) {
            if (!sessionListeners.contains(listener)) {
                sessionListeners.add(listener);
                TrtcLog.debug(TAG, "size : " + sessionListeners.size() + " / groupSession : " + this);
                CommonUtils.checkListLeak(sessionListeners);
            }
        }
    }

    @Override
    public void removeSessionListener(GroupSessionListener listener) {
        synchronized (participantLock) {
            if (sessionListeners.contains(listener)) {
                sessionListeners.remove(listener);
                TrtcLog.debug(TAG, "size : " + sessionListeners.size() + " / groupSession : " + this);
            }
        }
    }

    /**
     * The latest ranked order without the local participant. Before the first pass this is the
     * insertion order of ranked members.
     */
    @Override
    public List<Participant> getRemoteParticipantsSnapshot() {
        List<Participant> snapshot = new ArrayList<>(rankedParticipants);
        snapshot.remove(localParticipant);
        return snapshot;
    }

    /**
     * The same lookup as findParticipant, without the not-found log.
     */
    public ParticipantImpl findJoinedParticipant(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        ArrayList<Participant> copyList;
        synchronized (participantLock) {
            copyList = new ArrayList<>(participants);
        }

        for (Participant next : copyList) {
            if (next.getUserId().equals(userId)) {
                return (ParticipantImpl) next;
            }
        }
        return null;
    }

    /**
     * Searches members held as disconnected; they are found here even after leaving the
     * participant list.
     */
    public ParticipantImpl findDisconnectedParticipant(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        ArrayList<Participant> copyList;
        synchronized (participantLock) {
            copyList = new ArrayList<>(disconnectedParticipants);
        }

        for (Participant next : copyList) {
            if (next.getUserId().equals(userId)) {
                return (ParticipantImpl) next;
            }
        }
        TrtcLog.verbose(TAG, "Disconnected Participant not found " + userId);
        return null;
    }

    /**
     * Searches every participant ever added. An unknown id gets a new DISCONNECTED participant
     * that is not stored, so each call for that id returns a different object.
     */
    public ParticipantImpl findParticipantOrCreateDisconnected(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        ArrayList<Participant> copyList;
        synchronized (participantLock) {
            copyList = new ArrayList<>(allParticipants);
        }

        for (Participant next : copyList) {
            if (next.getUserId().equals(userId)) {
                return (ParticipantImpl) next;
            }
        }

        // The "asdf" cid, the audio-only flag true and user type 0 are passed as shown.
        return new ParticipantImpl(this, true, userId, "asdf", Participant.ParticipantState.DISCONNECTED, true, 0);
    }

    /**
     * Sets group-call normal voice and video quality, takes the shared factory (audio-only when
     * this is not a video session) and creates the engine with that config. A null holder trips
     * assertCondition and leaves peerFactoryHolder null, which later setup calls report as
     * INIT_FAILED.
     */
    private void createMediaEngine() {
        ThreadUtils2.checkHandlerThread(groupHandler);
        TrtcLog.debug(TAG, "");
        MediaConfig mediaConfig = EngineFactory.getInstance().getMediaConfig();
        // The config is updated before the engine is created, because createMediaEngine reads its
        // JSON form.
        mediaConfig.update(MediaConfig.VoiceQuality.NORMAL, MediaConfig.VideoQuality.NORMAL, CallMode.GROUP_CALL);

        peerFactoryHolder = EngineFactory.getInstance().acquireSharedFactory(!video);
        if(peerFactoryHolder != null) {
            peerFactoryHolder.getFactory().createMediaEngine(mediaConfig.getTRTCConfigInJson());
        } else {
            CommonUtils.assertCondition(false);
        }
    }

    /**
     * Releases under the engine lock, the same lock updateNetworkStats takes, so stats are not
     * read from a factory being released.
     */
    private void releaseMediaEngine() {
        synchronized (EngineFactory.getInstance().getLock()) {
            if (peerFactoryHolder != null) {
                TrtcLog.info(TAG, "deinitialize() - disposing peer connection factory.");
                peerFactoryHolder.getFactory().releaseMediaEngine();
                EngineFactory.getInstance().releaseSharedFactory();
            }
        }
    }

    /**
     * A null list starts memberIds empty with the master seeded when that is someone else; a given
     * list is copied, so later changes to the caller's list do not reach memberIds.
     */
    private void initMemberIds(List<String> list) {
        if (list == null) {
            memberIds = Collections.synchronizedList(new ArrayList<String>());
            // The local user is not added as its own candidate, and an empty master id adds
            // nothing.
            if (!TextUtils.isEmpty(masterUserId) && !isMasterUser()) {
                addMasterCandidate(masterUserId);
            }
        } else {
            memberIds = Collections.synchronizedList(new ArrayList<>(list));
        }
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean isActiveSession() {
        return activeSession;
    }

    /**
     * TextUtils.equals tolerates a null masterUserId, which simply gives false against the local
     * id.
     */
    @Override
    public boolean isMasterUser() {
        return TextUtils.equals(localUserId, masterUserId);
    }

    /**
     * Returns the live synchronized list; callers see later additions.
     */
    @Override
    public List<String> getPendingUserIds() {
        return pendingUserIds;
    }

    /**
     * Writes straight from the caller's thread. The same id is ignored, so the log shows only real
     * changes.
     */
    public void setMasterUserId(String masterUserId) {
        if (TextUtils.equals(masterUserId,this.masterUserId)) {
            return;
        }

        TrtcLog.info(TAG, "masterUserId changed: " + masterUserId);

        this.masterUserId = masterUserId;
    }

    /**
     * True while releasing or released; setMuted uses it to ignore mute changes during teardown.
     */
    @Override
    public boolean isMediaPaused() {
        return isReleasing() || isReleased();
    }

    @Override
    public long getConnectedTime() {
        return connectedTime;
    }

    @Override
    public String getTenantId() {
        return groupType;
    }

    @Override
    public String getCallTicket() {
        return callTicket;
    }

    @Override
    public boolean isFullScreenMode() {
        return fullScreenMode;
    }

    @Override
    public String getFullScreenState() {
        return lastNetworkStats;
    }

    @Override
    public Participant getLocalParticipant() {
        return localParticipant;
    }

    /**
     * Looks the id up on each call, so "" or a member who has left gives null.
     */
    @Override
    public Participant getFullScreenParticipant() {
        return findParticipant(fullScreenUserId);
    }

    @Override
    public void setScreenShareOn(boolean isOn) {
        TrtcLog.debug(TAG, "isOn: " + isOn);
        screenSharing = isOn;
    }

    /**
     * False until the small group manager has been created, and after that whatever the manager
     * reports.
     */
    @Override
    public boolean isSmallGroupActive() {
        synchronized (participantLock) {
            if (smallGroupManager != null)
                return smallGroupManager.isSmallGrouped();
            else
                return false;
        }
    }

    @Override
    public SmallGroupManager getSmallGroupManagerInterface() {
        return getSmallGroupManagerLazy();
    }

    public SubHostManagerImpl subHostManager() {
        synchronized (participantLock) {
            if (subHostManager == null) {
                subHostManager = new SubHostManagerImpl(this, localUserId);
            }
        }
        return subHostManager;
    }

    public boolean isReleasing() {
        return sessionState == CallSessionState.RELEASING;
    }

    @Override
    public boolean isReleased() {
        return sessionState == CallSessionState.RELEASED;
    }

    /**
     * Ends the session at most once: a call while RELEASING or RELEASED is ignored. A pending
     * request is cancelled, the connector is told (and the server when notifyToServer is true),
     * and the state becomes RELEASING. PARSING_ERROR goes straight to RELEASED; other reasons
     * reach RELEASED through releaseSession.
     */
    @Override
    public void release(final CallEndReason reasonCode, final boolean notifyToServer) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (sessionState == CallSessionState.RELEASING || sessionState == CallSessionState.RELEASED) {
                    TrtcLog.info(TAG, "release() Already Released reason: " + reasonCode + ", " + sessionState);
                    return;
                }

                // A request still waiting in REQUESTING is cancelled with the server before the
                // release.
                if (sessionState == CallSessionState.REQUESTING) {
                    PeerGroupConnector.instance().requestCallCancel(sessionId);
                }

                TrtcLog.info(TAG, "release() reason: " + reasonCode + ", forceRelease: " + notifyToServer + ", state: " + sessionState);

                // The code is passed together with 0 and the notifyToServer flag as shown.
                peerGroupConnector.release(sessionId, reasonCode.getCode(), 0, notifyToServer);
                setSessionStateWithReason(CallSessionState.RELEASING, reasonCode);
                // A parsing failure moves on to RELEASED at once without waiting for
                // releaseSession.
                if (reasonCode == CallEndReason.PARSING_ERROR) {
                    setSessionStateWithReason(CallSessionState.RELEASED, reasonCode);
                }
            }
        });
    }

    @Override
    public String getPcid() {
        return pcid;
    }

    @Override
    public String getMasterUserIdValue() {
        return masterUserId;
    }

    @Override
    public ArrayList<String> getMemberIds() {
        return new ArrayList<>(memberIds);
    }

    /**
     * Applies only real changes outside release, and reads the mute state back from the factory,
     * so muted matches the engine rather than the request.
     */
    @Override
    public void setMuted(final boolean muteOn) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                // The comparison is against the state last read from the factory.
                if (muted != muteOn && !isMediaPaused()) {
                    TrtcLog.debug(TAG, "handleSetMute muteOn: " + muteOn + ", " + peerFactoryHolder);
                    if (peerFactoryHolder != null) {
                        PeerConnectionFactory factory = peerFactoryHolder.getFactory();
                        if (factory != null) {
                            factory.setAudioInputMute(muteOn);
                            muted = factory.isAudioInputMute();
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean sendB2BMessage(String message) {
        try {
            infoSender().sendB2BMessage(message);
            return true;
        } catch (JSONException | RuntimeException e) {
            TrtcLog.error(TAG, e.toString());
            return false;
        }
    }

    @Override
    public boolean sendSmallGroupMessage(String[] userIds, String groupId, String message) {
        try {
            infoSender().sendChatToUsers(userIds, message, groupId);
            return true;
        } catch (JSONException | RuntimeException e) {
            TrtcLog.error(TAG, e.toString());
            return false;
        }
    }

    /**
     * Only on a CONNECTED session and for a master or sub host. The mode is sent as its ordinal,
     * which handleMuteMode maps back on the receiving side; a null participant sends a null user
     * id.
     */
    @Override
    public void setPresentationMuteMode(final Participant participant, final ParticipantOption mode) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (sessionState != CallSessionState.CONNECTED) {
                    TrtcLog.warning(TAG, "Session state is not CONNECTED: " + sessionState);
                    return;
                }

                if (!canControlPresentation()) {
                    TrtcLog.warning(TAG, "only MASTER can change presentation mute mode");
                    return;
                }

                TrtcLog.debug(TAG, "mode: " + mode + ", participant: " + participant);
                try {
                    InteractionGroupMsgManager msgManager = infoSender();
                    msgManager.sendPresentationMute(participant == null ? null : participant.getUserId(), mode.ordinal());
                } catch (JSONException | RuntimeException e) {
                    TrtcLog.error(TAG, e.toString());
                }
            }
        });
    }

    /**
     * While screen sharing the camera is reported as on whatever is passed, since the shared
     * screen goes out on the video stream.
     */
    @Override
    public void setCameraOn(boolean isOn) {
        TrtcLog.debug(TAG, "cameraOn: " + isOn + ", isSharing: " + screenSharing);

        if (screenSharing) {
            isOn = true;
        }

        sessionInfoSender.setCameraOn(isOn);
    }

    @Override
    public void setMicOn(boolean isOn) {
        sessionInfoSender.setMicOn(isOn);
    }

    @Override
    public void setCameraAndMic(boolean cameraOn, boolean micOn) {
        TrtcLog.debug(TAG, "isCameraOn: " + cameraOn + ", isMicOn: " + micOn + ", isSharing: " + screenSharing);

        if (screenSharing) {
            cameraOn = true;
        }

        sessionInfoSender.setCameraAndMic(cameraOn, micOn);
    }

    @Override
    public void setCameraAndScreenState(boolean cameraOn, int screenShareState) {
        TrtcLog.debug(TAG, "cameraOn: " + cameraOn + ", isSharing: " + screenSharing + ", screenShareState: " + screenShareState);

        if (screenSharing) {
            cameraOn = true;
        }

        sessionInfoSender.setCameraAndScreenShare(cameraOn, screenShareState);
    }

    /**
     * Publishes the full-screen user and applies it locally. The main room (group id "") publishes
     * through the room info manager, a small group through the small group manager; then
     * handleFullScreen updates the view with a ranking pass. Needs smallGroupManager to exist
     * already.
     */
    @Override
    public void setFullScreenUser(String userId, boolean isFullScreen) {
        TrtcLog.debug(TAG, "fullScreenUserId: " + userId + ", isOn: " + isFullScreen);
        // Reads the field directly, so it depends on getSmallGroupManagerLazy having run before.
        String groupId = smallGroupManager.getCurrentGroupId();
        if (groupId.equals("")) // 메인룸
            sessionInfoSender.setFullScreenUser(isFullScreen ? userId : "");
        else // 스몰그룹
            smallGroupManager.setSubGroupFullScreenUser(isFullScreen ? userId : "", groupId);
        // Applied locally even when publishing only sets a value, so the local view changes
        // without waiting for an echo.
        handleFullScreen(userId, isFullScreen, true);
    }

    /**
     * Moves the pin to userId; the same user is a no-op. A null or unknown id leaves nobody
     * pinned. The old participant is unpinned before the new one is pinned.
     */
    void setPinnedUser(String userId) {
        TrtcLog.debug(TAG, "pinnedUserId: " + userId);

        if (pinnedParticipant != null) {
            if (TextUtils.equals(pinnedParticipant.getUserId(), userId)) {
                return;
            }

            pinnedParticipant.setPinned(false);
        }

        // Skipping the lookup for null also clears the pin when there was none before.
        if (userId == null) {
            pinnedParticipant = null;
        } else {
            ParticipantImpl matchParticipant = findParticipant(userId);
            if (matchParticipant == null) {
                pinnedParticipant = null;
            } else {
                matchParticipant.setPinned(true);
                pinnedParticipant = matchParticipant;
            }
        }
    }

    @Override
    public String getPinnedUserId() {
        return pinnedParticipant == null ? null : pinnedParticipant.getUserId();
    }

    @Override
    public boolean isFullScreenOwnerLocal() {
        return fullScreenMode && localUserId.equals(fullScreenUserId);
    }

    /**
     * Returns a copy, so callers cannot change the stored extras; putExtra writes without any
     * lock.
     */
    @Override
    public HashMap<String, Object> getExtras() {
        return new HashMap<String, Object>(extras);
    }

    @Override
    public void putExtra(String key, Object extra) {
        extras.put(key, extra);
    }

    /**
     * Requests the room config on a CONNECTED session and stores the callback that
     * handleRoomConfig calls. A later call replaces the callback, and a session that is not
     * connected never calls it.
     */
    @Override
    public void getRoomConfig(final RoomConfigCallback callback) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    TrtcLog.error(TAG, "Session is NOT connected");
                    return;
                }

                peerGroupConnector.getRoomConfig(getSessionId());
                // Stored on the session thread after the request; the reply runs the callback
                // through the main thread.
                roomConfigCallback = callback;
            }
        });
    }

    @Override
    public void setRoomConfig(final String payload) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    TrtcLog.error(TAG, "Session is NOT connected");
                    return;
                }

                peerGroupConnector.setRoomConfig(getSessionId(), payload);
            }
        });
    }

    /**
     * Only the master of a CONNECTED session stores the pin text; other calls are logged and
     * dropped.
     */
    @Override
    public void sendPinText(final String pinText) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (sessionState == CallSessionState.CONNECTED && isMasterUser()) {
                    TrtcLog.debug(TAG, "sendPinText() pinText: " + pinText);
                    sessionInfoSender.setPinText(pinText);
                } else {
                    TrtcLog.warning(TAG, "sendPinText() Session state is not CONNECTED: " + sessionState + ", or not MasterUser: " + isMasterUser());
                }
            }
        });

    }

    @Override
    public void sendHelpSmallGroupInfo(final String smallGroupInfo) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (sessionState == CallSessionState.CONNECTED && isMasterUser()) {
                    TrtcLog.debug(TAG, "setHelpSmallGroupInfo() " + smallGroupInfo);
                    sessionInfoSender.setHelpSubgroupInfo(smallGroupInfo);
                } else {
                    TrtcLog.warning(TAG, "sendReleaseSmallGroup() Session state is not CONNECTED: " + sessionState + ", or not MasterUser: " + isMasterUser());
                }
            }
        });
    }

    @Override
    public void sendReleaseSmallGroupTimeStamp(final String timeStamp) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (sessionState == CallSessionState.CONNECTED && isMasterUser()) {
                    TrtcLog.debug(TAG, "setReleaseSmallGroupTimeStamp() " + timeStamp);
                    sessionInfoSender.setReleaseSubgroup(timeStamp);
                } else {
                    TrtcLog.warning(TAG, "sendReleaseSmallGroup() Session state is not CONNECTED: " + sessionState + ", or not MasterUser: " + isMasterUser());
                }
            }
        });
    }

    /**
     * Local video is enabled when at least one remote is connected, except in audio-only mode
     * unless the local user owns full screen. Example: audio-only off with 2 connected gives true;
     * audio-only on and not owner gives false; audio-only on, owner, 1 connected gives true;
     * nobody connected gives false. Only a change is acted on.
     */
    private void updateAudioEnabled() {
        ThreadUtils2.checkHandlerThread(groupHandler);

        int remoteParticipantCount = listConnected(true).size();

        // listConnected(true) counts the visible group members while small groups run.
        boolean enable = !(isAudioOnlyMode && !isFullScreenOwnerLocal()) && remoteParticipantCount > 0;

        // Comparing with the current flag keeps repeated calls from sending duplicate notices and
        // keyframe bursts.
        if (localParticipant != null && localParticipant.isAudioEnabled() != enable) {
            TrtcLog.debug(TAG, "asdf enable: " + enable + ", mState: " + sessionState + ", mIsAudioOnlyMode: " + isAudioOnlyMode + ", remoteParticipantCount: " + remoteParticipantCount);

            // The computed flag goes to setCameraOn; that is the switch this method turns.
            localParticipant.setCameraOn(enable);
            if (enable && sessionState == CallSessionState.CONNECTED) {
                requestKeyframeGeneration();
            }

            // Listeners get the opposite of the flag as onLocalVideoPaused.
            notifyAudioEnabled(!enable);
        } else {
            TrtcLog.verbose(TAG, "ignored");
        }
    }

    /**
     * The value is passed to listeners as onLocalVideoPaused.
     */
    private void notifyAudioEnabled(final boolean isAudioOnly) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onLocalVideoPaused(GroupSessionImpl.this, isAudioOnly);
                }
            }
        });
    }

    private void notifyB2BMessage(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onB2BMessage(GroupSessionImpl.this, message);
                }
            }
        });
    }

    private void notifySmallGroupMessage(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onSmallGroupMessage(GroupSessionImpl.this, message);
                }
            }
        });
    }

    /**
     * Public so other parts can post a pin text change; it runs on the main thread like the other
     * notices.
     */
    public void notifyPinnedChanged(final String _pinnedText) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onPinnedChanged(_pinnedText);
                }
            }
        });
    }

    /**
     * The participant is looked up when the notice runs, so it can be null if the user left in
     * between.
     */
    private void notifyMuteModeChanged(final String userId, final ParticipantOption mode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onMuteModeChanged(GroupSessionImpl.this, findParticipant(userId), mode);
                }
            }
        });
    }

    /**
     * Looked up on the main thread when the notice runs; "" or a departed user gives null.
     */
    private void notifyFullScreenChanged(final String userId, final boolean isOn) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onFullScreenChanged(GroupSessionImpl.this, findParticipant(userId), isOn);
                }
            }
        });
    }

    private void notifyInitialized() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onInitialized(GroupSessionImpl.this);
                }
            }
        });
    }

    /** The room learns the local member's starting mic and camera from the listeners' answer. */
    private void notifyMediaStateRequested() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onMediaStateRequested(GroupSessionImpl.this);
                }
            }
        });
    }

    /**
     * Sent once per failing invite ack, not once per user.
     */
    private void notifyError(final CallEndReason reasonCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onError(GroupSessionImpl.this, reasonCode);
                }
            }
        });
    }

    /**
     * Sent for every new participant object, before any added or joined notice for it.
     */
    private void notifyParticipantCreated(final Participant participant) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onParticipantCreated(GroupSessionImpl.this, participant);
                }
            }
        });
    }

    /**
     * Package-private so other parts can announce a participant too.
     */
    void notifyParticipantAdded(final Participant participant) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onParticipantAdded(GroupSessionImpl.this, participant);
                }
            }
        });
    }

    /**
     * Only JOINED and LEFT are sent from the shown code, JOINED from handleParticipantJoin and
     * LEFT from removeParticipant.
     */
    private void notifyParticipantEvent(final Participant participant, final ParticipantEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onParticipantEvent(GroupSessionImpl.this, participant, event);
                }
            }
        });
    }

    /**
     * Sent for every removal, during release as well, with isLeave telling a departure from a
     * teardown.
     */
    void notifyParticipantRemoved(final Participant participant, final CallEndReason reasonCode, final boolean isLeave) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onParticipantRemoved(GroupSessionImpl.this, participant, reasonCode, isLeave);
                }
            }
        });
    }

    /**
     * A change of small group changes who counts as connected and visible, so presence, local
     * video and full screen are re-evaluated before listeners hear of it. The callees assert the
     * session thread, so callers must be on it.
     */
    void handleSmallGroupChanged(final boolean isOn) {
        sendLocalPresence();
        updateAudioEnabled();
        updateFullScreenForLeave();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onSmallGroupStateChanged(isOn);
                }
            }
        });
    }

    /**
     * Reports onSmallGroupChanged, which is a different callback from the onSmallGroupStateChanged
     * sent by handleSmallGroupChanged.
     */
    void notifySmallGroupStateChanged(final boolean isOn) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupSessionEventListener listener : copyListeners()) {
                    listener.onSmallGroupChanged(isOn);
                }
            }
        });
    }

    /**
     * Copied under participantLock, the same lock the add and remove methods take.
     */
    private ArrayList<GroupSessionEventListener> copyListeners() {
        synchronized (participantLock) {
            return new ArrayList<GroupSessionEventListener>(eventListeners);
        }
    }

    /**
     * When no local participant exists, CallSessionState.CREATING is printed in place of its
     * state.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("GroupSessionImpl {");
        sb.append("mSessionId=").append(sessionId)
                .append(", mLocalUserId='").append(localUserId).append('\'')
                .append(", mIsActiveSession=").append(activeSession)
                .append(", mIsVideo=").append(video)
                .append(", mSessionState=").append(sessionState)
                .append(", mConnectedTime=").append(connectedTime)
                .append(", mIsMuted=").append(muted)
                .append(", mParticipantConnectionState=").append(localParticipant != null ? localParticipant.getState() : CallSessionState.CREATING)
                .append(", isFullScreenMode=").append(fullScreenMode)
                .append(", fullScreenUserId=").append(fullScreenUserId)
                .append('}');
        return sb.toString();
    }

    /**
     * Stores the page index and forces a ranking pass with the current ranked list, so the view
     * window moves to that page.
     */
    @Override
    public void setSmallGroupCount(final int count) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                smallGroupCount = count;
                rankChanged = true;
                scheduleRankProcessing(rankedParticipants);
            }
        });
    }

    /**
     * The page of member tiles on screen: the view window moves to that page's block of
     * renderingCount slots, which is what setSmallGroupCount keeps.
     */
    @Override
    public void setCurrentPage(int page) {
        setSmallGroupCount(page);
    }

    @Override
    public String getMainRoomId() {
        return mainRoomId;
    }

    /**
     * Writes the volatile field directly from the caller's thread; the next member list may
     * overwrite it.
     */
    @Override
    public void setMainRoomId(String roomId) {
        mainRoomId = roomId;
    }

    /**
     * Leaves the call's room on this side: the local user stops sending to its members, as when
     * alone, until a member list places the user again (sendLocalPresence decides then, as after
     * a split). With notifyToServer the server is told too, which for the call's only room is the
     * session's release. Any other room id is ignored.
     */
    @Override
    public void leaveRoom(final String roomId, final boolean notifyToServer) {
        // Checked on the session thread, after any room id set by a present ack posted earlier.
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.info(TAG, "roomId: " + roomId + ", notifyToServer: " + notifyToServer + ", session roomId: " + GroupSessionImpl.this.roomId);
                if (!TextUtils.equals(roomId, GroupSessionImpl.this.roomId) || localParticipant == null) {
                    return;
                }
                localParticipant.setAudioSending(false);
                if (notifyToServer) {
                    release(CallEndReason.NORMAL_CALL_CLEARING, true);
                }
            }
        });
    }

    /**
     * Does nothing when the engine or its factory is gone.
     */
    @Override
    public void stopOggOpusCapture() {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (peerFactoryHolder != null) {
                    PeerConnectionFactory factory = peerFactoryHolder.getFactory();
                    if (factory != null) {
                        factory.stopCapturingOggOpusFrame();
                    }
                }
            }
        });
    }

    /**
     * Starts writing captured Opus frames to path for listener; dropped when the engine or its
     * factory is gone.
     */
    @Override
    public void startOggOpusCapture(final String path, final OggOpusFrameListener listener) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (peerFactoryHolder != null) {
                    PeerConnectionFactory factory = peerFactoryHolder.getFactory();
                    if (factory != null) {
                        factory.startCapturingOggOpusFrame(path, listener);
                    }
                }
            }
        });
    }

    /**
     * Only on a CONNECTED session for a master or sub host; turning off publishes an empty user
     * id.
     */
    @Override
    public void sendPinState(final String userId, final boolean isOn) {
        ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
            @Override
            public void run() {
                if (sessionState == CallSessionState.CONNECTED && canControlPresentation()) {
                    TrtcLog.debug(TAG, "sendPinState() userId: " + userId + ", isOn: " + isOn);
                    sessionInfoSender.setPinUser(isOn ? userId : "");
                } else {
                    TrtcLog.warning(TAG, "sendPinState() Session state is not CONNECTED: " + sessionState + ", or not MasterOrSubHost: " + canControlPresentation());
                }
            }
        });
    }

    @Override
    public RequestCallManager getRequestCallManager() {
        return requestCallManager();
    }

    /**
     * Created once under participantLock, like the other lazy managers.
     */
    public RequestCallManagerImpl requestCallManager() {
        synchronized (participantLock) {
            if (requestCallManager == null) {
                requestCallManager = new RequestCallManagerImpl(this);
            }
        }
        return requestCallManager;
    }

    /**
     * 0 while the local user owns full screen, 3 otherwise; the shown code uses it only in ranking
     * logs.
     */
    public int getRenderingUserCount() {
        if (isFullScreenOwnerLocal()) {
            return 0;
        }
        return 3;
    }

    @Override
    public ArrayList<Participant> getDisconnectedParticipants() {
        return new ArrayList<>(disconnectedParticipants);
    }

    /**
     * Remote members not yet connected (NEW, CONNECTING or DISCONNECTED), plus members held as
     * disconnected. In a small group only disconnected members of the current group are added,
     * with no duplicate check; in the main room those whose id is already listed are skipped.
     * Example: filter gives [A as NEW] and disconnected holds [A, B] gives [A, B] in the main
     * room.
     */
    @Override
    public ArrayList<Participant> getDisplayParticipants(boolean useSmallGroup) {
        ArrayList<Participant> notConnectedList = filterParticipants(
                EnumSet.of(Participant.ParticipantState.NEW, Participant.ParticipantState.CONNECTING, Participant.ParticipantState.DISCONNECTED),
                useSmallGroup);
        // Copied first so the synchronized list is not walked while other threads change it.
        ArrayList<Participant> disconnectedParticipants = new ArrayList<>(this.disconnectedParticipants);
        String groupId = getSmallGroupManagerLazy().getCurrentGroupId();
        // The group branch needs both groups running and a non-empty current group id; otherwise
        // the main room rule below applies.
        if (isSmallGroupActive() && !groupId.equals("")) {
            SmallGroupManager.SubGroup subGroup = getSmallGroupManagerLazy().findSubGroup(groupId);
            if (subGroup != null) {
                ArrayList<Participant> subGroupMembers = subGroup.members;
                if (subGroupMembers != null) {
                    for (Participant disconnectedParticipant : disconnectedParticipants){
                        for (Participant member: subGroupMembers) {
                            if (disconnectedParticipant.getUserId().equals(member.getUserId())) {
                                notConnectedList.add(disconnectedParticipant);
                            }
                        }
                    }
                }
            }
        } else {
            // Ids are checked against a copy, so duplicates within disconnectedParticipants itself
            // are not caught.
            ArrayList<Participant> notConnectedListCopy = new ArrayList<>(notConnectedList);
            for(Participant disconnectParticipant : disconnectedParticipants){
                boolean isAlreadyExist = false;
                for(Participant notConnectParticipant : notConnectedListCopy){
                    if(disconnectParticipant.getUserId().equals(notConnectParticipant.getUserId())){
                        isAlreadyExist = true;
                        break;
                    }
                }
                if(!isAlreadyExist){
                    notConnectedList.add(disconnectParticipant);
                }
            }
        }
        return notConnectedList;
    }

    /**
     * Returns every remote participant in the list whatever its state; updateVideoBitrate counts
     * these for its tiers.
     */
    @Override
    public ArrayList<Participant> getConnectedParticipants() {
        ArrayList<Participant> connectedList = new ArrayList<>();
        synchronized (participantLock) {
            for (Participant p : participants) {
                if (p.isRemoteUser()) {
                    connectedList.add(p);
                }
            }
        }
        return connectedList;
    }

    /**
     * Only the bitrate slot is set; 0 is passed in the other two.
     */
    @Override
    public void setVideoBitrate(int targetBitrate) {
        controlMainEncoder(0, targetBitrate, 0);
    }

    /**
     * The same shape as setVideoBitrate, applied to the sub encoder.
     */
    public void setSubVideoBitrate(int targetBitrate) {
        controlSubEncoder(0, targetBitrate, 0);
    }

    /**
     * The pixel count goes in the third slot with 1 and 2 before it, as setSpeakerLevel does for
     * the main encoder.
     */
    public void setSubVideoDimension(int targetDimension) {
        controlSubEncoder(1, 2, targetDimension);
    }

    /**
     * Despite its name, this sets the main encoder's dimension: updateVideoBitrate passes pixel
     * counts such as 480*480 here.
     */
    @Override
    public void setSpeakerLevel(int targetDimension) {
        controlMainEncoder(1, 2, targetDimension);
    }

    /**
     * The parsed form of a remote member's JSON description; codec lists hold only names this
     * client knows, and audioCodecs holds OPUS when none were listed.
     */
    private static class RemoteSessionDescription {
        List<VideoCodec> videoCodecs;
        List<AudioCodec> audioCodecs;
        String crypto;
    }
}
