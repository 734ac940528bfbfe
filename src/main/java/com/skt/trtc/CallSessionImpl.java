/*
 * Holds one call's signalling state, exchanged SDP text and WebRTC peer connection, and turns
 * peer-connection and SDP callbacks into CallManager actions posted through the action handler
 * instead of acting on them directly. createPeerConnection acquires the shared factory and builds
 * the local stream. createOffer and createAnswer record the type in flight so onSetSuccess can
 * choose between SEND_OFFER and SET_SDP_SUCCESS. releaseStreams disposes the connection and
 * releases the factory; cleanup also stops stats and recording first. The int state is read by
 * isConnected, isDisconnected, isReleased and isAnswerAllowed, while stats, recording, playback
 * and renderer methods mostly store values or notify callbacks.
 */
package com.skt.trtc;

import com.skt.trtc.call.CallEngine;
import com.skt.trtc.call.CallSession;
import com.skt.trtc.stats.StatsSample;

import org.webrtc.AudioTrack;
import org.webrtc.DtmfObserver;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One 1:1 call as CallManager drives it: the signalling state (0 idle, 1 offer sent, 2 offer
 * received, 3 offer set, 4 active, 5 disconnecting, 6 released by the far end, 7 released), the
 * SDPs exchanged, and the peer connection with its tracks. The SDP results come back as
 * CallManager actions.
 */
class CallSessionImpl implements CallSession, SdpObserver, com.skt.trtc.ar.SoundPlayer.AudioFrameListener {
    private static final String TAG = "AsmStorage";

    private final CallManager manager;
    private final CallManager.CallActionHandler actionHandler;
    /**
     * Fixed at construction; reported by isCaller and included in describe.
     */
    private final boolean caller;
    final String id;

    // signalling
    String sessionId = "";
    String callId;
    String fromAddress;
    String toAddress;
    String pendingHeaders;
    String presentHeaders;
    int mediaType;
    int mediaOptions;
    String extraInfo;
    String muxAddressList;
    /**
     * Values as in the class comment; setCallState logs each change but does not check whether a
     * transition is allowed.
     */
    int state = 0;
    int protoVersion;
    String peerClientVersion;
    CallSession.Platform peerOs = CallSession.Platform.Unknown;
    boolean peerSupportsAr;
    boolean offerReceived;
    boolean internalPlayback;

    // SDP
    String offerSdp;
    String answerSdp;
    String panswerSdp;
    String panswerSDP;
    String answerSDP;
    String remoteAudioCandidateLine;
    String localAudioSsrcCnameLine;
    String localAudioSsrcMsidLine;
    /**
     * Cleared by onCreateFailure and onSdpSuccess; only setCreatingSdp sets it to true.
     */
    private boolean creatingSdp;
    /**
     * Set by createOffer or createAnswer before the asynchronous call and read later by
     * onSetSuccess; onCreateSuccess goes by sdp.type instead.
     */
    private SessionDescription.Type creatingType;

    // media
    PeerConnection peerConnection;
    MediaStream localStream;
    AudioTrack audioTrack;
    VideoTrack remoteVideoTrack;
    RtpReceiver audioReceiver;
    RtpReceiver videoReceiver;
    boolean hasVideo;
    boolean muted;
    private DtmfObserver dtmfObserver;
    final ArrayList<VideoRenderer.Callbacks> pendingVideoCallbacks = new ArrayList<>();
    final ArrayList<Runnable> pendingCallbacks = new ArrayList<>();
    private final CopyOnWriteArrayList<StatsObserver> statsObservers = new CopyOnWriteArrayList<>();
    private CallSession.DataType statsReportType = CallSession.DataType.NONE;
    private boolean statsRunning;
    private CallEngine.AudioRoute audioRoute = CallEngine.AudioRoute.EARPIECE;
    private int dupSendType;
    private String pendingDtmf;
    private RendererCommon.RendererEvents localRendererEvents;
    private final ArrayList<RendererCommon.RendererEvents> remoteRendererEvents = new ArrayList<>();
    private CallSession.VoiceRecordCallback recordCallback;
    private String recordPath;
    private CallSession.MixedAudioCallback audioFrameCallback;

    // quality and reporting
    boolean audioRtpTimeout;
    boolean videoRtpTimeout;
    int lastRtpAudioTime;
    int lastRtpVideoTime;
    long callStartTime;
    long bindElapsedTime;
    long pushDelay;
    long refreshAuthDelay;
    long callInfoDelay;
    String signalReport;
    CallSession.ErrorCode disconnectReason;
    CallSession.ErrorCode disconnectServerReason;
    String disconnectReasonMsg;
    int extraReason;
    private CallSession.Quality signalQuality = CallSession.Quality.GOOD;
    /**
     * Counts consecutive non-GOOD qualities given to setSignalQuality; a GOOD quality resets it.
     */
    private int badSignalCount;
    private long usedBytesOnMobile;
    private long usedBytesOnWifi;
    private String mdn;
    private String trigger;
    private String dtmf;
    private boolean primary = true;
    private boolean arSession;
    private boolean releaseAborted;

    CallSessionImpl(CallManager manager, CallManager.CallActionHandler actionHandler, String id, boolean caller) {
        this.manager = manager;
        this.actionHandler = actionHandler;
        this.id = id;
        this.caller = caller;
    }

    /**
     * Used in log lines so each entry identifies the call and its current state.
     */
    String describe() {
        return "[id= " + id + " / sessionId= " + sessionId + " / callId= " + callId + " / state= " + state
                + " / caller= " + caller + "]";
    }

    int getCallState() {
        return state;
    }

    void setCallState(int state) {
        TrtcLog.info(TAG, "state " + this.state + " -> " + state + " " + describe());
        this.state = state;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public int getLevel() {
        // The level is the ordinal, so it follows the declaration order of CallSession.Quality.
        return signalQuality.ordinal();
    }

    @Override
    public boolean isConnected() {
        return state == 4;
    }

    @Override
    public boolean isCaller() {
        return caller;
    }

    @Override
    public void setVideoParams(int width, int height, int fps, int bitrates) {
        if (peerConnection != null) {
            // controlVideoEncoder takes kbps, width and height, so fps is not passed on, and
            // nothing happens before the peer connection exists.
            peerConnection.controlVideoEncoder(bitrates, width, height);
        }
    }

    boolean isDisconnected() {
        // Covers both local disconnecting (5) and release by the far end (6); the final released
        // state 7 is tested separately by isReleased.
        return state == 5 || state == 6;
    }

    boolean isReleased() {
        return state == 7;
    }

    boolean isPrimary() {
        return primary;
    }

    boolean isArSession() {
        return arSession;
    }

    boolean isCreatingSdp() {
        return creatingSdp;
    }

    void setCreatingSdp(boolean creating) {
        creatingSdp = creating;
    }

    /** An answer may be taken once the offer went out or the call is already up. */
    boolean isAnswerAllowed() {
        return peerConnection != null && (state == 1 || state == 4);
    }

    void handleUnexpectedState() {
        // Only the state changes to 7; the peer connection stays until releaseStreams or cleanup
        // runs.
        TrtcLog.error(TAG, "unexpected state " + describe());
        setCallState(7);
    }

    // ---- peer connection ----

    boolean createPeerConnection(DtmfObserver dtmfObserver, boolean useBundle) {
        // Passes true for an audio-only call, so hasVideo must be set before this is called.
        EngineFactory.SharedPeerConnectionFactory holder = EngineFactory.getInstance().acquireSharedFactory(!hasVideo);
        if (holder == null) {
            return false;
        }
        this.dtmfObserver = dtmfObserver;
        PeerConnectionFactory factory = holder.getFactory();
        // No ICE servers are given. Bundling is MAXBUNDLE only when useBundle is true, and RTCP
        // mux is required in both cases.
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
        config.bundlePolicy = useBundle ? PeerConnection.BundlePolicy.MAXBUNDLE : PeerConnection.BundlePolicy.BALANCED;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        peerConnection = factory.createPeerConnection(config, new MediaConstraints(), new Observer());
        // Releases the factory acquired just above, so a failed creation holds no factory
        // reference.
        if (peerConnection == null) {
            EngineFactory.getInstance().releaseSharedFactory();
            return false;
        }
        localStream = factory.createLocalMediaStream("ARDAMS");
        audioTrack = factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints()));
        // A mute requested before the connection existed applies to the new track.
        audioTrack.setEnabled(!muted);
        localStream.addTrack(audioTrack);
        // The shared camera track is added only for a video call whose factory holder has one.
        if (hasVideo && holder.getSharedVideoTrack() != null) {
            localStream.addTrack(holder.getSharedVideoTrack());
        }
        peerConnection.addStream(localStream);
        return true;
    }

    private MediaConstraints sdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // Video is offered for receiving only in a video call; audio is always requested.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", hasVideo ? "true" : "false"));
        return constraints;
    }

    void createOffer() {
        creatingType = SessionDescription.Type.OFFER;
        peerConnection.createOffer(this, sdpConstraints());
    }

    void createAnswer() {
        creatingType = SessionDescription.Type.ANSWER;
        peerConnection.createAnswer(this, sdpConstraints());
    }

    void prepareOffer() {
        // Does nothing once an offer SDP is stored or before createPeerConnection succeeded, so
        // repeated calls create at most one offer.
        if (offerSdp == null && peerConnection != null) {
            createOffer();
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        // Any type other than OFFER, including a provisional answer, is stored as answerSdp.
        if (sdp.type == SessionDescription.Type.OFFER) {
            offerSdp = sdp.description;
            actionHandler.postAction(CallManager.CallActionType.SET_OFFER_CREATED, this);
        } else {
            answerSdp = sdp.description;
            actionHandler.postAction(CallManager.CallActionType.SET_ANSWER_CREATED, this);
        }
    }

    @Override
    public void onSetSuccess() {
        // SEND_OFFER only when the offer was the last thing created and the call is still idle.
        // For example, after createOffer with state 1 the result is SET_SDP_SUCCESS, and before
        // any create (creatingType null) it is always SET_SDP_SUCCESS.
        actionHandler.postAction(creatingType == SessionDescription.Type.OFFER && state == 0
                ? CallManager.CallActionType.SEND_OFFER : CallManager.CallActionType.SET_SDP_SUCCESS, this);
    }

    @Override
    public void onCreateFailure(String error) {
        TrtcLog.error(TAG, "onCreateFailure " + error + " " + describe());
        // A creation failure clears the flag here, while a set failure leaves it for the END_CALL
        // handling.
        creatingSdp = false;
        actionHandler.postAction(CallManager.CallActionType.END_CALL, this);
    }

    @Override
    public void onSetFailure(String error) {
        TrtcLog.error(TAG, "onSetFailure " + error + " " + describe());
        actionHandler.postAction(CallManager.CallActionType.END_CALL, this);
    }

    void onSdpSuccess() {
        creatingSdp = false;
    }

    void flushVideoCallbacks(VideoRenderer.Callbacks extra) {
        // A new callback is queued first, so it is attached together with any earlier ones.
        if (extra != null) {
            pendingVideoCallbacks.add(extra);
        }
        // Without a remote video track the callbacks stay queued until a later call finds one.
        if (remoteVideoTrack == null) {
            return;
        }
        for (VideoRenderer.Callbacks callbacks : pendingVideoCallbacks) {
            remoteVideoTrack.addRenderer(new VideoRenderer(callbacks));
        }
        // Cleared after attaching so no callback gets a second renderer on the next flush.
        pendingVideoCallbacks.clear();
    }

    void releaseStreams() {
        // The factory is released only when a connection exists, mirroring the release on failure
        // in createPeerConnection.
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
            EngineFactory.getInstance().releaseSharedFactory();
        }
        localStream = null;
        audioTrack = null;
        remoteVideoTrack = null;
    }

    void cleanup() {
        // Stats and recording stop first, so a recording callback still gets its STOP report
        // before the streams are released.
        stopStats();
        stopRecording();
        pendingCallbacks.clear();
        pendingVideoCallbacks.clear();
        releaseStreams();
    }

    void endCall() {
        disconnect(CallSession.ErrorCode.NORMAL_CALL_CLEARING);
    }

    void disconnect(CallSession.ErrorCode reason) {
        // Already disconnecting or released: nothing is posted. From state 6, or repeated calls in
        // other states, END_CALL is posted again and the reason overwritten.
        if (state == 7 || state == 5) {
            return;
        }
        disconnectReason = reason;
        actionHandler.postAction(CallManager.CallActionType.END_CALL, this);
    }

    void abortRelease() {
        releaseAborted = true;
    }

    String getReleaseStats() {
        return signalReport;
    }

    // ---- media controls ----

    void notifyAudioRouteChange(CallEngine.AudioRoute route) {
        audioRoute = route;
        if (peerConnection != null) {
            // The route is stored even without a connection; with one, the jitter buffer context
            // is reset for the new route.
            peerConnection.resetJBContext();
        }
    }

    void controlVideoEncoder(int kbps, int width, int height) {
        if (peerConnection != null) {
            peerConnection.controlVideoEncoder(kbps, width, height);
        }
    }

    void setDupSendType(int type) {
        dupSendType = type;
    }

    void sendDtmf(String tones) {
        pendingDtmf = tones;
        // Text after the first comma goes to onPostDialWait, so "12,34" gives "34". This needs the
        // observer stored by createPeerConnection.
        if (dtmfObserver != null && tones != null && tones.contains(",")) {
            dtmfObserver.onPostDialWait(tones.substring(tones.indexOf(',') + 1));
        }
    }

    String getDtmf() {
        return dtmf;
    }

    void startRecording(String path, CallSession.VoiceRecordCallback callback) {
        recordPath = path;
        recordCallback = callback;
        if (callback != null) {
            // START is reported as successful at once; the path is only stored.
            callback.onRecordStateChanged(org.webrtc.VoiceRecordListener.Type.START,
                    org.webrtc.VoiceRecordListener.Status.SUCCESS, "", 0);
        }
    }

    void stopRecording() {
        // STOP is reported only when a callback was registered; both fields are cleared either
        // way, so a second stop reports nothing.
        if (recordCallback != null) {
            recordCallback.onRecordStateChanged(org.webrtc.VoiceRecordListener.Type.STOP,
                    org.webrtc.VoiceRecordListener.Status.SUCCESS, "", 0);
        }
        recordCallback = null;
        recordPath = null;
    }

    void setAudioFrameCallback(CallSession.MixedAudioCallback callback) {
        audioFrameCallback = callback;
    }

    /** AR sounds mixed into the call: handed on to the mixed-audio callback. */
    @Override
    public int onAudioFrame(int trackId, byte[] buffer, int sampleRate, int numChannels, float volume) {
        // Read once into a local, so a concurrent setAudioFrameCallback cannot change it between
        // the null check and the call.
        CallSession.MixedAudioCallback callback = audioFrameCallback;
        if (callback == null) {
            // -1 tells the caller no callback was registered.
            return -1;
        }
        // Samples per channel assume 2 bytes per sample: a 1920-byte stereo buffer gives 1920 / (2
        // * 2) = 480. Math.max keeps a zero channel count from dividing by zero.
        callback.onMixedAudioFramePrepared(buffer.length / (2 * Math.max(1, numChannels)), 2, numChannels == 2, buffer);
        return 0;
    }

    @Override
    public int onRelease(int trackId) {
        return 0;
    }

    // ---- stats ----

    void registerStatsObserver(StatsObserver observer) {
        // addIfAbsent ignores duplicates, and the copy-on-write list lets collectStats iterate
        // while observers register or unregister.
        statsObservers.addIfAbsent(observer);
    }

    void unregisterStatsObserver(StatsObserver observer) {
        statsObservers.remove(observer);
    }

    void setStatsReportType(CallSession.DataType type) {
        statsReportType = type;
    }

    void startStats() {
        // Stats run only if an observer was registered at this moment; registering later does not
        // start them.
        statsRunning = !statsObservers.isEmpty();
    }

    void stopStats() {
        statsRunning = false;
    }

    void startStatsTimer() {
        // Wall-clock start of the call, set just before stats begin.
        callStartTime = System.currentTimeMillis();
        startStats();
    }

    /** No media flows: the observers get an empty report. */
    void collectStats() {
        // Nothing reaches observers unless startStats found at least one observer.
        if (!statsRunning) {
            return;
        }
        for (StatsObserver observer : statsObservers) {
            observer.onComplete(new org.webrtc.StatsReport[0]);
        }
    }

    StatsSample getSignalSample() {
        // The sample value is 1 for GOOD and 0 for any other quality.
        return new StatsSample(0, signalQuality == CallSession.Quality.GOOD ? 1f : 0f);
    }

    void setSignalQuality(CallSession.Quality quality) {
        // For example GOOD, POOR, POOR gives a count of 2, and the next GOOD resets it to 0.
        if (quality != CallSession.Quality.GOOD) {
            badSignalCount++;
        } else {
            badSignalCount = 0;
        }
        signalQuality = quality;
    }

    int getBadSignalCount() {
        return badSignalCount;
    }

    long getUsedBytesOnMobile() {
        return usedBytesOnMobile;
    }

    long getUsedBytesOnWifi() {
        return usedBytesOnWifi;
    }

    String getMdn() {
        return mdn;
    }

    String getTrigger() {
        return trigger;
    }

    // ---- internal playback (ringback before the call is up) ----

    void stopPlayback() {
        // Every playback-ending event below ends here by clearing the flag.
        internalPlayback = false;
    }

    void onEarlyMediaStopped() {
        stopPlayback();
    }

    void onPlaybackConnectionFailure() {
        stopPlayback();
    }

    void onPlaybackDeclined() {
        stopPlayback();
    }

    void onPlaybackTerminated() {
        stopPlayback();
    }

    // ---- renderer binding ----

    @Override
    public void setLocalRendererEvents(RendererCommon.RendererEvents events) {
        localRendererEvents = events;
    }

    @Override
    public void addRemoteRendererEvents(RendererCommon.RendererEvents events) {
        // Null is ignored; adding the same events twice keeps both entries.
        if (events != null) {
            remoteRendererEvents.add(events);
        }
    }

    @Override
    public void removeRemoteRendererEvents() {
        remoteRendererEvents.clear();
    }

    @Override
    public void makeLocalCameraStop() {
        // Only drops the local renderer events; the capture itself is not touched here.
        localRendererEvents = null;
    }

    /**
     * Of all these callbacks, only an ICE failure and an added remote stream lead to any action.
     */
    private class Observer implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState newState) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (newState == PeerConnection.IceConnectionState.FAILED) {
                // Goes through disconnect, so an ICE failure during disconnecting or after release
                // posts nothing.
                disconnect(CallSession.ErrorCode.NO_MEDIA_TIMEOUT);
            }
        }
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {}
        @Override public void onIceCandidate(org.webrtc.IceCandidate candidate) {}
        @Override public void onIceCandidatesRemoved(org.webrtc.IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream stream) {
            // Each receiver wraps the first track of its kind; a stream without that kind leaves
            // the previous receiver in place.
            if (!stream.audioTracks.isEmpty()) {
                audioReceiver = new RtpReceiver(stream.audioTracks.get(0));
            }
            if (!stream.videoTracks.isEmpty()) {
                videoReceiver = new RtpReceiver(stream.videoTracks.get(0));
            }
            // The stream rides on the action as data, so the ADD_STREAM handler receives the exact
            // stream the peer connection reported.
            CallManager.CallAction action = manager.new CallAction(CallSessionImpl.this);
            action.addData(stream);
            actionHandler.postActionWith(CallManager.CallActionType.ADD_STREAM, action);
        }
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(org.webrtc.DataChannel dataChannel) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        @Override public void onIceConnected(long connectedTime) {}
        @Override public void onIceFeedback(long datachannelid, float networktype) {}
        @Override public void onNetworkStatus(int networkStatus) {}
    }
}
