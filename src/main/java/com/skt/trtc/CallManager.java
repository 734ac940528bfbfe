/*
 * Drives call signaling and media setup. Callbacks from the PeerConnector singleton (setup, alert,
 * answer, refresh ack, release) store SDP and server data on the session in the call pool whose
 * session id matches. They then post typed actions to an action Handler that runs on the looper
 * passed to the constructor. That handler moves each session through a numeric state (0 idle, 1
 * offer sent, 2 offer received, 3 offer set, 4 active, 7 disconnected, with 5 and 6 leading to 7)
 * and applies local and remote descriptions to the session's peer connection. It posts typed
 * events to a second Handler on the main looper, which calls the registered listeners.
 */
package com.skt.trtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DtmfObserver;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnector;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.voiceengine.WebRtcAudioManager;

import com.skt.trtc.ar.SoundPlayerManager;
import com.skt.trtc.call.CallEngine;
import com.skt.trtc.call.CallSession;
import com.skt.trtc.renderer.RendererBinding;
import com.skt.trtc.utils.Analytics;
import com.skt.trtc.utils.NetworkUtils;
import com.skt.trtc.utils.QualityHistory;

/**
 * The implementation class of {@link CallEngine}
 *
 * @see PeerConnector
 * @see PeerConnector.Observer
 *
 */
public class CallManager implements CallEngine, PeerConnector.Observer {
    private static final String TAG = "CallManagerImpl";

    /**
     * Application context, used for system services, the two broadcast receivers, string resources
     * and the debug toast.
     */
    private final Context context;
    /**
     * Runs on the main looper; every listener callback below is made from its handleMessage.
     */
    private final CallEventHandler eventHandler;
    /**
     * Runs on the looper given to the constructor. All per-session state changes in the action
     * switch happen on that one thread, in the order the actions were posted.
     */
    private final CallActionHandler actionHandler;
    /**
     * Copy-on-write, so the main-thread loops over listeners work on a snapshot and do not fail if
     * a listener is added or removed while they run.
     */
    private CopyOnWriteArrayList<CallSession.CallListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds sessions that may already be released or disconnected. Each lookup locks on this list
     * and filters by those flags itself.
     */
    private final ArrayList<CallSessionImpl> callPool = new ArrayList<>();
    /**
     * Holds the ConnectivityManager type of the active connected network, or 0 when none is
     * connected. The broadcast receiver updates it after the constructor has set it.
     */
    private final AtomicInteger networkType = new AtomicInteger(0);
    private PeerConnector peerConnector = null;
    /**
     * When empty or null, getHostName falls back to a host chosen by EngineFactory.serverType.
     */
    private static String configuredHost;
    /**
     * The a=client-info line is appended to outgoing SDP only when this is non-empty.
     */
    private static String clientVersion;
    /**
     * Created in the constructor and passed to every createPeerConnection call, so DTMF feedback
     * for any session is routed to the listeners of the primary session.
     */
    private final DtmfObserver dtmfObserver;
    private final MediaConfig mediaConfig;
    /**
     * Passed unchanged to each createPeerConnection call.
     */
    private boolean useBundle = false;
    /**
     * When true: outgoing SDP is sent without the proto-ver/client-info lines, incoming client
     * info is not parsed, and mux address lists are taken from alert and setup callbacks. The
     * audio maxptime may also be capped at 20, and the RTP silence limit rises from 10 s to 20 s.
     */
    private boolean skipSdpPatching = false;
    /**
     * Last quality sent out as QUALITY_CHANGED. It is shared by all calls and is reset to GOOD by
     * each DISCONNECTED event.
     */
    private CallSession.Quality signalQuality = CallSession.Quality.GOOD;
    private BroadcastReceiver networkReceiver = null;
    private BroadcastReceiver hdmiReceiver = null;
    /**
     * Debug-mode SDP values collected by putReportValue. They are merged into the next release
     * report and then cleared; guarded by this object's monitor.
     */
    private JSONObject logExtras = null;
    /**
     * Null-checked before each use. When set, the session's renderer is unbound once a non-empty
     * session id is obtained, and bound again in onRelease.
     */
    private RendererBinding rendererBinding;

    /**
     * Reads the network type before registering the receivers, so the value is set before any
     * broadcast arrives. Registers this object as the PeerConnector observer last, after both
     * handlers and the DTMF observer exist for the callbacks to use.
     */
    CallManager(Context applicationContext, MediaConfig mediaConfig, Looper handlerLooper) {
        CallEngine.AudioRoute defaultRoute = CallEngine.AudioRoute.EARPIECE;
        // Stores the application context rather than the passed one, so the stored context and the
        // receivers registered with it belong to the application.
        this.context = applicationContext.getApplicationContext();
        this.mediaConfig = mediaConfig;

        actionHandler = new CallActionHandler(handlerLooper);
        final Looper mainLooper = Looper.getMainLooper();
        eventHandler = new CallEventHandler(mainLooper);
        networkType.set(getNetworkType());
        registerNetworkReceiver();
        registerHdmiPlugReceiver();
        // Both callbacks look up the primary session for each listener and skip the listener when
        // there is none.
        dtmfObserver = new DtmfObserver() {
            @Override
            public void onPostDialWait(String remainingPostDialSequence) {
                TrtcLog.info(TAG, String.format("%s:%s", "onPostDialWait.remainingPostDialSequence", remainingPostDialSequence));
                for (CallSession.CallListener listener : CallManager.this.getListeners()) {
                    TrtcLog.debug(TAG, "  --> listener= " + listener.toString());
                    if (CallManager.this.getSession() != null) {
                        listener.onMessage(CallManager.this.getSession(), remainingPostDialSequence);
                    }
                }
            }

            // Passes the tone location and duration from the engine to each listener's onError,
            // along with the primary session.
            @Override
            public void onRequestBeepTone(String toneLocation, int durationMs) {
                TrtcLog.info(TAG, String.format("%s:%s", "onRequestBeepTone.tone", toneLocation));
                TrtcLog.info(TAG, String.format("%s:%s", "onRequestBeepTone.duration", durationMs));
                for (CallSession.CallListener listener : CallManager.this.getListeners()) {
                    TrtcLog.debug(TAG, "  --> listener= " + listener.toString());
                    if (CallManager.this.getSession() != null) {
                        listener.onError(CallManager.this.getSession(), toneLocation, durationMs);
                    }
                }
            }
        };

        peerConnector = PeerConnector.instance();
        peerConnector.setObserver(this);

        TrtcLog.info(TAG, "CM:ctor() - TRTC Engine Version: " + this.getVersion());
        TrtcLog.info(TAG, "CM:ctor() - TRTC Engine HostName: " + this.getHostName());
    }

    /**
     * Serializes all call actions on one looper; each message carries a CallAction naming the step
     * and the session it applies to.
     */
    class CallActionHandler extends Handler {
        /**
         * Prefix of the most recently handled action, written only on this handler's thread.
         */
        String lastActionName;

        private CallActionHandler(final Looper looper) {
            super(looper);
        }

        /**
         * Every message uses what = 0; handleMessage dispatches on CallAction.action alone.
         */
        void postAction(CallActionType action, CallSessionImpl call) {
            final CallAction o = new CallAction(call);
            o.action = action;
            sendMessage(obtainMessage(0, o));
        }

        /**
         * Used to re-arm the once-per-second RTP receive check.
         */
        void postActionDelayed(CallActionType action, CallSessionImpl call, long delay) {
            final CallAction o = new CallAction(call);
            o.action = action;
            sendMessageDelayed(obtainMessage(0, o), delay);
        }

        /**
         * For actions whose handler reads payload items; the caller adds them to the CallAction
         * first, in the positions the switch case expects.
         */
        void postActionWith(CallActionType action, CallAction data) {
            data.action = action;
            sendMessage(obtainMessage(0, data));
        }

        @Override
        public void handleMessage(final Message msg) {
            // Every message on this handler must carry a CallAction; the cast fails otherwise.
            final CallAction event = (CallAction) msg.obj;
            CallSessionImpl call = event.call;
            String pref = "CM:J:" + CallActionType.class.getSimpleName() + "." + event.action.name();

            // A CallAction built with a null session is dropped here before any case runs.
            if (call == null) {
                TrtcLog.error(TAG, ">>>>>>>>>>>> " + pref + ", " + "call object is null. return");
                return;
            }

            // These two actions repeat, the RTP check once per second, so they are kept out of the
            // info log.
            if (event.action != CallActionType.GET_STATS && event.action != CallActionType.GET_RTP_RECEIVER_INTERVAL) {
                TrtcLog.info(TAG, ">>>>>>>>>>>> " + pref + " - " + call.describe() + " / thread= " + Thread.currentThread().toString() + " <<<<<<<<<<<<");
            }

            lastActionName = pref;

            switch  (event.action) {
                // Callee side: presents the incoming call through PeerConnector and stores the
                // returned session id. Pending headers are then cleared so they go out only with
                // this request.
                case RECEIVE_OFFER: // <-- Callee action
                    call.sessionId = PeerConnector.instance().present(call.fromAddress, call.toAddress, call.pendingHeaders, call.presentHeaders, call.mediaType, call.mediaOptions, call.extraInfo);
                    call.pendingHeaders = null;
                    TrtcLog.info(TAG, "S:PeerConnector.present() - " + call.describe());

                    // A non-empty session id means the call was presented; the renderer is then
                    // unbound until onRelease binds it again.
                    if (!call.sessionId.isEmpty() && rendererBinding != null) {
                        rendererBinding.unbindRenderer(call);
                    }
                    break;

                // Posted by onRecvSetup. It is accepted only from state 0 and moves the session to
                // 2. For AR sessions, sound players stay muted until SET_SDP_SUCCESS unmutes them.
                case OFFER_RECEIVED: // <-- Callee action
                    if (call.getCallState() != 0) {
                        TrtcLog.info(TAG, pref + " failure - invalid state= " + call.state);
                        break;
                    }

                    call.setCallState(2);
                    if (call.isArSession()) {
                        SoundPlayerManager.getInstance().muteAll(true);
                    }
                    eventHandler.postEvent(CallEventType.OFFER_RECEIVED, call);
                    break;

                // Needs state 2 and a peer connection, which is created here. It applies the
                // stored offer as the remote description, moves to state 3 and posts OFFER_SET.
                // Any failed check leaves the state unchanged.
                case SET_OFFER_RECEIVED: // <-- Callee action
                {
                    if (call.getCallState() != 2) {
                        TrtcLog.info(TAG, pref + " failure - invalid state= " + call.state);
                        break;
                    }

                    if (!call.createPeerConnection(dtmfObserver, useBundle)) {
                        TrtcLog.info(TAG, pref + " failure - peerConnection == null. discard.");
                        break;
                    }

                    if (call.offerSdp == null) {
                        TrtcLog.info(TAG, pref + " failure - offerSDP is null.");
                        break;
                    }

                    // Only with skipSdpPatching: when checkAmrMultiFrame returns false, the
                    // offer's first maxptime after the audio media line is rewritten, for example
                    // a=maxptime:40 becomes a=maxptime:20.
                    if (skipSdpPatching) {
                        if (!checkAmrMultiFrame(call.offerSdp)) {
                            call.offerSdp = limitAudioMaxPtime(call.offerSdp);
                        }
                    }

                    SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, call.offerSdp);
                    // Takes the first a=candidate: line in the whole SDP, whatever media section
                    // it is in; null when the offer has none.
                    call.remoteAudioCandidateLine = getCandidateLine(sdp.description);

                    TrtcLog.info(TAG, pref + " - PeerConnection.setRemoteDescription() remoteAudioCandidateLine= \"" + call.remoteAudioCandidateLine + "\"");
                    TrtcLog.info(TAG, pref + " - PeerConnection.setRemoteDescription() sdp= " + call.offerSdp);

                    call.peerConnection.setRemoteDescription(call, sdp);

                    // for debugging
                    if (EngineFactory.debugMode) {
                        putReportValue("remotedescription_type", sdp.type);
                        putReportValue("remotedescription_description", sdp.description);
                    }

                    // The state advances once setRemoteDescription has been called; CREATE_ANSWER
                    // checks for state 3.
                    call.setCallState(3);

                    eventHandler.postEvent(CallEventType.OFFER_SET, call);
                    break;
                }

                // Requires state 3 and no SDP creation in progress. The creating flag is set right
                // after createAnswer is started. SET_ANSWER_CREATED and SET_SDP_SUCCESS both
                // require that flag, so a second CREATE_ANSWER is rejected.
                case CREATE_ANSWER: // <-- Callee action
                {
                    if (call.getCallState() != 3) {
                        TrtcLog.info(TAG, pref + " failure - invalid state= " + call.state);
                        break;
                    }

                    if (call.isCreatingSdp()) {
                        TrtcLog.info(TAG, pref + " failure - isCreatingSDP= " + call.isCreatingSdp());
                        break;
                    }

                    call.createAnswer();
                    call.setCreatingSdp(true);
                    break;
                }

                // Applies the locally created answer stored in answerSdp. The cname and msid lines
                // are searched from the audio media line onward.
                case SET_ANSWER_CREATED: // <-- Callee action
                {
                    if (call.peerConnection == null) {
                        TrtcLog.info(TAG, pref + " failure - peerConnection is null.");
                        break;
                    }

                    if (!call.isCreatingSdp()) {
                        TrtcLog.info(TAG, pref + " failure - isCreatingSDP= " + call.isCreatingSdp());
                        break;
                    }

                    call.isAnswerAllowed();

                    SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, call.answerSdp);
                    call.localAudioSsrcCnameLine = getCnameLine(sdp.description);
                    call.localAudioSsrcMsidLine = getMsidLine(sdp.description);

                    TrtcLog.info(TAG, pref + " - PeerConnection.setLocalDescription() localAudioSsrcCnameLine= \"" + call.localAudioSsrcCnameLine + "\" / localAudioSsrcMsidLine= \"" + call.localAudioSsrcMsidLine + "\"");
                    TrtcLog.info(TAG, pref + " - PeerConnection.setLocalDescription() sdp= " + call.answerSdp);

                    call.peerConnection.setLocalDescription(call, sdp);

                    // for debugging
                    if (EngineFactory.debugMode) {
                        putReportValue("localdescription_type", sdp.type);
                        putReportValue("localdescription_description", sdp.description);
                    }

                    break;
                }

                // Early media path; its only effect is to post STOP_INTERNAL_PLAYBACK when the
                // session is playing internally.
                case SET_PRSDP_SUCCESS: // <-- Caller action (early media)
                {
                    if (call.internalPlayback)  {
                        eventHandler.postEvent(CallEventType.STOP_INTERNAL_PLAYBACK, call);
                    }
                    break;
                }

                // Completes activation. In internal playback mode it requires state 1 and sends
                // nothing. Otherwise it requires SDP creation in progress and a stored answerSdp,
                // and sends that answer through PeerConnector. Both paths then move to state 4 and
                // post ACTIVATED.
                case SET_SDP_SUCCESS:
                {
                    if (call.peerConnection == null) {
                        TrtcLog.info(TAG, pref + " failure - peerConnection is null.");
                        break;
                    }

                    boolean playbackMode = call.internalPlayback;
                    if (playbackMode) {
                        if (call.getCallState() != 1) {
                            TrtcLog.info(TAG, pref + " failure - invalid state= " + call.state);
                            break;
                        }
                    }
                    else {
                        if (!call.isCreatingSdp()) {
                            TrtcLog.info(TAG, pref + " failure - isCreatingSDP= " + call.isCreatingSdp());
                            break;
                        }
                        if (call.answerSdp == null) {
                            TrtcLog.info(TAG, pref + " failure - answerSDP is null.");
                            break;
                        }

                        // Client info is appended only for the copy sent to the server; answerSdp
                        // itself keeps the unpatched text.
                        String answer = (skipSdpPatching) ? call.answerSdp : appendClientInfo(call.answerSdp);
                        peerConnector.answer(call.sessionId, answer);
                        TrtcLog.info(TAG, "S:PeerConnector.answer() - " + call.describe());
                    }

                    call.onSdpSuccess();

                    call.setCallState(4);

                    eventHandler.postEvent(CallEventType.ACTIVATED, call);

                    // For AR sessions this undoes the mute applied when the offer was created or
                    // received, and routes audio frames to the session.
                    if (call.isArSession()) {
                        SoundPlayerManager sm = SoundPlayerManager.getInstance();
                        sm.muteAll(false);
                        sm.setAudioFrameListener(call);
                    }

                    call.startStatsTimer();
                    // Starts the RTP receive check; handleRtpTimer re-posts itself every 1000 ms
                    // while the session stays in state 4.
                    actionHandler.postActionDelayed(CallActionType.GET_RTP_RECEIVER_INTERVAL, call, 1000L);

                    break;
                }

                // Caller side: requires state 0 and no creation in progress. If the peer
                // connection cannot be created, the action is dropped with the state left at 0.
                case CREATE_OFFER: // <-- Caller action
                {
                    if (call.getCallState() != 0) {
                        TrtcLog.info(TAG, pref + " failure - invalid state= " + call.state);
                        break;
                    }

                    if (call.isCreatingSdp()) {
                        TrtcLog.info(TAG, pref + " failure - isCreatingSDP= " + call.isCreatingSdp());
                        break;
                    }

                    if (!call.createPeerConnection(dtmfObserver, useBundle)) {
                        TrtcLog.info(TAG, pref + " failure - peerConnection == null. discard.");
                        break;
                    }

                    if (call.isArSession()) {
                        SoundPlayerManager.getInstance().muteAll(true);
                    }

                    call.createOffer();
                    call.setCreatingSdp(true);
                    break;
                }

                // Applies the created offer as the local description and records its audio cname
                // and msid lines. The state stays 0 until SEND_OFFER sets it to 1.
                case SET_OFFER_CREATED: // <-- Caller action
                {
                    if (call.peerConnection == null) {
                        TrtcLog.info(TAG, pref + " failure - peerConnection is null.");
                        break;
                    }

                    if (!call.isCreatingSdp()) {
                        TrtcLog.info(TAG, pref + " failure - isCreatingSDP= " + call.isCreatingSdp());
                        break;
                    }

                    String offer = call.offerSdp;
                    if (offer == null) {
                        TrtcLog.info(TAG, pref + " failure - offerSDP is null.");
                        break;
                    }

                    SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, offer);
                    call.localAudioSsrcCnameLine = getCnameLine(sdp.description);
                    call.localAudioSsrcMsidLine = getMsidLine(sdp.description);

                    TrtcLog.info(TAG, pref + " - PeerConnection.setLocalDescription() localAudioSsrcCnameLine= \"" + call.localAudioSsrcCnameLine + "\" / localAudioSsrcMsidLine= \"" + call.localAudioSsrcMsidLine + "\"");
                    TrtcLog.info(TAG, pref + " - PeerConnection.setLocalDescription() sdp= " + call.offerSdp);

                    call.peerConnection.setLocalDescription(call, sdp);

                    // for debugging
                    if (EngineFactory.debugMode) {
                        putReportValue("localdescription_type", sdp.type);
                        putReportValue("localdescription_description", sdp.description);
                    }

                    break;
                }

                // Sends the created offer to the server through setup, moves to state 1 and posts
                // OFFER_SENT.
                case SEND_OFFER: // <-- Caller action
                {
                    if (!call.isCreatingSdp()) {
                        TrtcLog.info(TAG, pref + " failure - isCreatingSDP= " + call.isCreatingSdp());
                        break;
                    }

                    if (call.offerSdp == null) {
                        TrtcLog.info(TAG, pref + " failure - offerSDP is null.");
                        break;
                    }

                    String offer = (skipSdpPatching) ? call.offerSdp : appendClientInfo(call.offerSdp);
                    // The returned session id is what findCallBySessionId later matches against
                    // the ids in PeerConnector callbacks.
                    call.sessionId = peerConnector.setup(call.fromAddress, call.toAddress, call.pendingHeaders, offer, call.mediaType, call.mediaOptions);
                    call.pendingHeaders = null;

                    TrtcLog.info(TAG, "S:PeerConnector.setup() - " + call.describe());

                    call.setCallState(1);

                    if (!call.sessionId.isEmpty() && rendererBinding != null) {
                        rendererBinding.unbindRenderer(call);
                    }

                    eventHandler.postEvent(CallEventType.OFFER_SENT, call);
                    break;
                }

                // Feeds the server's mux address list string to the peer connection as ICE
                // candidates. A null list is only logged.
                case SET_MUX_ADDRESS_LIST_RECEIVED: // <-- Caller action
                {
                    if (call.peerConnection == null) {
                        TrtcLog.info(TAG, pref + " failure - peerConnection is null.");
                        break;
                    }

                    if (call.muxAddressList == null) {
                        TrtcLog.error(TAG, pref + " call.muxAddressList is either null and empty!");
                    }
                    else
                        call.peerConnection.addIceCandidates(call.muxAddressList);

                    break;
                }

                // Applies a provisional or final answer from the far end as the remote
                // description. Accepted only in state 1 or 4, and only when isAnswerAllowed
                // returns true. An empty stored SDP is logged, and nothing is applied.
                case SET_PRANSWER_RECEIVED:
                case SET_ANSWER_RECEIVED:
                {
                    if (call.peerConnection == null) {
                        TrtcLog.info(TAG, pref + " failure - peerConnection is null.");
                        break;
                    }

                    if (call.getCallState() != 1 && call.getCallState() != 4) {
                        TrtcLog.info(TAG, pref + " failure - invalid state= " + call.state);
                        break;
                    }

                    if (!call.isAnswerAllowed()) {
                        break;
                    }

                    String answer = null;
                    SessionDescription.Type type = SessionDescription.Type.OFFER;
                    if (event.action == CallActionType.SET_PRANSWER_RECEIVED) {
                        type = SessionDescription.Type.PRANSWER;
                        if (!TextUtils.isEmpty(call.panswerSdp)) {
                            answer = call.panswerSdp;
                        }
                        else {
                            TrtcLog.error(TAG, pref + " call.panswerSDP is empty!");
                        }
                    }
                    else {
                        type = SessionDescription.Type.ANSWER;
                        if (!TextUtils.isEmpty(call.answerSdp)) {
                            // Same maxptime cap as the offer path: only with skipSdpPatching, and
                            // only when AMR multi-frame decoding is judged not possible.
                            if (skipSdpPatching) {
                                if (!checkAmrMultiFrame(call.answerSdp)) {
                                        call.answerSdp = limitAudioMaxPtime(call.answerSdp);
                                }
                            }
                            answer = call.answerSdp;
                        }
                        else {
                            TrtcLog.error(TAG, pref + " call.answerSDP is empty!");
                        }
                    }

                    // For one device model matched by name, the audio mode is set to normal here.
                    // The ACTIVATED event sets it to in-communication for the same model.
                    if (Build.MODEL.contains("FS8032")) {
                        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        am.setMode(AudioManager.MODE_NORMAL);
                    }

                    if (answer != null) {
                        SessionDescription sdp = new SessionDescription(type, answer);
                        call.remoteAudioCandidateLine = getCandidateLine(sdp.description);

                        TrtcLog.info(TAG, pref + " - PeerConnection.setRemoteDescription() remoteAudioCandidateLine= \"" + call.remoteAudioCandidateLine + "\"");
                        TrtcLog.info(TAG, pref + " - PeerConnection.setRemoteDescription() sdp= " + answer);

                        call.peerConnection.setRemoteDescription(call, sdp);

                        // for debugging
                        if (EngineFactory.debugMode) {
                            putReportValue("remotedescription_type", sdp.type);
                            putReportValue("remotedescription_description", sdp.description);
                        }
                    }
                    break;
                }

                // Posted by onRelease after the server reports the release. Ignored in states 6
                // and 7. From state 5 it moves to 7 and posts DISCONNECTED; any other state goes
                // to handleUnexpectedState. AR cleanup runs first in every accepted state.
                case CALL_RELEASED: // <-- Caller / Callee
                {
                    if (call.getCallState() == 6 || call.getCallState() == 7) {
                        TrtcLog.info(TAG, pref + " failure - invalid state= " + call.state);
                        break;
                    }

                    if (call.isArSession()) {
                        SoundPlayerManager smr = SoundPlayerManager.getInstance();
                        smr.setAudioFrameListener(null);
                        smr.muteAll(false);
                    }

                    // Only the primary call resets the AR processor, and only when the engine has
                    // an AR manager.
                    if (call.isPrimary()) {
                        ArContentsManagerImpl arm = (ArContentsManagerImpl) EngineFactory.getInstance().getArManager();
                        if (arm != null) {
                            arm.resetArProcessor();
                        }
                    }

                    if (call.getCallState() == 5) {
                        call.setCallState(7);
                        eventHandler.postEvent(CallEventType.DISCONNECTED, call);
                    }
                    else {
                        call.handleUnexpectedState();
                    }

                    break;
                }

                // Payload item 0 must be a MediaStream. Streams with more than one audio or video
                // track are rejected. Only a single video track is acted on: it is enabled and
                // stored, and any video callbacks queued for the session are flushed.
                case ADD_STREAM:
                {
                    MediaStream stream = (MediaStream) event.getData().get(0);

                    if (call.peerConnection == null) {
                        TrtcLog.info(TAG, pref + " failure - peerConnection is null.");
                        break;
                    }

                    if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                        TrtcLog.info(TAG, pref + " failure - Weird-looking stream= " + stream);
                        break;
                    }

                    if (stream.videoTracks.size() == 1) {
                        call.remoteVideoTrack = stream.videoTracks.get(0);
                        call.remoteVideoTrack.setEnabled(true);
                        TrtcLog.info(TAG, pref + " - remoteVideoTrack enabled. You can add a remote video renderer from now on.");

                        if (call.pendingVideoCallbacks.size() > 0) {
                            call.flushVideoCallbacks(null);
                        }
                    }
                    break;
                }

                // Local hangup: cleanup runs before the state check, so it happens even when the
                // state is then rejected. Only state 6 moves to 7 with a DISCONNECTED event;
                // states 5 and 7 are only logged.
                case END_CALL: // <-- Caller / Callee local user hangup action
                {
                    call.cleanup();
                    if (call.getCallState() == 5 || call.getCallState() == 7) {
                        TrtcLog.info(TAG, pref + " failure - invalid state= " + call.state);
                    }
                    else if (call.getCallState() == 6) {
                        call.setCallState(7);
                        eventHandler.postEvent(CallEventType.DISCONNECTED, call);
                    }
                    else {
                        call.handleUnexpectedState();
                    }
                    break;
                }

                // Idempotent: the first run moves to 7 and posts DISCONNECTED, and any later one
                // finds state 7 and does nothing.
                case SET_DISCONNECTED:
                {
                    if (call.getCallState() != 7) {
                        call.setCallState(7);
                        eventHandler.postEvent(CallEventType.DISCONNECTED, call);
                    }
                    break;
                }

                // The muted flag is stored even when there is no audio track yet. The track is
                // enabled exactly when the call is not muted.
                case MUTE_VOICE: // event.data is Boolean(true) || Boolean(false)
                {
                    call.muted = (Boolean) event.getData().get(0);

                    if (call.audioTrack != null) {
                        call.audioTrack.setEnabled(!call.muted);
                    }
                    break;
                }

                case NOTIFY_AUDIO_ROUTE_CHANGE:
                {
                    call.notifyAudioRouteChange((CallEngine.AudioRoute)event.getData().get(0));
                    break;
                }

                // The cases from here on pass payload items straight to the session, by position.
                // Whoever posts them must add the items in the order each case reads them.
                case REGISTER_STATS_OBSERVER:
                    call.registerStatsObserver((StatsObserver) event.getData().get(0));
                    call.startStats();
                    break;

                case UNREGISTER_STATS_OBSERVER:
                    call.unregisterStatsObserver((StatsObserver) event.getData().get(0));
                    call.stopStats();
                    break;

                case GET_STATS:
                    call.collectStats();
                    break;

                case SET_STATS_REPORT_TYPE:
                    call.setStatsReportType((CallSession.DataType) event.getData().get(0));
                    break;

                case START_RECORDING:
                    call.startRecording((String) event.getData().get(0), (CallSession.VoiceRecordCallback) event.getData().get(1));
                    break;

                case SET_AUDIO_FRAME_CALLBACK:
                    call.setAudioFrameCallback((CallSession.MixedAudioCallback) event.getData().get(0));
                    break;

                case STOP_RECORDING:
                    call.stopRecording();
                    break;

                case SET_DUP_SEND_TYPE:
                    call.setDupSendType((Integer) event.getData().get(0));
                    break;

                case CONTROL_VIDEO_ENCODER:
                    // Expects three Integer payload items in this order; a missing item makes get
                    // fail.
                    call.controlVideoEncoder((Integer) event.getData().get(0),
                            (Integer) event.getData().get(1),
                            (Integer) event.getData().get(2));
                    break;

                case GET_RTP_RECEIVER_INTERVAL:
                    handleRtpTimer(call);
                    break;

                case SEND_DTMF:
                    call.sendDtmf((String) event.getData().get(0));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Checks how long ago RTP was last received, as reported by the audio and video receivers. It
     * returns without re-posting when the state is not 4, so the once-per-second chain ends when
     * the call leaves the active state.
     */
    private void handleRtpTimer(CallSessionImpl call) {
        if(call.state != 4) {
            TrtcLog.info(TAG, "handleRTPTimer. call state is not State.ACTIVATED. return");
            return;
        }

        // Example: with the 10000 ms limit, an audio interval of 10500 sets the audio timeout
        // flag. An audio-only call then ends on this tick.
        int timeoutPoint = 10000; // rtp timer timeout 10sec
        if(skipSdpPatching) timeoutPoint = 20000;

        if(call.audioReceiver != null) {
            int audioInterval = call.audioReceiver.getIntervalLastReceivedTime();
            if(audioInterval >= timeoutPoint) {
                // The timeout flags are only ever set here, never cleared. A video call therefore
                // ends once both flags have been set, even if they were set on different ticks.
                call.audioRtpTimeout = true;
            }
            call.lastRtpAudioTime = audioInterval;
        }

        if(call.hasVideo && call.videoReceiver != null) {
            int videoInterval = call.videoReceiver.getIntervalLastReceivedTime();
            if(videoInterval >= timeoutPoint) {
                call.videoRtpTimeout = true;
            }
            // Kept so the release report can include the last measured intervals when they are
            // above zero.
            call.lastRtpVideoTime = videoInterval;
        }

        boolean isRtpTimeout = false;
        if(call.hasVideo) {
            if(call.audioRtpTimeout && call.videoRtpTimeout)
                isRtpTimeout = true;
        } else {
            if(call.audioRtpTimeout)
                isRtpTimeout = true;
        }

        // When the call ends, the check is not re-posted; otherwise the next check runs 1000 ms
        // later.
        if(isRtpTimeout) {
            TrtcLog.info(TAG, "rtp timer is fired. end call.");
            call.endCall();
        } else {
            actionHandler.postActionDelayed(CallActionType.GET_RTP_RECEIVER_INTERVAL, call, 1000L);
        }
    }

    /**
     * Caller side, early media from the far end. An empty SDP means early media ended: when a
     * provisional answer was stored but no final one, EARLYMEDIA_STOPED is posted. A non-empty SDP
     * is stored as the provisional answer and applied through SET_PRANSWER_RECEIVED.
     */
    @Override
    public void onRecvAlert(final String sessionId, final String callId, final String sdp, final String muxAddressList) { // <-- Caller early media
        CallSessionImpl call = (CallSessionImpl) findCallBySessionId(sessionId);
        if (call == null) {
            TrtcLog.info(TAG, "S:onRecvAlert() failure - call not found. sessionId= " + sessionId);
            return;
        }

        TrtcLog.info(TAG, "S:onRecvAlert() - sessionId= " + sessionId + " / callId= " + callId + " / id= " + call.id);
        TrtcLog.info(TAG, "S:onRecvAlert() - sdp= " + sdp);
        TrtcLog.info(TAG, "S:onRecvAlert() - muxAddressList= " + muxAddressList);

        if (skipSdpPatching) {
            // Only in skipSdpPatching mode does the alert carry the mux list; an empty string is
            // stored as null. In the other mode, a list stored earlier is reused below.
            call.muxAddressList = (muxAddressList != null && muxAddressList.length() > 0)? muxAddressList : null;
        }
        if (TextUtils.isEmpty(sdp)) {
            if (call.panswerSdp != null && call.answerSdp == null) {
                eventHandler.postEvent(CallEventType.EARLYMEDIA_STOPED, call);
            }

            if (call.muxAddressList != null) {
                actionHandler.postAction(CallActionType.SET_MUX_ADDRESS_LIST_RECEIVED, call);
            }
        }
        else {
            call.panswerSdp = sdp;
            if (!skipSdpPatching) {
                parseClientInfo(call, sdp);
            }
            actionHandler.postAction(CallActionType.SET_PRANSWER_RECEIVED, call);

            if (call.muxAddressList != null) {
                actionHandler.postAction(CallActionType.SET_MUX_ADDRESS_LIST_RECEIVED, call);
            }
        }
    }

    /**
     * Stores the server's call id and the final answer, then posts SET_ANSWER_RECEIVED for caller
     * sessions only.
     */
    @Override
    public void onRecvAnswer(final String sessionId, final String callId, final String sdp) { // <-- Caller
        final CallSessionImpl call = (CallSessionImpl) findCallBySessionId(sessionId);
        if (call == null) {
            TrtcLog.info(TAG, "S:onRecvAnswer() failure - call not found. sessionId= " + sessionId);
            return;
        }

        call.callId = callId;

        TrtcLog.info(TAG, "S:onRecvAnswer() - sessionId= " + sessionId + " / callId= " + callId + " / id= " + call.id);

        preprocessSdp(sdp, false);
        TrtcLog.info(TAG, "S:onRecvAnswer() - sdp= " + sdp);

        call.answerSdp = sdp;

        if (!skipSdpPatching) {
            parseClientInfo(call, sdp);
        }

        if (call.isCaller()) {
            actionHandler.postAction(CallActionType.SET_ANSWER_RECEIVED, call);
        }
    }

    /**
     * Called before the release is acknowledged. For non-AR sessions the release is aborted. For
     * AR sessions, release stats are handed back to PeerConnector when the session has any.
     */
    @Override
    public void onBeforeReleaseAck(final String sessionId) {
        final CallSessionImpl call = (CallSessionImpl) findCallBySessionId(sessionId);
        if (call == null) {
            TrtcLog.info(TAG, "S:onBeforeReleaseAck() failure - call not found. sessionId= " + sessionId);
            return;
        }

        TrtcLog.info(TAG, "S:onBeforeReleaseAck() sessionId= " + sessionId);

        if (!call.isArSession()) {
            call.abortRelease();
        }
        else {
            final String stats = call.getReleaseStats();
            if (stats != null)
                peerConnector.setReleaseStats(call.sessionId, stats);
        }
    }

    /**
     * The mux list is replaced on every refresh ack, and an empty string clears it. The action is
     * posted only when a non-empty list arrived.
     */
    @Override
    public void onRecvRefreshAck(final String sessionId, final String answer, final String muxAddressList) {
        final CallSessionImpl call = (CallSessionImpl) findCallBySessionId(sessionId);
        if (call == null) {
            TrtcLog.info(TAG, "S:onRecvRefreshAck() failure - call not found. sessionId= " + sessionId);
            return;
        }

        TrtcLog.info(TAG, "S:onRecvRefreshAck() - sessionId= " + sessionId + " / sdp= " + abbreviateSdp(answer) + " muxAddressList=" + muxAddressList);

        call.muxAddressList = (muxAddressList != null && muxAddressList.length() > 0)? muxAddressList : null;

        if (call.muxAddressList != null) {
            CallAction o = new CallAction(call);
            o.addData(answer);

            getActionHandler().postActionWith(CallActionType.SET_MUX_ADDRESS_LIST_RECEIVED, o);
        }
    }

    /**
     * Records the disconnect reasons and resets the quality history, and in debug mode builds the
     * release report. CALL_RELEASED is posted last, so the reasons and report are already on the
     * session when the action thread changes its state.
     */
    @Override
    public void onRelease(final String sessionId, final int disconnectReason, final int disconnectServerReason, final String disconnectReasonMsg, final int extraReasonMsg, final String stats) { // <-- local user or remote user hung up
        final CallSessionImpl call = (CallSessionImpl) findCallBySessionId(sessionId);
        if (call == null) {
            TrtcLog.info(TAG, "S:onRelease() failure - call not found. sessionId= " + sessionId);
            return;
        }

        TrtcLog.info(TAG, "S:onRelease() - sessionId= " + sessionId + " / id= " + call.id + " / disconnectReason= " + disconnectReason + " / disconnectServerReason= " + disconnectServerReason + " / disconnectReasonMsg= " + disconnectReasonMsg + " / extraReasonMsg= " + extraReasonMsg);

        call.disconnectReason = CallSession.ErrorCode.fromCode(disconnectReason);
        call.disconnectServerReason = CallSession.ErrorCode.fromCode(disconnectServerReason);
        call.disconnectReasonMsg = disconnectReasonMsg;
        call.extraReason = extraReasonMsg;

        if (rendererBinding != null) {
            rendererBinding.bindRenderer(call);
        }

        QualityHistory.clearQualityEvents();

        if(EngineFactory.debugMode)
            reportCallRelease(call, stats);

        actionHandler.postAction(CallActionType.CALL_RELEASED, call);
    }

    /**
     * No session lookup: the payload goes straight to the engine's interaction message manager.
     */
    @Override
    public void onRecvInformation(final String sessionId, final String msg) {
        TrtcLog.info(TAG, "S:onRecvInformation() - sessionId= " + sessionId + ", payload= " + msg);

        EngineFactory.getInstance().getInteractionMsgManager().dispatchPayload(msg);
    }

    /**
     * networkState is used as an index into Quality.values(). VERYBAD is reported to listeners as
     * BAD, but the original value still triggers disconnection below. A GOOD report becomes BAD
     * when the average ICE feedback ping time is over 1000 ms, for example 1200.
     */
    @Override
    public void onSignalNetworkStateChanged(int networkState) {
        TrtcLog.debug(TAG, "S:onSignalNetworkStateChanged() networkState= " + networkState);

        CallSession.Quality reportedQuality = CallSession.Quality.values()[networkState];
        CallSession.Quality quality = (reportedQuality == CallSession.Quality.VERYBAD)? CallSession.Quality.BAD : reportedQuality;

        if(EngineFactory.debugMode) {
            TrtcLog.debug(TAG, String.format("%s:%s", "getAvgIceFeedbackPingTime", QualityHistory.getAverageSampleValue()));
            TrtcLog.debug(TAG, String.format("%s:%s", "getAvgIceFeedbackLossRate", QualityHistory.getAverageSignal()));
        }

        // a GOOD report is downgraded when the average ICE feedback ping time exceeds one second
        if (quality == CallSession.Quality.GOOD) {
            if (QualityHistory.getAverageSampleValue() > 1000.0F) {
                quality = CallSession.Quality.BAD;
            }
        }

        int totalBadCount = 0;
        // Every active call adds a signal sample and a quality event, including the calls skipped
        // just below.
        for (CallSessionImpl call : getActiveCalls()) {
            // ADD NEW SIGNAL_QUALITY SAMPLE AND QUALITY HISTORY
            QualityHistory.addSample(call.getSignalSample());
            QualityHistory.addQualityEvent(quality);

            // only calls placed by this side that are not yet connected are checked
            if (call.isConnected() || !call.isCaller()) {
                continue;
            }

            // Only caller sessions that are not yet connected get the quality and add to the bad
            // count.
            call.setSignalQuality(quality);
            // The bad count is a running sum across the calls processed so far, so the logged
            // value for the second call includes the first one's count.
            totalBadCount += call.getBadSignalCount();

            // Compared with the shared field and then updated. With several qualifying calls, only
            // the first one to see a change gets a QUALITY_CHANGED event.
            if (quality != signalQuality) {
                TrtcLog.verbose(TAG, "SignalQuality Changed: " + signalQuality + " --> " + quality);
                CallManager.CallEvent event = new CallManager.CallEvent(call);
                event.addData(quality);
                getEventHandler().postEventWith(CallEventType.QUALITY_CHANGED, event);
                signalQuality = quality;
            }

            TrtcLog.debug(TAG, String.format("%s:%s", "totalConsecutiveSignalBadCount", totalBadCount));
            TrtcLog.debug(TAG, String.format("%s:%s", "getDuration4SignalBadFeedback", QualityHistory.getTimeSinceLastBad()));

            if (reportedQuality == CallSession.Quality.VERYBAD) {
                call.disconnect(CallSession.ErrorCode.BAD_SIGNAL_TIMEOUT);
            }

            final CallSession.Quality qual = QualityHistory.getQualityLevel();
            final Integer count = totalBadCount;
            final Long dur = QualityHistory.getTimeSinceLastBad();

            // The toast is posted to the main looper, since this callback's thread is not known to
            // be one that can show it.
            if (EngineFactory.debugMode) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String info = String.format("%s: #%s / %sms / %s", "CONNECTING_Q_REP", count, dur, (qual == CallSession.Quality.BAD)? "bad" : "good");
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Returns the first session in pool order that is neither released nor disconnected and is
     * marked primary, or null.
     */
    @Override
    public CallSession getSession() {
        synchronized (callPool) {
            for (CallSessionImpl call : callPool) {
                if (!call.isReleased() && !call.isDisconnected()) {
                    if (call.isPrimary()) {
                        return call;
                    }
                }
            }
            TrtcLog.info(TAG, "CM:getPrimaryCall() - No Primary Call");
            return null;
        }
    }

    @Override
    public String getVersion() {
        PeerConnector pc = PeerConnector.instance();
        return pc.getVersion();
    }

    /**
     * Callee side. hasVideo is true when the offer has a line starting with "m=video ". The offer
     * is stored, and then either the mux list or the peer's client info is read, depending on
     * skipSdpPatching.
     */
    @Override
    public void onRecvSetup(String sessionId, String callId, String sdp, String muxAddressList) { // <-- Callee
        final CallSessionImpl call = (CallSessionImpl) findCallBySessionId(sessionId);
        if (call == null) {
            TrtcLog.info(TAG, "S:onRecvSetup() failure - call not found. sessionId= " + sessionId + " muxAddressList= " + muxAddressList);
            return;
        }

        call.callId = callId;

        preprocessSdp(sdp, true);
        TrtcLog.info(TAG, "S:onRecvSetup() - sessionId= " + sessionId + " / callId= " + callId + " / id= " + call.id);
        TrtcLog.info(TAG, "S:onRecvSetup() - sdp= " + sdp);
        TrtcLog.info(TAG, "S:onRecvSetup() - muxAddressList= " + muxAddressList);

        call.hasVideo = hasMediaLine(false, sdp);
        call.offerSdp = sdp;
        if (skipSdpPatching) {
            call.muxAddressList = (muxAddressList != null && muxAddressList.length() > 0)? muxAddressList : null;
        }
        else {
            parseClientInfo(call, sdp);
        }
        actionHandler.postAction(CallActionType.OFFER_RECEIVED, call);
    }

    @Override
    public void onRecvAnswerAck(final String sessionId) {
    }

    /**
     * Unlike getSession, this also returns released sessions and skips only disconnected ones. A
     * null sessionId never matches, because equals(null) is false.
     */
    public CallSession findCallBySessionId(String sessionId) {
        synchronized (callPool) {
            TrtcLog.info(TAG, "CM:getCall() - callPool.size= " + callPool.size() + " / sessionId= " + sessionId);
            for (CallSessionImpl call : callPool) {
                if (!call.isDisconnected()) {
                    String id = call.sessionId;
                    if (id != null && id.equals(sessionId)) {
                        return call;
                    }
                }
            }
            TrtcLog.info(TAG, "CM:getCall() - call not found.");
            return null;
        }
    }

    CallEventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * A non-empty configured host wins. Otherwise "alpha" and "real" server types each select
     * their own literal, and any other value, including "beta" or null, keeps the first literal.
     */
    public String getHostName() {
        boolean empty = TextUtils.isEmpty(configuredHost);
        String host = "qa.media-server.example";
        if (empty) {
            if ("alpha".equals(EngineFactory.serverType)) {
                host = "203.0.113.124";
            } else if (!"beta".equals(EngineFactory.serverType) && "real".equals(EngineFactory.serverType)) {
                host = "media-server.example";
            }
        } else {
            host = configuredHost;
        }
        return host;
    }

    CallActionHandler getActionHandler() {
        return actionHandler;
    }

    CopyOnWriteArrayList<CallSession.CallListener> getListeners() {
        return listeners;
    }

    /**
     * Only posts SEND_DTMF. The result is true for any non-null session and does not say whether
     * tones were sent. The session must be an CallSessionImpl.
     */
    public boolean sendDtmf(CallSession session, String dtmf) {
        if (session == null) {
            return false;
        }
        CallAction o = new CallAction((CallSessionImpl) session);
        o.addData(dtmf);
        actionHandler.postActionWith(CallActionType.SEND_DTMF, o);
        return true;
    }

    /**
     * Returns the first CRLF-separated line containing a=candidate:, not only lines starting with
     * it, or null when there is none.
     */
    private String getCandidateLine(String sdp) {
        String[] candidates = sdp.split("\r\n");
        for (String candidate : candidates) {
            if (candidate.contains("a=candidate:"))
                return candidate;
        }

        return null;
    }

    /**
     * Searches from the audio media line to the end, so the match can be in a later media section
     * if the audio section has no cname line.
     */
    private String getCnameLine(String sdp) {
        String[] lines = sdp.split("\r\n");
        int i = findMediaLineIndex(true, lines);
        for (; i < lines.length; i++) {
            if (lines[i].contains("cname:"))
                return lines[i];
        }

        return null;
    }

    /**
     * Same search as getCnameLine, for the first line containing msid: at or after the audio media
     * line.
     */
    private String getMsidLine(String sdp) {
        String[] lines = sdp.split("\r\n");
        int i = findMediaLineIndex(true, lines);
        for (; i < lines.length; i++) {
            if (lines[i].contains("msid:"))
                return lines[i];
        }

        return null;
    }

    /**
     * Copies the matching sessions under the pool lock, so callers can iterate, and post events,
     * without holding it.
     */
    private List<CallSessionImpl> getActiveCalls() {
        ArrayList<CallSessionImpl> calls = new ArrayList<>();

        synchronized (callPool) {
            for (CallSessionImpl call : callPool) {
                if (!call.isReleased() && !call.isDisconnected()) {
                    calls.add(call);
                }
            }
        }
        return calls;
    }

    /**
     * Returns the type of the active network only when it is connected, and 0 otherwise. When
     * there is no ConnectivityManager, the initial 0 is logged and returned.
     */
    private int getNetworkType() {
        int reVal = 0;
        ConnectivityManager cm = (context != null)? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                reVal = ni.getType();
            }
            else {
                return 0;
            }
        }

        TrtcLog.info(TAG, String.format("%s:%s", "reVal", reVal));
        return reVal;
    }

    /**
     * Keeps only the first 10 characters of the SDP for logs; null or empty input gives "[NONE
     * ...]".
     */
    static String abbreviateSdp(String sdp) { // Abbreviate SDP for less noisy logging:
        StringBuilder builder = new StringBuilder();

        builder.append("[");
        builder.append((sdp == null || sdp.isEmpty())? "NONE" : sdp.substring(0, 10));
        builder.append(" ...]");

        return builder.toString();
    }

    /**
     * Finds the first CRLF-separated line containing the attribute name. In that line it takes the
     * first space-separated token that contains the name and removes the name from it. Example:
     * "a=ptime:20" gives "20". "a=maxptime:40" does not match "a=ptime:", since it does not
     * contain that exact text. Returns null when no line matches.
     */
    String getAttributeValue(String attributeName, String sdp) {
        String[] params = sdp.split("\r\n");
        String result = null;

        for (int i = 0; i < params.length; i++) {
            if (params[i].contains(attributeName)) {
                String[] values = params[i].split(" ");

                for (int y = 0; y < values.length; y++) {
                    if (values[y].contains(attributeName)) {
                        result = values[y].replace(attributeName, "");
                        break;
                    }
                }

                if (result != null)
                    break;
            }
        }

        return result;
    }

    private void registerNetworkReceiver() {
        TrtcLog.info(TAG, "registerNetworkReceiver()");
        // The null check makes repeat calls register nothing more. Without a context nothing is
        // registered.
        if (this.networkReceiver != null || context == null)
            return;

        final CallManager mgr = this;
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                TrtcLog.info(TAG, "NetworkReceiver action : " + action);

                // Both actions re-read the network type; any other action is ignored.
                if (action != null &&
                        (action.equals("android.net.conn.CONNECTIVITY_CHANGE") ||
                         action.equals("android.net.conn.RESTRICT_BACKGROUND_CHANGED"))) {
                    mgr.networkType.set(mgr.getNetworkType());
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.conn.RESTRICT_BACKGROUND_CHANGED");

        context.registerReceiver(networkReceiver, intentFilter);
    }

    private void registerHdmiPlugReceiver() {
        TrtcLog.info(TAG, "registerHdmiPlugReceiver()");
        if (this.hdmiReceiver != null || context == null)
            return;

        // Only logs the HDMI audio plug state; -1 means the intent carried no state extra.
        hdmiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                TrtcLog.info(TAG, "HdmiPlugReceiver action : " + action);
                if(AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(action)) {
                    int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
                    TrtcLog.debug(TAG, "HdmiPlugReceiver EXTRA_AUDIO_PLUG_STATE : " + state);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);

        context.registerReceiver(hdmiReceiver, intentFilter);
    }

    /**
     * Maps the engine's route enum to the WebRTC audio route; any value not listed falls back to
     * EARPIECE.
     */
    WebRtcAudioManager.AudioRoute toAudioRoute(CallEngine.AudioRoute route) {
        switch (route) {
            case EARPIECE:
                return WebRtcAudioManager.AudioRoute.EARPIECE;
            case SPEAKER:
                return WebRtcAudioManager.AudioRoute.SPEAKER;
            case BLUETOOTH:
                return WebRtcAudioManager.AudioRoute.BLUETOOTH;
            case WIRED_HEADSET:
                return WebRtcAudioManager.AudioRoute.WIRED_HEADSET;
            default:
                return WebRtcAudioManager.AudioRoute.EARPIECE;
        }
    }

    /**
     * Log label for an event type; a type not listed here logs as EventType.UNKNOWN.
     */
    private String eventTypeName(CallEventType type) {
        String name = "EventType.UNKNOWN";

        switch (type) {
            case OFFER_SENT:
                name = "EventType.OFFER_SENT";
                break;
            case OFFER_RECEIVED:
                name = "EventType.OFFER_RECEIVED";
                break;
            case OFFER_SET:
                name = "EventType.OFFER_SET";
                break;
            case EARLYMEDIA_STOPED:
                name = "EventType.EARLYMEDIA_STOPED";
                break;
            case ACTIVATED:
                name = "EventType.ACTIVATED";
                break;
            case DISCONNECTED:
                name = "EventType.DISCONNECTED";
                break;
            case START_INTERNAL_PLAYBACK_CONNECTION_FAILURE:
                name = "EventType.START_INTERNAL_PLAYBACK_CONNECTION_FAILURE";
                break;
            case START_INTERNAL_PLAYBACK_DECLINED:
                name = "EventType.START_INTERNAL_PLAYBACK_DECLINED";
                break;
            case START_INTERNAL_PLAYBACK_TERMINATION:
                name = "EventType.START_INTERNAL_PLAYBACK_TERMINATION";
                break;
            case STOP_INTERNAL_PLAYBACK:
                name = "EventType.STOP_INTERNAL_PLAYBACK";
                break;
            case QUALITY_CHANGED:
                name = "EventType.QUALITY_CHANGED";
                break;
        }
        return name;
    }

    /**
     * Synchronized on this object, the same monitor reportCallRelease uses when it merges and
     * clears logExtras. A JSONException is printed, and the value is dropped.
     */
    private synchronized void putReportValue(String key, Object value) {
        if (logExtras == null) {
            logExtras = new JSONObject();
        }
        try {
            logExtras.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans lines from the end, because appendClientInfo adds these lines at the end of the SDP,
     * and stops after two matches. A proto-ver line that fails to parse still counts as found.
     * Example: "a=client-info:1.0 iOS 1" sets version "1.0", platform iOS and AR support true. A
     * client-info line with fewer than three fields counts as found but sets nothing.
     */
    private void parseClientInfo(CallSessionImpl call, String sdp) {
        String[] params = sdp.split("\r\n");
        int found = 0;

        for (int i = params.length - 1; i >= 0; i--) {
            String line = params[i];

            if (line.contains("a=proto-ver:")) {
                try {
                    call.protoVersion = Integer.parseInt(line.replace("a=proto-ver:", ""));
                } catch (NumberFormatException e) {
                    TrtcLog.error(TAG, "invalid proto-ver line= " + line);
                }
                found++;
            }
            else if (line.contains("a=client-info:")) {
                String[] values = line.replace("a=client-info:", "").split(" ");
                if (values.length >= 3) {
                    TrtcLog.info(TAG, "peer client version=" + values[0]);
                    call.peerClientVersion = values[0];
                    TrtcLog.info(TAG, "peer client os=" + values[1]);
                    if (values[1].equalsIgnoreCase("Android"))
                        call.peerOs = CallSession.Platform.Android;
                    else if (values[1].equalsIgnoreCase("iOS"))
                        call.peerOs = CallSession.Platform.iOS;
                    else
                        call.peerOs = CallSession.Platform.Unknown;
                    TrtcLog.info(TAG, "peer client support AR=" + values[2]);
                    try {
                        call.peerSupportsAr = (Integer.parseInt(values[2]) != 0);
                    } catch (NumberFormatException e) {
                        TrtcLog.error(TAG, "invalid peer client AR value= " + values[2]);
                    }
                }
                found++;
            }

            if (found >= 2)
                break;
        }
    }

    private boolean hasMediaLine(boolean isAudio, String sdp) {
        String[] lines = sdp.split("\r\n");
        int found = findMediaLineIndex(isAudio, lines);
        return (found != -1);
    }

    /**
     * An SDP mentioning opus anywhere is judged multi-frame capable without checking the keywords.
     * Otherwise any configured keyword found in the SDP makes the result false.
     */
    private boolean checkAmrMultiFrame(String sdp) {
        // opus codec does not use sdp keywords below. skip checking.
        if (!sdp.contains("opus")) {
            for (String keyword : mediaConfig.getUniqueSdpKeywordsToDetectIfAmrMultiFrameDecodingIsPossible()) {
                if (sdp.contains(keyword)) {
                    TrtcLog.info(TAG, "AMR multi-frame decoding 'NOT' possible.");
                    return false;
                }
            }
        }

        TrtcLog.info(TAG, "AMR multi-frame decoding possible.");
        return true;
    }

    /**
     * The trailing space in the token keeps the m=audio and m=video prefixes exact. Returns -1
     * when no line starts with it.
     */
    int findMediaLineIndex(boolean isAudio, String[] lines) {
        String token = (isAudio) ? "m=audio " : "m=video ";

        for (int i = 0; i < lines.length; i++) {
            String l = lines[i];
            if (l.startsWith(token)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Once an m=audio line has been seen, the first a=maxptime: line after it is set to 20.
     * Example: "a=maxptime:40" becomes "a=maxptime:20", and the SDP is rebuilt with CRLF after
     * every line. A value already at 20, or one that does not parse, returns the input unchanged.
     */
    private String limitAudioMaxPtime(String sdp) {
        String[] lines = sdp.split("\r\n");
        boolean audioLine = false;

        for(int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if(line.contains("m=audio")) {
                audioLine = true;
            }
            else if(audioLine && line.contains("a=maxptime:")) {
                String[] maxptime = line.split(":");
                // A value with extra text, such as "a=maxptime: 40" with its space, fails parseInt
                // below and also returns the input unchanged.
                if (maxptime.length < 2 || maxptime[1] == null) return sdp;

                try {
                    int max = Integer.parseInt(maxptime[1]);
                    int limited = 20;
                    TrtcLog.info(TAG, "audio maxptime= " + max);
                    if(max == limited) return sdp;
                    lines[i] = "a=maxptime:" + limited;
                    StringBuilder sb = new StringBuilder();
                    for (String l : lines) {
                        sb.append(l).append("\r\n");
                    }
                    return sb.toString();
                }
                catch (NumberFormatException e) {
                    return sdp;
                }
            }
        }
        return sdp;
    }

    /**
     * Debug-only release report built on the stats JSON from onRelease. If stats is not valid
     * JSON, or any put fails, the catch stores the raw stats as the signal report and nothing is
     * sent to Analytics.
     */
    private void reportCallRelease(CallSessionImpl call, String stats) {
        try {
            JSONObject extra = new JSONObject(stats);
            if (!call.internalPlayback) {
                extra.put("pushDelay", call.pushDelay);
            }
            if (call.refreshAuthDelay > 0) {
                extra.put("refreshAuthTokenDelay", call.refreshAuthDelay);
            }
            if (call.callInfoDelay > 0) {
                extra.put("getCallInfoDelay", call.callInfoDelay);
            }
            // callStartTime is set by the ACTIVATED event, so a call that never became active
            // reports 0. One active for 90 s reports about 90000.
            if (call.callStartTime == 0) {
                extra.put("callDuration", 0);
            } else {
                extra.put("callDuration", System.currentTimeMillis() - call.callStartTime);
            }
            extra.put("bindElapsedTime", call.bindElapsedTime);
            extra.put("mdn", call.getMdn());
            if (call.getTrigger() != null) {
                extra.put("trigger", call.getTrigger());
            }
            boolean rtpTimeout = false;
            if (call.hasVideo) {
                if (call.audioRtpTimeout && call.videoRtpTimeout)
                    rtpTimeout = true;
            } else {
                rtpTimeout = call.audioRtpTimeout;
            }
            extra.put("rtpTimeout", rtpTimeout);
            long timeSinceLastSample = NetworkUtils.getTimeSinceLastSample();
            if (timeSinceLastSample > 0) {
                extra.put("network_disconnected_duration.int", timeSinceLastSample);
            }
            float rsrp = NetworkUtils.getAverageLteSignalStrength();
            if (rsrp != 0.0f) {
                extra.put("network_4g_rsrp_timeslice_avg.float", rsrp);
            }
            String networkTypeHistory = NetworkUtils.getNetworkTypeHistory(context);
            if (!TextUtils.isEmpty(networkTypeHistory)) {
                extra.put("network_history_timeslice", networkTypeHistory);
            }
            if (call.lastRtpAudioTime > 0)
                extra.put("lastRtpTimerAudioTime", call.lastRtpAudioTime);
            if (call.lastRtpVideoTime > 0)
                extra.put("lastRtpTimerVideoTime", call.lastRtpVideoTime);

            // Saved before logExtras and the ptime fields are merged, so the session's report
            // holds only the fields added up to here.
            call.signalReport = extra.toString(2);

            // Cleared after merging, so values collected for this call do not show up in the next
            // call's report.
            synchronized (this) {
                if (logExtras != null) {
                    Iterator<String> keys = logExtras.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        extra.put(key, logExtras.get(key));
                    }
                    logExtras = null;
                }
            }

            if (mediaConfig != null) {
                // Read from shared preferences when present, falling back to the resource default
                // string parsed as a boolean.
                extra.put("amr_wb_use_max_ptime", (mediaConfig.getSharedPref() != null) ?
                        mediaConfig.getSharedPref().getBoolean(context.getString(R.string.pref_trtc_amr_wb_codec_use_max_ptime_instead_of_ptime_key),
                                Boolean.valueOf(context.getString(R.string.pref_trtc_amr_wb_codec_use_max_ptime_instead_of_ptime_default))) : Boolean.valueOf(context.getString(R.string.pref_trtc_amr_wb_codec_use_max_ptime_instead_of_ptime_default)));
                extra.put("amr_nb_use_max_ptime", (mediaConfig.getSharedPref() != null) ?
                        mediaConfig.getSharedPref().getBoolean(context.getString(R.string.pref_trtc_amr_nb_codec_use_max_ptime_instead_of_ptime_key),
                                Boolean.valueOf(context.getString(R.string.pref_trtc_amr_nb_codec_use_max_ptime_instead_of_ptime_default))) : Boolean.valueOf(context.getString(R.string.pref_trtc_amr_nb_codec_use_max_ptime_instead_of_ptime_default)));
            }

            // Example: a stored local description containing "a=ptime:20" adds
            // localdescription_ptime 20. Attributes that are missing or not numeric are left out.
            if (extra.has("localdescription_description") && extra.get("localdescription_description") != null) {
                Integer maxptime = parseIntegerOrNull(getAttributeValue("a=maxptime:", String.valueOf(extra.get("localdescription_description"))));
                if (maxptime != null)
                    extra.put("localdescription_maxptime", maxptime);
                Integer ptime = parseIntegerOrNull(getAttributeValue("a=ptime:", String.valueOf(extra.get("localdescription_description"))));
                if (ptime != null)
                    extra.put("localdescription_ptime", ptime);
            }

            if (extra.has("remotedescription_description") && extra.get("remotedescription_description") != null) {
                Integer maxptime = parseIntegerOrNull(getAttributeValue("a=maxptime:", String.valueOf(extra.get("remotedescription_description"))));
                if (maxptime != null)
                    extra.put("remotedescription_maxptime", maxptime);
                Integer ptime = parseIntegerOrNull(getAttributeValue("a=ptime:", String.valueOf(extra.get("remotedescription_description"))));
                if (ptime != null)
                    extra.put("remotedescription_ptime", ptime);
            }

            // Total bytes used, summed over mobile and Wi-Fi.
            extra.put("usedBytes.int", call.getUsedBytesOnMobile() + call.getUsedBytesOnWifi());

            Analytics.getInstance().report("SignalReport", extra);
        } catch (JSONException e) {
            e.printStackTrace();
            call.signalReport = stats;
        }
    }

    private String preprocessSdp(String sdp, boolean isOffer) {
        return sdp;
    }

    /**
     * Example: "20" gives 20, while null or "20x" gives null.
     */
    private static Integer parseIntegerOrNull(String value) {
        if (value == null)
            return null;
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Appends directly after the given text, which must already end with CRLF. Example:
     * "a=proto-ver:1\r\n" and, with a client version set, "a=client-info:<version> Android 1\r\n"
     * when AR is enabled.
     */
    private String appendClientInfo(String sdp) {
        String sdpAppended = sdp + "a=proto-ver:1\r\n";

        if(clientVersion != null && !clientVersion.isEmpty()) {
            sdpAppended += "a=client-info:" + clientVersion + " " + "Android" + " " + ((mediaConfig.getStaticVariables().isEnableAR()) ? "1" : "0") + "\r\n";
        }

        return sdpAppended;
    }

    /**
     * Payload of one action message. data stays null until the first addData, so a case that reads
     * items needs the poster to have added them.
     */
    class CallAction {
        private CallActionType action;
        private ArrayList<Object> data = null;
        private final CallSessionImpl call;

        CallAction(final CallSessionImpl call) {
            this.call = call;
        }

        private List<Object> getData() {
            return data;
        }

        void addData(Object item) {
            if (data == null) data = new ArrayList<>();
            data.add(item);
        }
    }

    enum CallActionType {
        CREATE_OFFER,
        SET_OFFER_CREATED,
        SEND_OFFER,
        SET_ANSWER_RECEIVED,
        SET_PRANSWER_RECEIVED,
        SET_MUX_ADDRESS_LIST_RECEIVED,
        RECEIVE_OFFER,
        OFFER_RECEIVED,
        SET_OFFER_RECEIVED,
        CREATE_ANSWER,
        SET_ANSWER_CREATED,
        SET_PRSDP_SUCCESS,
        SET_SDP_SUCCESS,
        ADD_STREAM,
        END_CALL,
        CALL_RELEASED,
        SET_DISCONNECTED,
        MUTE_VOICE,
        NOTIFY_AUDIO_ROUTE_CHANGE,
        REGISTER_STATS_OBSERVER,
        UNREGISTER_STATS_OBSERVER,
        GET_STATS,
        SET_STATS_REPORT_TYPE,
        GET_RTP_RECEIVER_INTERVAL,
        START_RECORDING,
        SET_AUDIO_FRAME_CALLBACK,
        STOP_RECORDING,
        SET_DUP_SEND_TYPE,
        CONTROL_VIDEO_ENCODER,
        SEND_DTMF
    }

    /**
     * Runs on the main looper, so every listener callback and every event-side session call below
     * happens on the main thread.
     */
    class CallEventHandler extends Handler {
        private CallEventHandler(final Looper looper) {
            super(looper);
        }

        void postEvent(CallEventType type, CallSessionImpl call) {
            CallEvent o = new CallEvent(call);
            o.type = type;
            sendMessage(obtainMessage(0, o));
        }

        void postEventWith(CallEventType type, CallEvent data) {
            data.type = type;
            sendMessage(obtainMessage(0, data));
        }

        @Override
        public void handleMessage(final Message msg) {
            final CallEvent event = (CallEvent) msg.obj;
            CallSessionImpl call = event.call;
            TrtcLog.info(TAG, "CM:E:" + eventTypeName(event.type) + " - " + call.describe() + " / thread= " + Thread.currentThread().toString());

            switch (event.type) {
                // Caller sessions get prepareOffer before listeners are told; every listener is
                // told regardless of role.
                case OFFER_SENT: // for Caller
                    TrtcLog.info(TAG, "L:onCallOfferSent()");
                    if (call.isCaller()) {
                        call.prepareOffer();
                    }

                    for (final CallSession.CallListener listener : listeners) {
                        TrtcLog.info(TAG, "  --> listener= " + listener.toString());
                        listener.onStart(call);
                    }
                    break;

                case OFFER_RECEIVED: // for Callee
                    TrtcLog.info(TAG, "L:onCallOfferReceived()");
                    for (final CallSession.CallListener listener : listeners) {
                        TrtcLog.info(TAG, "  --> listener= " + listener.toString());
                        listener.onConnected(call);
                    }
                    // The flag is set only after every listener has returned, so a listener
                    // reading it during its callback still sees the previous value.
                    call.offerReceived = true;
                    break;

                case OFFER_SET: // for Callee
                    TrtcLog.info(TAG, "L:onCallOfferSet()");
                    for (final CallSession.CallListener listener : listeners) {
                        TrtcLog.info(TAG, "  --> listener= " + listener.toString());
                        listener.onJoin(call);
                    }
                    break;

                case EARLYMEDIA_STOPED: // for Caller
                    if (call.isCaller()) {
                        call.onEarlyMediaStopped();
                    }
                    break;

                case ACTIVATED: // for Caller/Callee
                    TrtcLog.info(TAG, "L:onCallActivated()");

                    // Callers stop internal playback and, on one device model matched by name,
                    // switch to in-communication audio mode. Callees run prepareOffer instead.
                    if (call.isCaller()) {
                        call.stopPlayback();

                        if (Build.MODEL.contains("FS8032")) {
                            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        }
                    } else {
                        call.prepareOffer();
                    }

                    call.callStartTime = System.currentTimeMillis();
                    for (final CallSession.CallListener listener : listeners) {
                        TrtcLog.info(TAG, "  --> listener= " + listener.toString());
                        listener.onDisconnected(call);
                    }

                    if (call.isCaller()) {
                        // sendDtmf posts SEND_DTMF back to the action handler, so the digits go
                        // out later on that thread. The logged true only means a session was
                        // given.
                        TrtcLog.info(TAG, String.format("%s:%s", "isDtmf", sendDtmf(call, call.getDtmf())));
                        TrtcLog.info(TAG, String.format("%s:%s", "call.getDtmf()", call.getDtmf()));
                    }
                    break;

                // Drops queued callbacks and resets the shared quality to GOOD. For the primary
                // call it stops playback and releases streams, then tells each listener.
                case DISCONNECTED: // for Caller/Callee
                    TrtcLog.info(TAG, "L:onCallDisconnected()");
                    call.pendingVideoCallbacks.clear();
                    call.pendingCallbacks.clear();

                    signalQuality = CallSession.Quality.GOOD; // default values 로 초기화
                    if (call.isPrimary()) {
                        call.stopPlayback();
                        call.releaseStreams();
                    }
                    TrtcLog.info(TAG, String.format("%s:%s", "call.getUsedBytesOnMobile()", call.getUsedBytesOnMobile()));
                    TrtcLog.info(TAG, String.format("%s:%s", "call.getUsedBytesOnWifi()", call.getUsedBytesOnWifi()));

                    for (final CallSession.CallListener listener : listeners) {
                        TrtcLog.info(TAG, "  --> listener= " + listener.toString());
                        listener.onLeave(call);
                    }
                    break;

                case START_INTERNAL_PLAYBACK_CONNECTION_FAILURE:
                    call.onPlaybackConnectionFailure();
                    break;

                case START_INTERNAL_PLAYBACK_DECLINED:
                    call.onPlaybackDeclined();
                    break;

                case START_INTERNAL_PLAYBACK_TERMINATION:
                    call.onPlaybackTerminated();
                    break;

                case STOP_INTERNAL_PLAYBACK:
                    call.stopPlayback();
                    break;

                case QUALITY_CHANGED:
                    // Item 0 is the quality added by onSignalNetworkStateChanged before posting.
                    CallSession.Quality q = (CallSession.Quality) event.getData().get(0);
                    for (final CallSession.CallListener listener : listeners) {
                        TrtcLog.info(TAG, "  --> listener= " + listener.toString());
                        listener.onQuality(call, q);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Payload of one event message, mirroring CallAction: type is set by the post methods and data
     * is null until the first addData.
     */
    class CallEvent {
        private CallEventType type;
        private ArrayList<Object> data = null;
        private final CallSessionImpl call;

        CallEvent(CallSessionImpl call) {
            this.call = call;
        }

        private List<Object> getData() {
            return data;
        }

        void addData(Object item) {
            if (data == null) data = new ArrayList<>();
            data.add(item);
        }
    }

    enum CallEventType {
        OFFER_SENT,
        OFFER_RECEIVED,
        OFFER_SET,
        EARLYMEDIA_STOPED,
        ACTIVATED,
        DISCONNECTED,
        START_INTERNAL_PLAYBACK_CONNECTION_FAILURE,
        START_INTERNAL_PLAYBACK_DECLINED,
        START_INTERNAL_PLAYBACK_TERMINATION,
        STOP_INTERNAL_PLAYBACK,
        QUALITY_CHANGED
    }
}
