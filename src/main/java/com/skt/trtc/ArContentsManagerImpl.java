/*
 * Coordinates AR content playback during a call, keeping local AR processing, on-screen layout and
 * decoration rendering in step with what the remote peer agreed to. Each request enters through
 * start and is posted to a private worker thread. With no connected session it is handled locally.
 * Otherwise it becomes a signaled content request whose ack, or a competing request from the peer,
 * moves the InteractionState machine. Peer messages arrive through the signaler's contents
 * listener and are reposted to the same worker thread, so all request fields and state are touched
 * from that one thread, which checkWorkerThread enforces. Layout-change and stop notifications go
 * to the main looper, and camera frames reach the ArProcessor directly through the listener from
 * getVideoFrameListener.
 */
package com.skt.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.skt.trtc.ar.ArController;
import com.skt.trtc.ar.ArEngine;
import com.skt.trtc.ar.ArProcessor;
import com.skt.trtc.ar.DecorationFrameRenderer;
import com.skt.trtc.ar.SceneParser;
import com.skt.trtc.ar.SoundPlayerManager;
import com.skt.trtc.ar.filter.ArFilter;
import com.skt.trtc.ar.filter.ArFilterCustom;
import com.skt.trtc.call.CallEngine;
import com.skt.trtc.call.CallSession;
import com.skt.trtc.camera.CameraCapturer;
import com.skt.trtc.render.CameraConfig;
import com.skt.trtc.view.AspectRatioProvider;
import com.skt.trtc.view.FrameConsumer;
import com.skt.trtc.view.LayoutMode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;

/**
 * ArController implementation whose negotiation state (requests, interaction state, current
 * contents, renderer) belongs to the worker thread; only the RGBA listener and capture callback
 * are used directly from other threads.
 */
public class ArContentsManagerImpl implements ArController {
    private final Context appContext;
    private final MediaConfig mediaConfig;
    private final ArProcessor arProcessor;
    private final InteractionMsgManager callSignaler;
    private final CallEngine callManager;
    private ArCallback eventListener = null;
    private com.skt.trtc.ar.ArController.RgbaFrameListener rgbaListener = null;
    private DecorationFrameRenderer renderer = null;
    private boolean layoutActive = false;
    private CameraCapturer.VideoFrameListener captureCallback = null;
    private LayoutController layoutController = null;
    /**
     * Handler of the dedicated worker thread started in the constructor; every method that calls
     * checkWorkerThread must be reached through a post to it.
     */
    private Handler workerHandler;

    /**
     * Phase of the content negotiation with the peer; starts at NONE and changes only through
     * setInteractionState.
     */
    private InteractionState interactionState = InteractionState.NONE;
    /**
     * Outgoing screenframe request awaiting its ack; an ack is used only if its transaction id
     * matches, and a non-null value while a peer layout request arrives marks a race.
     */
    private LayoutRequest layoutRequest;
    /**
     * Outgoing content request awaiting its ack; processQueuedRequestContent clears it once the
     * ack has been handled.
     */
    private ContentRequest sentRequest;
    /**
     * Peer content request waiting for the local side to accept it by starting peer contents; it
     * holds only contentId and transactionId.
     */
    private ContentRequest recvRequest;
    /**
     * Single slot for a request made while a message is outstanding; a newer request overwrites an
     * older one.
     */
    private ContentRequest queuedRequest;

    /**
     * Contents last handed to the processor by playContents; null when nothing is playing.
     */
    private ArContentsImpl currentContents;

    /**
     * Guards worker-owned state: throws IllegalStateException whenever the caller is not the
     * worker thread.
     */
    private void checkWorkerThread() {
        if (workerHandler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Not on ArContentsManagerImpl worker thread!");
        }
    }

    /**
     * Starts the worker thread before anything else, because the processor and signaler callbacks
     * set up below post to it. The ArProcessor exists only when AR is enabled in the static
     * config; otherwise it stays null and the AR methods below return early or return null.
     */
    ArContentsManagerImpl(Context context, MediaConfig config, CallEngine callManager, InteractionMsgManager signaler) {
        // The application context is kept instead of the passed one; the decoration renderer is
        // later built from it.
        appContext = context.getApplicationContext();
        HandlerThread thread = new HandlerThread("trtc.ArContentsManagerWorker");
        thread.start();
        workerHandler =  new Handler(thread.getLooper());

        mediaConfig = config;
        MediaConfig.StaticVariables variables = mediaConfig.getStaticVariables();
        if (variables.isEnableAR()) {
            arProcessor = new ArProcessor(context, variables.getVisionComplexity(),
                    variables.isOesTo2DTexConvertingUsedAlwaysInArProcessor(), new ArProcessor.ArProcessorListener() {

                @Override
                public void onFrontalFaceCaptured(final byte[] frontalFace) {
                    // Face captures arrive on the processor's thread and are reposted so
                    // eventListener is read on the worker thread.
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (eventListener != null) {
                                eventListener.onFrontalFaceCaptured(frontalFace);
                            }
                        }
                    });
                }

                @Override
                public void onRgbaDataCaptured(final Bitmap bitmap) {
                    // RGBA frames are delivered on the processor's own thread without reposting;
                    // the field is read once into a local so that a concurrent
                    // setFrameListener(null) cannot null it between the check and the call.
                    com.skt.trtc.ar.ArController.RgbaFrameListener listener = rgbaListener;
                    if (listener == null) {
                        return ;
                    }

                    listener.onRgbaDataCaptured(bitmap);
                }
            });
        }
        else {
            arProcessor = null;
        }

        this.callManager = callManager;
        callSignaler = signaler;
        // The four request and ack callbacks repost to the worker thread through the process
        // methods; custom data and download notices call eventListener directly on the signaler's
        // thread.
        callSignaler.setContentsListener(new InteractionMsgManager.ContentsListener() {
            @Override
            public void onScreenFrameAck(int transactionId, ResultListener.ResultCode result) {
                processOnRecvSetLayoutRequestAck(transactionId, result);
            }

            @Override
            public void onContentAck(int transactionId, ResultListener.ResultCode result) {
                processOnRecvContentAck(transactionId, result);
            }

            @Override
            public void onScreenFrame(int id, String layout) {
                processOnRecvSetLayoutRequest(id, layout);
            }

            @Override
            public void onContent(int id, String contentId, String mode) {
                processOnRecvInteractionRequest(id, contentId, mode);
            }

            @Override
            public void onClientCustom(JSONObject customData) {
                TrtcLog.info("ArContentsManagerImpl", "onRecvClientCustomMessage body: " + customData + ", listener: " + eventListener);
                if (eventListener != null) {
                    eventListener.onJsonData(customData);
                }
            }

            @Override
            public void onDownload(String contentsId) {
                TrtcLog.info("ArContentsManagerImpl", "onRecvDownloadRequest " + contentsId + ", listener: " + eventListener);
                if (eventListener != null) {
                    eventListener.onError(contentsId);
                }
            }
        });
    }

    /**
     * Supplies the layout view and aspect ratio to the renderer; startLayout receives a null mode
     * and configs for "free" frames, and stopLayout is called only when a layout was marked
     * active.
     */
    public interface LayoutController extends AspectRatioProvider {
        void startLayout(boolean rendering, com.skt.trtc.view.LayoutMode mode, ArrayList<CameraConfig> configs);
        com.skt.trtc.view.FrameConsumer getLayoutView();
        void stopLayout();
    }

    /**
     * Drops both pending requests, stops the current contents (which posts onWarning), optionally
     * releases the renderer, and returns to NONE. The peer-cancel path passes false so the
     * renderer is kept for reuse.
     */
    private void clearAll(boolean removeRenderer) {
        checkWorkerThread();
        TrtcLog.info("ArContentsManagerImpl", "clearAll_ot");
        sentRequest = null;
        recvRequest = null;
        stopContents();
        if (removeRenderer) {
            releaseRenderer();
        }
        setInteractionState(InteractionState.NONE);
    }

    /**
     * Maps the peer's layout names case-insensitively, e.g. "LeftRight" gives VERTICAL_SPLIT. An
     * unknown name throws in debug mode and otherwise is logged and falls back to
     * HORIZONTAL_SPLIT. requestType must not be null.
     */
    private LayoutMode toLayoutType(String requestType) {
        if (requestType.equalsIgnoreCase("floating")) {
            return LayoutMode.LAYERED;
        }
        else if (requestType.equalsIgnoreCase("circleFloating")) {
            return LayoutMode.CIRCLE_LAYERED;
        }
        else if (requestType.equalsIgnoreCase("topBottom")) {
            return LayoutMode.HORIZONTAL_SPLIT;
        }
        else if (requestType.equalsIgnoreCase("leftRight")) {
            return LayoutMode.VERTICAL_SPLIT;
        }
        else if (requestType.equalsIgnoreCase("obliqueTopBottom")) {
            return LayoutMode.DIAGONAL_SPLIT;
        }
        else {
            if (EngineFactory.debugMode) {
                throw new AssertionError("Unsupported layout requestType " + requestType);
            }
            TrtcLog.error("ArContentsManagerImpl", "Unsupported layout requestType " + requestType);
        }

        return LayoutMode.HORIZONTAL_SPLIT;
    }

    /**
     * The flag is cleared only when a controller exists, so with no controller it stays as it was.
     */
    private void stopLayoutIfActive() {
        if (layoutActive == true) {
            if (layoutController != null) {
                layoutActive = false;
                layoutController.stopLayout();
            }
        }
    }

    /**
     * Posts to the main looper and converts the layout string there; requestedInCallee is true
     * from the ack of our own request and false when the peer sent the layout.
     */
    private void notifyLayoutChanged(final String layout, final boolean requestedInCallee) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onLayoutChanged(toLayoutType(layout), requestedInCallee);
                }
            }
        });
    }

    /**
     * A null callback is allowed and only the log line is written.
     */
    private void fireOnResult(ResultListener callback, ResultListener.ResultCode error) {
        TrtcLog.info("ArContentsManagerImpl", "fireOnResult code " + error + ", result: " + callback);
        if (callback != null) {
            callback.onResult(error);
        }
    }

    /**
     * True when contents is null, lacks a mode or screen frame, has mode "sendonly", or has frame
     * "none". For example mode "sendrecv" with frame "free" is playable, while mode "sendonly"
     * with frame "free" is not, so no layout starts for it.
     */
    private boolean isNonPlayable(ArContentsImpl contents) {
        return contents == null ||
                contents.getMode() == null ||
                contents.getScreenFrame() == null ||
                contents.getMode().equalsIgnoreCase("sendonly") ||
                contents.getScreenFrame().equalsIgnoreCase("none");
    }

    /**
     * Local screenframe request; transactionId is matched against the peer's ack before
     * resultCallback is fired.
     */
    private class LayoutRequest {
        String layoutType;
        int transactionId;
        ResultListener resultCallback;
    }

    /**
     * One content request: contents is set for local requests (null meaning stop), contentId for
     * requests received from the peer.
     */
    private class ContentRequest {
        ArContentsImpl contents;
        int transactionId;
        String contentId;
        ResultListener listener;
        @Override
        public String toString() {
            return "contentId: " + contentId + ", transactionId: " + transactionId + ", this: " + hashCode();
        }
    }

    /**
     * Replaces whatever is playing. It first resets filters, the segment filter, the renderer and
     * sounds, then applies the new contents' filters and layout, and finally hands the contents
     * (or null) to the processor. Does nothing when AR is disabled.
     */
    private void playContents(ArContentsImpl arContentsImpl) {
        checkWorkerThread();
        if (arProcessor == null) {
            return;
        }

        TrtcLog.info("ArContentsManagerImpl", "playContents " + arContentsImpl);
        // Resetting to the base list and nulling contentFilter drops the previous contents'
        // filter; setFilterInContents re-adds one for the new contents.
        arProcessor.setFilter(filters);
        arProcessor.setSegmentFilter(null);
        if (renderer != null) {
            renderer.stop();
        }

        SoundPlayerManager.getInstance().releaseAll();
        contentFilter = null;

        if (arContentsImpl == null) {
            currentContents = null;
            stopLayoutIfActive();
        }
        else {
            currentContents = arContentsImpl;

            setFilterInContents(arContentsImpl);
            setSegmentFilterInContents(arContentsImpl);

            // Non-playable contents still get their filters and reach the processor, but any
            // active layout is stopped.
            if (isNonPlayable(arContentsImpl)) {
                stopLayoutIfActive();
            }
            else {
                String layoutType = arContentsImpl.getScreenFrame();
                if (layoutController != null && layoutType != null && !layoutType.isEmpty()) {
                    layoutActive = true;
                    // A "free" frame starts the layout without a mode or configs and always
                    // ensures the renderer, whether or not there are decorations.
                    if (layoutType.equalsIgnoreCase("free")) {
                        layoutController.startLayout(arContentsImpl.hasDecorations(), null, null);
                        ensureRenderer(arContentsImpl, null);
                    }
                    else {
                        // The same configs list goes to startLayout and then to the renderer; it
                        // stays null without decorations, and then no renderer is started.
                        ArrayList<CameraConfig> configs = null;
                        if (arContentsImpl.hasDecorations()) {
                            configs = new ArrayList<>();
                        }
                        layoutController.startLayout(arContentsImpl.hasDecorations(), toLayoutType(layoutType), configs);
                        if (arContentsImpl.hasDecorations()) {
                            ensureRenderer(arContentsImpl, configs);
                        }
                    }
                }
            }
        }

        // Reached for every call past the AR check, including null to stop the processor's
        // contents.
        arProcessor.setArContents(arContentsImpl, 0);
    }

    /**
     * Used when no call is connected: only null or non-playable contents are accepted, since
     * playable ones need a layout. For example contents with mode "sendonly" play locally and give
     * LOCAL_PLAYING, while contents with a layout frame and mode "sendrecv" fail with
     * INVALID_PARAM.
     */
    private void processOfflineContents(ArContentsImpl arContentsImpl, ResultListener callback) {
        checkWorkerThread();
        TrtcLog.info("ArContentsManagerImpl", "AR:processOfflineContents");

        if (arContentsImpl != null && isNonPlayable(arContentsImpl) == false) {
            fireOnResult(callback, ResultListener.ResultCode.INVALID_PARAM);
            return;
        }
        playContents(arContentsImpl);

        if (arContentsImpl == null) {
            setInteractionState(InteractionState.NONE);
        }
        else {
            setInteractionState(InteractionState.LOCAL_PLAYING);
        }
        fireOnResult(callback, ResultListener.ResultCode.SUCCEED);
    }

    /**
     * Handles the peer's answer to our content request on the worker thread; the requester's
     * listener gets the peer's result code.
     */
    private void processOnRecvContentAck(final int transactionId, final ResultListener.ResultCode result) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                TrtcLog.info("ArContentsManagerImpl", "processOnRecvContentAck transactionId: " + transactionId + ", result: " + result + ", currentSentRequestContents: " + sentRequest + ", interactionState: " + interactionState);
                // No request outstanding: nothing to resolve, but the queue is still drained.
                if (sentRequest == null) {
                    processQueuedRequestContent();
                    return ;
                }

                // A stale or foreign ack leaves state and the queue untouched.
                if (sentRequest.transactionId != transactionId) {
                    TrtcLog.verbose("ArContentsManagerImpl", "processOnRecvAck. Not My Request");
                    return ;
                }

                if (result == ResultListener.ResultCode.SUCCEED) {
                    // On success the mode decides the outcome: null contents or "recvonly" stop
                    // playback (NONE), "sendonly" plays locally (LOCAL_PLAYING), any other mode
                    // plays interactively (INTERACTION_PLAYING).
                    if (sentRequest.contents == null || sentRequest.contents.getMode().equalsIgnoreCase("recvonly")) {
                        setInteractionState(InteractionState.NONE);
                        stopContents();
                    }
                    else if (sentRequest.contents.getMode().equalsIgnoreCase("sendonly")) {
                        setInteractionState(InteractionState.LOCAL_PLAYING);
                        playContents(sentRequest.contents);
                    }
                    else {
                        setInteractionState(InteractionState.INTERACTION_PLAYING);
                        playContents(sentRequest.contents);
                    }
                }
                else {
                    // On failure the state is reset only from the two "sent" states, so a state
                    // reached meanwhile (e.g. INTERACTION_MSG_RECV) is kept.
                    if (interactionState == InteractionState.LOCAL_MSG_SENT || interactionState == InteractionState.INTERACTION_MSG_SENT) {
                        setInteractionState(InteractionState.NONE);
                    }
                }
                // The listener is told after the state has changed; draining the queue then clears
                // sentRequest and may send the queued request.
                fireOnResult(sentRequest.listener, result);
                processQueuedRequestContent();
            }
        });
    }

    /**
     * Peer asks to start or stop contents; without a connected session the message is dropped and
     * no ack is sent.
     */
    private void processOnRecvInteractionRequest(final int transactionId, final String contentId, final String mode) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                CallSession session = callManager.getSession();
                if (session == null || !session.isConnected()) {
                    TrtcLog.error("ArContentsManagerImpl", "processOnRecvInteractionRequest Invalid Call State");
                    return;
                }

                TrtcLog.info("ArContentsManagerImpl", "processOnRecvInteractionRequest transactionId: " + transactionId + ", contentId: " + contentId + ", peerMode: " + mode + ", current_interactionState: " + interactionState);

                // An empty id or a peer "sendonly" mode needs nothing from this side. It is acked
                // SUCCEED unless our own interactive request is pending; any interactive contents
                // playing are also stopped.
                if (contentId == null || contentId.isEmpty() || (mode != null && mode.equalsIgnoreCase("sendonly"))) {
                    if (interactionState == InteractionState.NONE || interactionState == InteractionState.LOCAL_MSG_SENT || interactionState == InteractionState.LOCAL_PLAYING) {
                        callSignaler.sendAck(session.getSessionId(), transactionId, "content", ResultListener.ResultCode.SUCCEED);
                    } else if (interactionState == InteractionState.INTERACTION_PLAYING) {
                        callSignaler.sendAck(session.getSessionId(), transactionId, "content", ResultListener.ResultCode.SUCCEED);
                        // Ack is sent before clearing, and the renderer is kept for later
                        // contents.
                        clearAll(false);
                    } else if (interactionState == InteractionState.INTERACTION_MSG_SENT) {
                        // Our pending interactive request takes priority over the peer's stop or
                        // send-only request.
                        TrtcLog.info("ArContentsManagerImpl", "Reject peer's request by priority");
                        callSignaler.sendAck(session.getSessionId(), transactionId, "content", ResultListener.ResultCode.PEER_REJECT);
                    } else {
                        if (EngineFactory.debugMode) {
                            throw new AssertionError("Fix me. " + interactionState);
                        }
                        TrtcLog.error("ArContentsManagerImpl", "Fix me. " + interactionState);
                        callSignaler.sendAck(session.getSessionId(), transactionId, "content", ResultListener.ResultCode.PEER_REJECT);
                    }
                    return ;
                }

                // Both sides sent interactive requests at once: the caller side rejects the
                // peer's, while the callee side falls through and records the peer's request
                // instead.
                if (interactionState == InteractionState.INTERACTION_MSG_SENT) {
                    TrtcLog.info("ArContentsManagerImpl", "Race Condition occurs " + contentId + ", isOutgoing: " + session.isCaller());
                    if (session.isCaller()) {
                        callSignaler.sendAck(session.getSessionId(), transactionId, "content", ResultListener.ResultCode.PEER_REJECT);
                        return ;
                    }
                }

                // The request now waits for the app to accept it by calling start with peer
                // contents of the same id; see processOnlineContents.
                setInteractionState(InteractionState.INTERACTION_MSG_RECV);
                recvRequest = new ContentRequest();
                recvRequest.contentId = contentId;
                recvRequest.transactionId = transactionId;
                if (eventListener != null) {
                    eventListener.onInteractionRequest(contentId);
                }
            }
        });
    }

    /**
     * Peer asks for a layout; it is accepted unless our own layout request is pending and this
     * side is the caller. Session level 1 gets fixed video params before the app is notified.
     */
    private void processOnRecvSetLayoutRequest(final int transactionId, final String layout) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                CallSession session = callManager.getSession();
                if (session == null || !session.isConnected()) {
                    TrtcLog.error("ArContentsManagerImpl", "processOnRecvSetLayoutRequest Invalid Call State");
                    return ;
                }

                if (layoutRequest != null) {
                    TrtcLog.info("ArContentsManagerImpl", "processOnRecvSetLayoutRequest Race Condition occurs, isOutgoing: " + session.isCaller());
                    if (session.isCaller()) {
                        callSignaler.sendAck(session.getSessionId(), transactionId, "screenframe", ResultListener.ResultCode.PEER_REJECT);
                        return ;
                    }
                }

                callSignaler.sendAck(session.getSessionId(), transactionId, "screenframe", ResultListener.ResultCode.SUCCEED);
                if (session.getLevel() == 1) {
                    session.setVideoParams(0 ,0, 100, 100);
                }

                notifyLayoutChanged(layout, false);
            }
        });
    }

    /**
     * Resolves our own layout request; only a matching transaction id counts, the callback gets
     * any result, and the slot is cleared after.
     */
    private void processOnRecvSetLayoutRequestAck(final int transactionId, final ResultListener.ResultCode result) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                TrtcLog.info("ArContentsManagerImpl", "processOnRecvSetLayoutRequestAck transactionId: " + transactionId + ", currentRequestLayout: " + layoutRequest + ", currentRequestLayout_tid: " + (layoutRequest != null ? String.valueOf(layoutRequest.transactionId) : "null"));

                if (layoutRequest == null || layoutRequest.transactionId != transactionId) {
                    return ;
                }

                if (result == ResultListener.ResultCode.SUCCEED) {
                    notifyLayoutChanged(layoutRequest.layoutType, true);
                }

                fireOnResult(layoutRequest.resultCallback, result);
                layoutRequest = null;
            }
        });
    }

    /**
     * Decides what to do with a request while connected: queue it while a message is outstanding,
     * accept a pending peer request, or send a new content request.
     */
    private void processOnlineContents(String sessionId, ContentRequest request) {
        checkWorkerThread();
        TrtcLog.info("ArContentsManagerImpl", "AR:processOnlineContents request:" + request + ", interactionState: " + interactionState + ", currentRecvRequestContents: " + recvRequest);
        if (interactionState == InteractionState.LOCAL_MSG_SENT ||
                interactionState == InteractionState.INTERACTION_MSG_SENT) {
            // Accepting peer contents answers an incoming request and cannot wait in the queue, so
            // it fails with INVALID_STATE.
            if (request.contents != null && request.contents.isPeer()) {
                fireOnResult(request.listener, ResultListener.ResultCode.INVALID_STATE);
                return;
            }

            TrtcLog.info("ArContentsManagerImpl", "processOnlineContents. queueing msg " + request.contents);
            queuedRequest = request;
        }
        else {
            // Stop request: any waiting peer request is rejected first, then an empty content id
            // and mode are sent and LOCAL_MSG_SENT awaits the ack.
            if (request.contents == null) {
                cancelPrevRecvRequest(sessionId, request);

                request.transactionId = callSignaler.sendSetContentsRequest(sessionId, "", "");
                sentRequest = request;
                setInteractionState(InteractionState.LOCAL_MSG_SENT);
            } else if (request.contents.isPeer()) {
                // Acceptance needs INTERACTION_MSG_RECV and a case-insensitive id match; the
                // peer's transaction is acked and playback starts at once without another round
                // trip.
                if (interactionState == InteractionState.INTERACTION_MSG_RECV && recvRequest != null && recvRequest.contentId.equalsIgnoreCase(request.contents.getContentsId())) {
                    callSignaler.sendAck(sessionId, recvRequest.transactionId, "content", ResultListener.ResultCode.SUCCEED);

                    playContents(request.contents);
                    setInteractionState(InteractionState.INTERACTION_PLAYING);
                    fireOnResult(request.listener, ResultListener.ResultCode.SUCCEED);
                } else {
                    TrtcLog.error("ArContentsManagerImpl", "Invalid state. currentRecvRequestContents: " + recvRequest + ", isPeer: " + request.contents.isPeer() + ", interactionState: " + interactionState);
                    fireOnResult(request.listener, ResultListener.ResultCode.INVALID_STATE);
                }
            } else {
                // Own contents: a waiting peer request is rejected, then the request is sent;
                // playback waits for the ack in processOnRecvContentAck.
                cancelPrevRecvRequest(sessionId, request);

                request.transactionId = callSignaler.sendSetContentsRequest(sessionId, request.contents.getContentsId(), request.contents.getMode());
                sentRequest = request;

                if (request.contents.getMode().equalsIgnoreCase("sendonly")) {
                    setInteractionState(InteractionState.LOCAL_MSG_SENT);
                } else {
                    setInteractionState(InteractionState.INTERACTION_MSG_SENT);
                }
            }
        }
    }

    /**
     * Runs after each content ack: clears sentRequest first, then replays the queued request if a
     * call is still connected; otherwise the queued request is left in place.
     */
    private void processQueuedRequestContent() {
        checkWorkerThread();
        TrtcLog.info("ArContentsManagerImpl", "processQueuedRequestContent queuedRequestContents: " + queuedRequest + ", current_interactionState: " + interactionState);
        sentRequest = null;

        if (queuedRequest == null) {
            return;
        }

        CallSession session = callManager.getSession();
        if (session == null || !session.isConnected()) {
            TrtcLog.error("ArContentsManagerImpl", "processQueuedRequestContent Invalid Call State");
            return ;
        }

        // The slot is cleared only after the replay returns.
        processOnlineContents(session.getSessionId(), queuedRequest);
        queuedRequest = null;
    }

    /**
     * Rejects the waiting peer request with PEER_REJECT only in INTERACTION_MSG_RECV; recvRequest
     * itself is left set, and the caller's state change moves away from that state.
     */
    private void cancelPrevRecvRequest(String sessionId, ContentRequest current) {
        if (interactionState == InteractionState.INTERACTION_MSG_RECV && recvRequest != null) {
            // cancel prev request
            TrtcLog.info("ArContentsManagerImpl", "Prev request canceled by new user request: " + current.contents);
            callSignaler.sendAck(sessionId, recvRequest.transactionId, "content", ResultListener.ResultCode.PEER_REJECT);
        }
    }

    /**
     * Releases and drops the renderer so ensureRenderer builds a new one next time.
     */
    private void releaseRenderer() {
        checkWorkerThread();
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * Base filter list; applyFilters always puts it before the contents filter.
     */
    private List<ArFilter> filters;
    /**
     * Filter from the current contents' first layer; playContents resets it on every change.
     */
    private ArFilter contentFilter;

    /**
     * Combines both sources, base list first, e.g. filters [A, B] and contentFilter C give [A, B,
     * C]; with neither, the processor's filter is cleared.
     */
    private void applyFilters() {
        if (filters == null && contentFilter == null) {
            arProcessor.setFilter(null);
            return ;
        }

        List<ArFilter> list = new ArrayList<>();
        if (filters != null) {
            list.addAll(filters);
        }
        if (contentFilter != null) {
            list.add(contentFilter);
        }

        arProcessor.setFilter(list);
    }

    /**
     * Returns null for a null or empty name or when ArFilterCustom does not accept the name and
     * value.
     */
    private ArFilter createFilter(String name, long value) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        ArFilter filter = new ArFilterCustom();
        if (((ArFilterCustom)filter).selectFilter(name, value) == false) {
            return null;
        }

        return filter;
    }

    /**
     * Only the first layer's filter is used; if it cannot be created, contentFilter stays null and
     * the base list set by playContents remains in effect.
     */
    private void setFilterInContents(ArContentsImpl impl) {
        checkWorkerThread();
        if (arProcessor == null) {
            return ;
        }

        ArrayList<SceneParser.Layer> items = impl.selectContentsList();
        if (items == null || items.size() == 0) {
            return ;
        }

        SceneParser.Layer.Filter filter = items.get(0).getFilter();
        if (filter == null) {
            return ;
        }

        contentFilter = createFilter(filter.name, filter.value);
        if (contentFilter == null) {
            return ;
        }

        TrtcLog.info("ArContentsManagerImpl", "setFilterInContents " + filter.name + ", filter: " + contentFilter);
        applyFilters();
    }

    /**
     * Only actual changes are logged; setting the same state again does nothing.
     */
    private void setInteractionState(InteractionState state) {
        checkWorkerThread();
        if (interactionState == state) {
            return ;
        }

        TrtcLog.info("ArContentsManagerImpl", "setInteractionState state " + state);
        interactionState = state;
    }

    /**
     * The segment filter comes from the item extra at index 0; if creating it fails, the processor
     * keeps the null segment filter set by playContents.
     */
    private void setSegmentFilterInContents(ArContentsImpl impl) {
        checkWorkerThread();
        if (arProcessor == null) {
            return ;
        }

        SceneParser.Layer.Segment segment = impl.getItemExtra(0);
        if (segment != null && segment.getFilter() != null) {
            ArFilter arFilter = createFilter(segment.getFilter().name, segment.getFilter().value);
            if (arFilter == null) {
                return ;
            }

            TrtcLog.info("ArContentsManagerImpl", "setSegmentFilterInContents " + segment.getFilter().name + ", filter: " + arFilter);
            arProcessor.setSegmentFilter(arFilter);
        }
    }

    /**
     * The renderer is created and initialized once and then reused; each call restarts it with the
     * new contents, the layout view and the configs list, which may be null.
     */
    private void ensureRenderer(ArContentsImpl arContentsImpl, ArrayList<CameraConfig> render) {
        checkWorkerThread();
        if (layoutController == null) {
            return ;
        }

        FrameConsumer layoutView = layoutController.getLayoutView();
        if (renderer == null) {
            renderer = new DecorationFrameRenderer(appContext, mediaConfig.getStaticVariables().getEglVideoCallRendererFps());
            renderer.initialize();
        }
        renderer.start(arContentsImpl, layoutView, layoutController, render);
    }

    /**
     * NONE: idle; LOCAL_MSG_SENT and INTERACTION_MSG_SENT: our send-only/stop or interactive
     * request awaits an ack; LOCAL_PLAYING and INTERACTION_PLAYING: contents play locally or with
     * the peer; INTERACTION_MSG_RECV: a peer request awaits local acceptance.
     */
    private enum InteractionState {
        NONE,
        LOCAL_MSG_SENT,
        LOCAL_PLAYING,
        INTERACTION_MSG_SENT,
        INTERACTION_MSG_RECV,
        INTERACTION_PLAYING
    }


    /**
     * Does nothing when nothing plays; otherwise stops playback and tells the app through
     * onWarning on the main looper.
     */
    private void stopContents() {
        checkWorkerThread();
        TrtcLog.info("ArContentsManagerImpl", "AR:stopContents() " + currentContents);

        if (currentContents != null) {
            // The id is read first because playContents(null) clears currentContents.
            final String contentsId = currentContents.getContentsId();
            playContents(null);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onWarning(contentsId);
                    }
                }
            });
        }
    }

    /**
     * Releases all sounds and disables the sound player; the ArProcessor itself is not touched
     * here.
     */
    void resetArProcessor() {
        SoundPlayerManager.getInstance().releaseAll();
        SoundPlayerManager.getInstance().setEnabled(false);
    }

    /**
     * A non-null listener starts RGBA capturing and null stops it; the field is read on the
     * processor's thread in onRgbaDataCaptured.
     */
    @Override
    public void setFrameListener(RgbaFrameListener listener) {
        rgbaListener = listener;
        if (listener != null) {
            arProcessor.startRGBACapturing();
            TrtcLog.debug("ArContentsManagerImpl", "setRgbaDataCapturedListener startRGBACapturing ");
        } else {
            arProcessor.stopRGBACapturing();
            TrtcLog.debug("ArContentsManagerImpl", "setRgbaDataCapturedListener stopRGBACapturing ");
        }
    }

    /**
     * Each call wraps the shared processor in a new ArContentsImpl; null when AR is disabled.
     */
    @Override
    public ArEngine getEngine() {
        return arProcessor == null ? null : new ArContentsImpl(arProcessor);
    }

    /**
     * Reports the processor's isAvailableTNN result, and false when AR is disabled.
     */
    @Override
    public boolean isRunning() {
        boolean result = arProcessor != null ? arProcessor.isAvailableTNN() : false;
        TrtcLog.debug("ArContentsManagerImpl", "isAvailablePortraitSegmentation result:" + result);
        return result;
    }

    /**
     * Built once and reused; null when AR is disabled. Frames go straight to the processor on the
     * capturer's thread, while pause, resume and start also switch sound playback.
     */
    @Override
    public CameraCapturer.VideoFrameListener getVideoFrameListener() {
        if (arProcessor == null) {
            return null;
        }

        if (captureCallback == null) {
            captureCallback = new CameraCapturer.VideoFrameListener() {
                @Override
                public void onVideoFrameCapturedAsByteBuffer(byte[] data, int width, int height, int rotation, boolean isFrontCamera, long timestampNs, CameraVideoCapturer.VideoFrameResults results) {
                    arProcessor.onVideoFrameCapturedAsByteBuffer(data, width, height, rotation, isFrontCamera, timestampNs, results);
                }

                @Override
                public void onVideoFrameCapturedAsTextureId(int textureId, boolean isFrontCamera, int width, int height, int rotation, boolean is2DTexOES, long timestampNs, CameraVideoCapturer.VideoFrameResults results) {
                    arProcessor.onVideoFrameCapturedAsTextureId(textureId, isFrontCamera, width, height, rotation, is2DTexOES, timestampNs, results);
                }

                @Override
                public void onVideoFramePaused() {
                    SoundPlayerManager.getInstance().setEnabled(false);
                    arProcessor.onVideoFramePaused();
                }

                @Override
                public void onVideoFrameResumed() {
                    SoundPlayerManager.getInstance().setEnabled(true);

                    // currentContents belongs to the worker thread, so the effect is replayed
                    // there while the processor is resumed right away.
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentContents != null) {
                                currentContents.playEffect();
                            }
                        }
                    });
                    arProcessor.onVideoFrameResumed();
                }

                @Override
                public void onVideoFrameStarted() {
                    SoundPlayerManager.getInstance().setEnabled(true);

                    arProcessor.onVideoFrameStarted();
                }

                @Override
                public void onVideoFrameStopped() {
                    arProcessor.onVideoFrameStopped();
                }
            };
        }

        return captureCallback;
    }


    /**
     * Public entry point; all work is posted to the worker thread. Without a connected session the
     * contents are handled offline, otherwise they become a negotiated request. The engine must be
     * an ArContentsImpl such as getEngine returns, or the cast fails.
     */
    @Override
    public void start(ArEngine arContentsImpl, ResultListener callback) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                TrtcLog.info("ArContentsManagerImpl", "AR:setArContents() - arContentsImpl= " + arContentsImpl);

                CallSession session = callManager.getSession();
                if (session == null || !session.isConnected()) {
                    processOfflineContents((ArContentsImpl) arContentsImpl, callback);
                    return ;
                }

                ContentRequest request = new ContentRequest();
                request.contents = (ArContentsImpl) arContentsImpl;
                request.listener = callback;

                processOnlineContents(session.getSessionId(), request);
            }
        });
    }

}
