/*
 * Holds the app's call state around the engine's GroupSession objects: one active session that
 * owns call audio, participant listeners and the alone timer, and one waiting session for a join
 * request. Calls start through prepareAndStartCall, reEnterCall, requestCall or presentCall; each
 * gets a token payload from requestAuthPayload, checks busy state, runs configureSdk and asks the
 * engine factory for a session. The constructor's factory listener attaches sessionListener and
 * groupSessionEventListener to every new session, and their callbacks drive notifications,
 * history, Sentry records and audio, clearing handler state on RELEASED. Screens subscribe through
 * listener lists that are changed on the main thread.
 */
package com.skt.prod.together.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.TermsAgree.TermAgreeActivityForRestart;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.MyGcmListenerService;
import com.skt.prod.together.service.PcidManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.prod.together.service.applink.AppLinkPayloadManager;
import com.skt.prod.together.service.applink.AppLinkResponseSender;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.prod.together.utils.TLifecycleObserver;
import com.skt.trtc.CallAudioManager;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.GroupSessionAudioRouteManager.AudioRoute;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.GroupSession.CallEndReason;
import com.skt.trtc.session.GroupSession.CallSessionState;
import com.skt.trtc.session.GroupSessionFactory;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.RequestCallManager;
import com.skt.trtc.session.SubHostManager;
import com.skt.trtc.utils.CallStateMonitor;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import app.util.DeviceIdentifier;
import app.audio.AudioDeviceManager;
import app.audio.CameraHandler;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;
import io.sentry.protocol.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerGroupConnector;

/**
 * Singleton reached through getInstance. Most mutating methods assert the main thread with
 * ThreadUtils2.checkMainThread, and the engine callbacks below either assert it or post to it
 * before touching the screen listener lists.
 */
public class GroupSessionHandler {

    /**
     * Private preferences file whose only entry here is the recent-key JSON list kept by
     * isDuplicateKey.
     */
    private final SharedPreferences prefs;
    /**
     * Engine audio manager that supplies the ringtone and voice-call players driven by
     * handleAudios, updateAudioForRole, stopRingtone and muteSpeaker.
     */
    private final CallAudioManager audioController;
    /**
     * The session that owns the call screen, audio and listeners. It is package-private so
     * PresentCallTask can read its room id. It is assigned only by setActiveSession and cleared
     * only by releaseActiveSession, and most public getters answer null, 0 or false while it is
     * null.
     */
    GroupSession activeSession;
    /**
     * Session created by requestCall that waits to be admitted. setWaitingSession replaces it, and
     * releaseWaitingSession releases it and sets it back to null.
     */
    private GroupSession waitingSession;
    /**
     * Built lazily by getOemMonitor; stays null if building it throws SecurityException, in which
     * case a phone call on the device is not detected.
     */
    private CallStateMonitor oemMonitor;
    /**
     * Wall-clock milliseconds taken when the active session reaches CONNECTED;
     * releaseActiveSession resets it to 0, so 0 means no connected call.
     */
    private long connectTime;
    /**
     * Non-null exactly while an alone-timeout countdown is scheduled; updateAloneTimeout uses the
     * null check to avoid restarting a running countdown.
     */
    private Timer aloneTimeoutTimer = null;
    /**
     * The four screen listener lists: the add methods skip duplicates, and every add and remove
     * asserts the main thread.
     */
    private final ArrayList<SessionStateListener> sessionStateListeners = new ArrayList<>();
    private final ArrayList<ParticipantStateListener> participantStateListeners = new ArrayList<>();
    private final ArrayList<ParticipantEventListener> participantEventListeners = new ArrayList<>();
    private final ArrayList<ConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * JSON string built once by getClientMetadata and reused for every later session request.
     */
    private String clientMetadata;
    /**
     * Attached by the factory listener to every created session, including inactive ones made
     * while busy, so each step below that concerns only the real call checks isActiveSession.
     * Audio is re-evaluated first, then the per-state work runs, then screens are told on the main
     * thread.
     */
    private final GroupSession.GroupSessionListener sessionListener = new GroupSession.GroupSessionListener() {
        @Override
        public void onSessionStateChanged(GroupSession session, CallSessionState callSessionState, CallEndReason callEndReason) {
            TrtcLog.debug("GroupSessionHandler", "state: " + callSessionState
                    + ", isActiveSession: " + session.isActiveSession()
                    + ", sessionId: " + session.getSessionId());

            // Only the active session may change ringtone or call audio; a second incoming session
            // turned away as busy must not stop or start the current call's sound.
            if (session.isActiveSession()) {
                GroupSessionHandler.getInstance().handleAudios();
            }

            switch (callSessionState) {
                // No side effects for these states here; any sound they need is decided by
                // handleAudios.
                case CREATED:
                case REQUESTING:
                case ACCEPTED:
                case RELEASING:
                case ENTERING:

                break;
                // An incoming call has been presented: the active session is shown as ringing,
                // while an inactive one is released as busy in handleRecvPresentAck.
                case RECV_PRESENT_ACK:
                handleRecvPresentAck(session);
                break;
                case CONNECTED:
                // Connect marks the start of the call: the timestamp for getConnectTime, a history
                // touch, replacing the ringing notification with the in-meeting one, and a fresh
                // alone-timer check because there may be nobody else in the room yet.
                connectTime = System.currentTimeMillis();
                HistoryDataMaker.touchHistory(session.getSessionId());
                TRTCGroupSessionService.getInstance().cancelIncomingNotification();
                TRTCGroupSessionService.getInstance().showOngoingCallNotification(getContext().getString(R.string.in_meeting), "", false
                        ,R.string.end_call, true);
                updateAloneTimeout();
                AppLinkPayloadManager.getInstance().sendCallInfoResponse(getContext(), session.getSessionId());
                recordConnected(session);
                break;
                // Handler cleanup runs before the Sentry record. A release because another device
                // took the call is not recorded as a disconnect.
                case RELEASED:
                onSessionReleased(session, callSessionState, callEndReason);
                if (callEndReason != CallEndReason.DISCONNECTED_BY_ANOTHER_DEVICE) {
                    recordDisconnected(session, callEndReason);
                }
                break;
                default:
                TrtcLog.error("GroupSessionHandler", "check here: " + callSessionState);
                break;
            }

            // NUGU-AGENT
            if (NuguManager.getInstance().isNuguDevice()) {
                // This call-state broadcast is sent for every session on isNuguDevice devices,
                // inactive ones included, since the active-session check comes after it.
                NuguManager.getInstance().sendCallStateBroadcast(session);
            }

            // Screens hear only about the active session.
            if (!session.isActiveSession()) {
                return;
            }

            ThreadUtils2.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A copy is iterated so a listener may add or remove listeners from inside its
                    // callback without a ConcurrentModificationException from the list's iterator.
                    ArrayList<SessionStateListener> listCopy = new ArrayList<>(sessionStateListeners);
                    for (SessionStateListener l : listCopy) {
                        l.onSessionStateChanged(session, callSessionState, callEndReason);
                    }
                }
            });
        }
    };
    /**
     * Cleans up after any session reaches RELEASED: history result, missed-call notification,
     * handler state and the release toast. The missed call is named after the released session's
     * own caller, which for a call turned away as busy is not the active session's.
     */
    private void onSessionReleased(GroupSession session, CallSessionState callSessionState, CallEndReason callEndReason) {
        TrtcLog.debug("GroupSessionHandler", "reason: " + callEndReason + ", groupSession: " + session);

        // Always true when called from sessionListener's RELEASED case, so every released session,
        // active or not, gets its history result from reportCallEnd.
        if (callSessionState == CallSessionState.RELEASED) {
            reportCallEnd(session, callEndReason);
        }

        if (session.isIncoming()) {

            // A missed-call notification is shown only for an incoming session that never
            // connected, and not when the user rejected it, another device took it or an
            // alternative service was used. A USER_BUSY end is passed as the busy flag.
            if (session.getConnectedTime() == 0
                    && callEndReason != CallEndReason.CALL_REJECTED
                    && callEndReason != CallEndReason.DISCONNECTED_BY_ANOTHER_DEVICE
                    && callEndReason != CallEndReason.ALTERNATIVE_SERVICE
                    ) {
                TRTCGroupSessionService.getInstance().showMissedCallNotification(getCallerDisplayName(session), callEndReason == CallEndReason.USER_BUSY);
                TermAgreeActivityForRestart.refreshTermsState();
            }
        }


        // Identity checks decide which slot the released session held; an inactive busy session
        // matches neither and leaves the handler's state untouched.
        if (activeSession == session) {
            releaseActiveSession();
            // Every reason shows a toast, because showReleaseMessage falls back to a generic
            // message.
            showReleaseMessage(callEndReason);
            // When another device took the call, a pending join request is dropped as well.
            if (callEndReason == CallEndReason.DISCONNECTED_BY_ANOTHER_DEVICE) {
                releaseWaitingSession(callEndReason);
            }
        } else if (waitingSession == session) {
            releaseWaitingSession(callEndReason);
        }

        // AUTH_NOT_EXIST resets start state with true, unlike registerObserver's register and
        // unregister failures, which pass false.
        if (callEndReason == CallEndReason.AUTH_NOT_EXIST) {
            StartStateManager.getInstance().reset(true);
        }
    }

    /**
     * Attached to the active session's participants and to its local participant by
     * setActiveSession. It fans engine callbacks out to the screen lists, often under several
     * method names so each screen implements only the name it uses.
     */
    private final Participant.ParticipantListener participantListener = new Participant.ParticipantListener() {
        @Override
        public void onStateChanged(Participant participant, Participant.ParticipantState state) {
            TrtcLog.debug("GroupSessionHandler", "activeSession: " + activeSession);
            // Callbacks can still come in after the session is released or cleared; they are
            // dropped so screens do not update a finished call.
            if (activeSession == null || activeSession.getSessionStateValue() == CallSessionState.RELEASED) {
                // already released
                return;
            }

            // Only joins and leaves change the number of other participants that the alone timer
            // counts.
            if (state == Participant.ParticipantState.CONNECTED || state == Participant.ParticipantState.DISCONNECTED) {
                updateAloneTimeout();
            }

            // State changes reach screens through notifyParticipantState's main-thread post.
            notifyParticipantState(participant, state);
        }

        public void onProfileChanged(Participant participant) {

        }

        public void onSpeakerMuteChanged(Participant participant, boolean speakerMuted) {
            // Unlike state changes, these event callbacks are passed on in the thread the engine
            // calls them from.
            for (ParticipantEventListener listener : participantEventListeners) {
                listener.onSpeakerMuteChanged(participant, speakerMuted);
            }
        }

        public void onSharingChanged(Participant participant, boolean sharing) {
            // One sharing change is delivered under three names.
            for (ParticipantEventListener listener : participantEventListeners) {
                listener.onSharingChanged(participant, sharing);
                listener.onScreenSharingChanged(participant, sharing);
                listener.onScreenShareChanged(participant, sharing);
            }
        }

        public void onMuteChanged(Participant participant, boolean muted) {
            for (ParticipantEventListener listener : participantEventListeners) {
                // onAudioChanged gets the inverse value: muted true is delivered as audio off.
                listener.onMuteChanged(participant, muted);
                listener.onAudioChanged(participant, !muted);
            }
        }

        public void onHandRaisedChanged(Participant participant, boolean handRaised) {
            for (ParticipantEventListener listener : participantEventListeners) {
                listener.onHandRaisedChanged(participant, handRaised);
            }
        }

        public void onCallIconChanged(Participant participant, boolean muteStateAllowed, String callIcon, String callIconAnimation) {

        }

        public void onRecordingChanged(Participant participant, boolean isRecording) {
            for (ParticipantEventListener listener : participantEventListeners) {
                // These callbacks also carry audio-only mode, because onAudioOnlyModeChanged
                // forwards here; isRecording reads the same mode.
                listener.onRecordingChanged(participant, isRecording);
                listener.onAudioOnlyChanged(participant, isRecording);
            }
        }

        @Override
        public void onCameraChanged(Participant participant, boolean isCameraEnabled) {
            for (ParticipantEventListener listener : participantEventListeners) {
                // One camera change is delivered under three names.
                listener.onCameraChanged(participant, isCameraEnabled);
                listener.onVideoChanged(participant, isCameraEnabled);
                listener.onCameraStateChanged(participant, isCameraEnabled);
            }
        }

        public void onStreamUpdated(Participant participant) {

        }

        public void onPriorityChanged(Participant participant, int priority) {

        }

        @Override
        public void onTrackInfoChanged(Participant participant, boolean active, String kind, String streamId) {
            onStreamUpdated(participant);
        }

        @Override
        public void onVideoPausedChanged(Participant participant, boolean isPaused) {
            for (ParticipantEventListener listener : participantEventListeners) {
                // A paused video is reported to screens only as a screen-share pause.
                listener.onScreenSharePausedChanged(participant, isPaused);
            }
        }

        @Override
        public void onAudioEnabledChanged(Participant participant, boolean enabled) {
            // Enabled is inverted to muted, then onMuteChanged inverts it again for
            // onAudioChanged; e.g. enabled false gives onMuteChanged(true) and
            // onAudioChanged(false).
            onMuteChanged(participant, !enabled);
        }

        @Override
        public void onAudioOnlyModeChanged(Participant participant, boolean isAudioOnlyMode) {
            // Audio-only mode is reported through the recording callbacks.
            onRecordingChanged(participant, isAudioOnlyMode);
        }

        @Override
        public void onScreenShareStateChanged(Participant participant, int screenShareState) {
            // Any non-zero screen-share state counts as sharing; only 0 is reported as not
            // sharing.
            onSharingChanged(participant, screenShareState != 0);
        }

        @Override
        public void onSpeakingChanged(Participant participant, boolean isSpeaking) {
            for (ParticipantEventListener listener : participantEventListeners) {
                listener.onSpeakingChanged(participant, isSpeaking);
            }
        }

        @Override
        public void onLoudChanged(Participant participant, boolean isLoud) {
        }

        @Override
        public void onSubVideoReady(Participant participant) {
        }

        @Override
        public void onPeerVideoReady(Participant participant) {
        }
    };

    /**
     * Session-level events for every created session. The participant add and remove handlers act
     * only when the session is the active one.
     */
    private final GroupSession.GroupSessionEventListener groupSessionEventListener = new GroupSession.GroupSessionEventListener() {
        public void onAudioAllowedChanged(boolean stateAllowed) {
            // Main thread is asserted before iterating connectionListeners, the thread on which
            // that list is changed.
            ThreadUtils2.checkMainThread();
            for (ConnectionListener l : connectionListeners) {
                l.onAudioAllowedChanged(stateAllowed);
            }
        }

        public void onVideoAllowedChanged(boolean videoStateAllowed) {
            ThreadUtils2.checkMainThread();
            for (ConnectionListener l : connectionListeners) {
                l.onVideoAllowedChanged(videoStateAllowed);
            }
        }

        public void onSelfDisconnected(GroupSession groupSession, boolean isSelfDisconnected) {

        }

        @Override
        public void onMuteModeChanged(GroupSession groupSession, Participant participant, GroupSession.ParticipantOption participantOption) {

        }

        public void onMediaStateRequested(GroupSession groupSession) {
            // Answers the engine's request with the local camera and mic state held by
            // CameraHandler and AudioDeviceManager.
            groupSession.setCameraAndMic(CameraHandler.getInstance().isCameraOn(), AudioDeviceManager.getInstance().isMicOn());
        }

        public void onParticipantsAdded(GroupSession groupSession, List<Participant> addedList) {

        }

        @Override
        public void onError(GroupSession groupSession, CallEndReason callEndReason) {
            TrtcLog.warning("GroupSessionHandler", "reason: " + callEndReason);
            // Only the room-limit invite failure reaches the user; every other error is only
            // logged.
            if (callEndReason == CallEndReason.INVITE_FAILED_BY_ROOM_LIMIT_OVER) {
                AndroidUtils.showShortToastRes(getContext(), R.string.max_participant_exceeded);
            }
        }

        @Override
        public void onParticipantRemoved(GroupSession groupSession, Participant participant, CallEndReason disconnectReason, boolean previouslyInGroup) {

            TrtcLog.debug("GroupSessionHandler", "participant: " + participant + ", disconnectReason: " + disconnectReason);
            // Removals from any session other than the active one are ignored entirely, listener
            // removal included.
            if (groupSession != activeSession) {
                return;
            }

            // Detached before any early return, so the removed participant sends no further events
            // to screens.
            participant.removeListener(participantListener);
            // Participants that were never in the group get no toast.
            if (!previouslyInGroup) {
                return;
            }

            String name = ContactNameResolver.getInstance().getDisplayName(participant);

            // Each specific reason below shows its own toast and returns, so one removal shows at
            // most one toast.
            if (disconnectReason == CallEndReason.INVALID_PUSH_DESTINATION) {
                String message = getContext().getString(R.string.group_call_participant_can_not_invite, name);
                AndroidUtils.showShortToast(getContext(), message);
                return;
            }

            if (disconnectReason == CallEndReason.BLOCKED_USER) {
                AndroidUtils.showShortToastRes(getContext(), R.string.participant_kicked_by_host);
                return;
            }

            if (disconnectReason == CallEndReason.KICK_OUT) {
                String message = getContext().getString(R.string.kick_out_toast, ContactNameResolver.getInstance().getDisplayName(participant));
                AndroidUtils.showShortToast(getContext(), message);
                return;
            }

            if (disconnectReason == CallEndReason.USER_BUSY) {
                AndroidUtils.showShortToast(getContext(),
                        getContext().getString(R.string.group_call_participant_can_not_invite_by_busy, name));
                return;
            }

            // The generic call-has-ended toast is shown only for isSchool clients when the local
            // user is master, the session is not released and the participant did not move to
            // another device.
            if (!ZalviTiaClientManager.getInstance().isSchool()) {
                return;
            }

            if (!groupSession.isMasterUser() || groupSession.getSessionStateValue() == CallSessionState.RELEASED) {
                return;
            }

            if (disconnectReason == CallEndReason.DISCONNECTED_BY_ANOTHER_DEVICE) {
                return;
            }

            String message = getContext().getString(R.string.participant_call_has_ended, name);
            AndroidUtils.showShortToast(getContext(), message);
        }

        public void onParticipantUpdated(GroupSession groupSession, Participant participant) {

        }

        public void onParticipantReconnecting(GroupSession groupSession, Participant participant, boolean isReconnecting) {

        }

        public void onMessageReceived(GroupSession groupSession, String reason) {

        }

        public void onNameChanged(GroupSession groupSession, String name) {

        }

        public void onServerMessage(String name) {

        }

        @Override
        public void onParticipantAdded(GroupSession groupSession, Participant participant) {

            TrtcLog.debug("GroupSessionHandler", "participant: " + participant);

            if (groupSession != activeSession) {
                return;
            }

            // Screens are told the participant is NEW only after the participant listener is
            // attached.
            participant.addListener(participantListener);

            notifyParticipantState(participant, Participant.ParticipantState.NEW);

        }

        @Override
        public void onInitialized(GroupSession groupSession) {
        }

        @Override
        public void onParticipantCreated(GroupSession groupSession, Participant participant) {
            // Every new participant is listened to (one that joins without being added first too).
            if (groupSession == activeSession) {
                // The same listener may also be attached later by onParticipantAdded for this
                // participant.
                participant.addListener(participantListener);
            }
        }

        @Override
        public void onRankChanged(GroupSession groupSession, List<Participant> priorityList) {
        }

        @Override
        public void onFullScreenChanged(GroupSession groupSession, Participant participant, boolean isOn) {
        }

        @Override
        public void onLocalVideoPaused(GroupSession groupSession, boolean isPaused) {
        }

        @Override
        public void onPinnedChanged(String pinnedText) {
        }

        @Override
        public void onB2BMessage(GroupSession groupSession, String message) {
            onMessageReceived(groupSession, message);
        }

        @Override
        public void onSmallGroupMessage(GroupSession groupSession, String message) {
        }

        @Override
        public void onSmallGroupChanged(boolean isOn) {
        }

        @Override
        public void onSmallGroupStateChanged(boolean isOn) {
        }
    };

    /**
     * Follows join requests on a master's session; setActiveSession registers it only when
     * isGroupCall holds, and releaseActiveSession removes it under the same check.
     */
    private final RequestCallManager.RequestCallListener requestCallListener = new RequestCallManager.RequestCallListener() {

        @Override
        public void onChanged() {
            // Pending requests keep the call alive, so any change to them recomputes the alone
            // timer.
            updateAloneTimeout();
        }

        @Override
        public void onRefreshed() {
            GroupSession session = activeSession;
            // The request notification is only updated while the app is in the background.
            if (TLifecycleObserver.getInstance().isInForeground()) {
                return;
            }

            if (session == null || session.getSessionStateValue() == CallSessionState.RELEASED) {
                return;
            }

            List<RequestCallManager.CallStatus> requestCallList = session.getRequestCallManager().getPendingRequests();
            int count = requestCallList.size();

            // No pending requests clears any request notification shown earlier.
            if (count == 0) {
                TRTCGroupSessionService.getInstance().cancelRequestNotification();
                return;
            }


            String message;
            // One request is named by its cid; more are counted instead, e.g. 3 pending requests
            // pass 3 to the multi-request string.
            if (count == 1) {
                message = requestCallList.get(0).cid + getContext().getString(R.string.waiting_to_enter_single);
            } else {
                message = getContext().getString(R.string.waiting_to_enter_multi, count);
            }

            TRTCGroupSessionService.getInstance().showRequestNotification(message);
        }

        @Override
        public void onListUpdated() {

        }
    };

    /**
     * Shows a toast with the local user's own cid when appointed to or released from sub-host of
     * the active session.
     */
    private final SubHostManager.SubHostListener subHostListener = new SubHostManager.SubHostListener() {
        @Override
        public void onSubHostListChanged(ArrayList<String> subHostCids) {

        }

        @Override
        public void onSubHostChanged(boolean appointed) {
            if (appointed) {
                AndroidUtils.showShortToast(getContext(), getContext().getString(R.string.appointed_sub_host, ProfileManager.getInstance().getCid()));
            } else {
                AndroidUtils.showShortToast(getContext(), getContext().getString(R.string.released_sub_host, ProfileManager.getInstance().getCid()));
            }
        }
    };

    /**
     * Registered with AudioDeviceManager by setActiveSession and removed by releaseActiveSession.
     */
    AudioDeviceManager.AudioRouteListener mediaListener = new AudioDeviceManager.AudioRouteListener() {
        @Override
        public void onAudioStateChanged(boolean micOn, boolean speakerOn, boolean bluetoothOn) {
        }

        @Override
        public void onAudioRouteChanged(AudioRoute audioRoute) {
            GroupSession session = activeSession;
            // Route changes before connect are skipped; handleAudios pushes the current route when
            // the session reaches CONNECTED.
            if (session == null || !session.isConnected()) {
                return;
            }

            // Forwarded to the session, which reads the device's audio route from this call.
            session.audioRouteChanged(audioRoute);
        }

        public void onMuteStateChanged(boolean isMicMuted, boolean isMMtMuted, boolean isHold) {

        }
    };

    /**
     * Observer for the push registration made in registerPushSession. A failed register, a
     * received unregister or its ack all reset start state on the main thread.
     */
    private final PeerGroupConnector.RegisterManagerObserver registerObserver = new PeerGroupConnector.RegisterManagerObserver() {
        @Override
        public void onRegistered(String sessionId) {
            TrtcLog.debug("GroupSessionHandler", "sessionId: " + sessionId);
        }

        @Override
        public void onRegisterFailed(String sessionId, int authResult) {
            TrtcLog.error("GroupSessionHandler", "sessionId: " + sessionId + ", retCode: " + authResult);
            resetAuth();
        }

        @Override
        public void onRecvUnregister(String sessionId, String authClientAction) {
            TrtcLog.error("GroupSessionHandler", "sessionId: " + sessionId + ", clientAction: " + authClientAction);

            resetAuth();
        }

        private void resetAuth() {
            ThreadUtils2.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    StartStateManager.getInstance().reset(false);
                }
            });
        }

        @Override
        public void onRecvPush(String sessionId, String pushData) {
            TrtcLog.debug("GroupSessionHandler", "sessionId: " + sessionId + ", payload: " + pushData);
            // Pushes with TYPE 150 or 151 go to MyGcmListenerService.handleCall, whose flag is
            // true only for 151; other types are ignored. A malformed payload, or a TYPE that is
            // missing or not a number, throws JSONException and is only logged.
            try {
                JSONObject payload = new JSONObject(pushData);
                int type = payload.getInt("TYPE");
                if (type == 150 || type == 151) {
                    MyGcmListenerService.handleCall(payload, type == 151);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                TrtcLog.error("GroupSessionHandler", e.toString());
            }
        }

        @Override
        public void onRecvUnregisterAck(String sessionId) {
            TrtcLog.error("GroupSessionHandler", "sessionId: " + sessionId);

            resetAuth();
        }
    };
    private String pendingRegistration;
    boolean outgoingCallReserved;
    BusyCallListener busyCallListener;

    /**
     * Runs once, from InstanceHolder. The factory listener is the handler's only link to sessions:
     * onSessionCreated attaches both listeners to each new session, and onStateChanged detaches
     * them, after which that session's events no longer reach this handler.
     */
    private GroupSessionHandler() {

        prefs = getContext().getSharedPreferences("GroupSessionHandler", Context.MODE_PRIVATE);
        // The audio manager comes from the same engine singleton as the session factory.
        audioController = EngineFactory.getInstance().getAudioManager();

        EngineFactory.getInstance().getGroupSessionFactory().addListener(new GroupSessionFactory.GroupSessionFactoryListener() {
            @Override
            public void onStateChanged(GroupSession groupSession, CallEndReason callEndReason) {
                groupSession.removeSessionListener(sessionListener);
                groupSession.removeParticipantListener(groupSessionEventListener);

            }

            @Override
            public void onSessionCreated(GroupSession session) {
                session.addSessionListener(sessionListener);
                session.addParticipantListener(groupSessionEventListener);
            }
        });

    }

    final boolean isDuplicateKey(String callTicket, String key) {
        ThreadUtils2.checkMainThread();
        // A non-empty alternate key replaces the call ticket as the value looked up and stored.
        if (key != null && !key.isEmpty()) {
            callTicket = key;
        }
        String cache = prefs.getString("DUPLICATED_KEY_CHECK", null);
        try {
            JSONArray array;
            if (cache == null) {
                array = new JSONArray();
            } else {
                array = new JSONArray(cache);
            }
            // A key already in the list returns true and stays where it is in the list.
            for (int i = 0; i < array.length(); i++) {
                if (array.get(i).equals(callTicket)) {
                    TrtcLog.debug("GroupSessionHandler", "Duplicated key found: " + callTicket);
                    return true;
                }
            }
            // The list keeps at most 11 keys: with more than 10 stored, the oldest is dropped
            // before the new key is appended, e.g. 11 keys become 10 and then 11 again.
            if (array.length() > 10) {
                // Removes least recent array item
                array.remove(0);
            }
            array.put(callTicket);
            cache = array.toString();
            prefs.edit().putString("DUPLICATED_KEY_CHECK", cache).apply();
        } catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error("GroupSessionHandler", e.toString());
        }
        return false;
    }

    /**
     * Busy means there is an active session or the device monitor reports a phone call. If the
     * monitor cannot be built, only the session counts.
     */
    final boolean isBusy() {
        ThreadUtils2.checkMainThread();
        if (activeSession != null) {
            TrtcLog.warning("GroupSessionHandler", "Session is Busy. activeSession: " + activeSession);
            return true;
        }
        CallStateMonitor oemMonitor = getOemMonitor();
        if (oemMonitor != null && oemMonitor.isCallActive()) {
            TrtcLog.warning("GroupSessionHandler", "Session is Busy");
            return true;
        }

        return false;

    }

    /**
     * Holds the same four keys as the payload built by requestAuthPayload. On a JSONException the
     * keys already put are kept.
     */
    private String buildCallerPayload(String auth) {
        JSONObject callerInfo = new JSONObject();
        try {
            callerInfo.put("AUTH_ID", AccessTokenManager.getInstance().getAuthId());
            callerInfo.put("ACCESS_TOKEN", auth);
            callerInfo.put("DEVICE_ID_LONG", AuthManager.getInstance().getDeviceIdLong());
            callerInfo.put("USER_ID", AuthManager.getInstance().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return callerInfo.toString();
    }

    /**
     * Maps a released session to a history result and sub-result. Result checks run in order:
     * outgoing or master gives 2; otherwise rejected or circuit-not-available gives 5; otherwise
     * never connected, unless another device or an alternative service took the call, gives 3;
     * anything else gives 1. E.g. an unanswered incoming call ended with NO_REASON, not master,
     * gives result 3 and sub-result 1.
     */
    private void reportCallEnd(GroupSession session, CallEndReason reason) {

        int result;
        if (session.isOutgoing() || session.isMasterUser()) {
            result = 2;
        } else if (reason == CallEndReason.CALL_REJECTED
                || reason == CallEndReason.REQUESTED_CIRCUIT_CHANNEL_NOT_AVAILABLE) {
            result = 5;
        } else if (session.getConnectedTime() == 0
                && reason != CallEndReason.DISCONNECTED_BY_ANOTHER_DEVICE
                && reason != CallEndReason.ALTERNATIVE_SERVICE) {
            result = 3;
        } else {
            result = 1;
        }

        int subResult;
        // Sub-result is 1 for a session that is not outgoing unless the caller ended it, otherwise
        // 0.
        if (!session.isOutgoing() && reason != CallEndReason.FORCE_RELEASED_BY_CALLER_END) {
            subResult = 1;
        } else {
            subResult = 0;
        }

        reportCallResult(session.getSessionId(), result, session.getMemberIds(), subResult, reason.getCode(), session.getMasterUserIdValue());

    }

    /**
     * Iteration is posted to the main thread, where participantStateListeners is changed.
     */
    private void notifyParticipantState(Participant participant, Participant.ParticipantState state) {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ParticipantStateListener listener : participantStateListeners) {
                    listener.onParticipantStateChanged(participant, state);
                }
            }
        });
    }

    /**
     * Undoes setActiveSession. Order matters: stopScreenShare asserts activeSession is non-null
     * and isGroupCall reads activeSession, so both must run before the field is cleared, or the
     * request listener would stay attached. Clearing the field before updateAloneTimeout makes
     * that call cancel the timer.
     */
    private void releaseActiveSession() {
        TrtcLog.debug("GroupSessionHandler", "");
        connectTime = 0L;
        TRTCGroupSessionService.getInstance().cancelAll();
        stopScreenShare();
        AudioDeviceManager.getInstance().removeListener(mediaListener);
        // AudioDeviceManager is stopped only when started, pairing with the start in
        // setActiveSession.
        if (AudioDeviceManager.getInstance().isStarted()) {
            AudioDeviceManager.getInstance().stop();
        }
        Participant participant = activeSession.getLocalParticipant();
        if (participant != null) {
            participant.removeListener(participantListener);
        }
        if (isGroupCall()) {
            activeSession.getRequestCallManager().removeListener(requestCallListener);
        }
        activeSession.getSubHostManager().removeListener(subHostListener);
        activeSession = null;
        updateAloneTimeout();
    }

    /**
     * Acts only while the media projection service runs: the session's capturer is stopped first,
     * then the service.
     */
    private void stopScreenShare() {
        if (MediaProjectionServiceManager.isStarted()) {
            CommonUtils.assertCondition(activeSession != null);
            activeSession.stopScreenCapturer();
            MediaProjectionServiceManager.stopMediaProjectionService();
        }
    }

    public boolean hasAnySession() {
        if (activeSession != null) {
            return true;
        }


        if (waitingSession != null) {
            return true;
        }

        return false;
    }

    /**
     * Invites one participant again with the master's auth payload. A participant with no cid is
     * sent with its display name in that field. Does nothing without an active session.
     */
    public void inviteParticipant(Participant participant) {
        GroupSession session = activeSession;
        if (session == null) {
            return;
        }

        List<GroupSession.ParticipantInfo> list = new ArrayList<>();

        GroupSession.ParticipantInfo participantInfo = new GroupSession.ParticipantInfo(participant.getUserId(), participant.getCid(), null);
        if (TextUtils.isEmpty(participantInfo.cid)) {
            participantInfo.cid = ContactNameResolver.getInstance().getDisplayName(participant);
        }
        list.add(participantInfo);

        session.inviteUsers(buildAuthPayload(session), list);
    }

    /**
     * Names the inviter and the session's master; the master cid is empty when the master is not
     * found among the participants.
     */
    private String buildAuthPayload(GroupSession session) {
        String masterRoomId = session.getMasterUserIdValue();
        Participant master = session.findParticipant(masterRoomId);
        return buildParticipantInfo(masterRoomId, master != null ? master.getCid() : "");
    }

    /**
     * Each contact's uniqueKey, nickname and number become one ParticipantInfo, and all are sent
     * in a single inviteUsers call. Does nothing without an active session.
     */
    public void inviteContacts(List<ContactEntry> contacts) {

        GroupSession session = activeSession;
        if (session == null) {
            return;
        }

        ArrayList<GroupSession.ParticipantInfo> inviteList = new ArrayList<>();
        for (ContactEntry c : contacts) {
            inviteList.add(new GroupSession.ParticipantInfo(c.uniqueKey, c.nickname, c.number));
        }

        session.inviteUsers(buildAuthPayload(session), inviteList);
    }

    /**
     * True only while the active session is in CONNECTED, not during ringing or releasing.
     */
    boolean isConnected() {
        GroupSession session = activeSession;
        if (session == null) {
            return false;
        }

        return session.getSessionStateValue() == CallSessionState.CONNECTED;
    }

    /**
     * True when the value equals the active session's master user id or the sub-host manager
     * reports it as a sub-host; false with no active session.
     */
    public boolean isInvolved(String sessionId) {
        GroupSession session = activeSession;
        if (session == null) {
            return false;
        }
        return isActiveSessionId(sessionId) || isParticipantInActiveSession(sessionId);
    }

    /**
     * Debug builds throw when a session is already active; release builds overwrite it without
     * releasing the old one. Rendering is capped at getMaxParticipants, which is 4.
     */
    final void setActiveSession(GroupSession groupSession) {
        ThreadUtils2.checkMainThread();
        TrtcLog.debug("GroupSessionHandler", "session: " + groupSession);

        if (EngineFactory.debugMode && activeSession != null) {
            throw new RuntimeException("activeSession already exist " + activeSession);
        }

        activeSession = groupSession;
        activeSession.setRenderingCount(getMaxParticipants());

        // isGroupCall reads the field just assigned, so this check must come after the assignment.
        if (isGroupCall()) {
            activeSession.getRequestCallManager().addListener(requestCallListener);
        }

        activeSession.getSubHostManager().addListener(subHostListener);

        Participant participant = activeSession.getLocalParticipant();
        if (participant != null) {
            participant.addListener(participantListener);
        }

        // Started here and stopped in releaseActiveSession; mediaListener is added after start and
        // removed before stop.
        AudioDeviceManager.getInstance().start();
        AudioDeviceManager.getInstance().addListener(mediaListener);
    }

    /**
     * Compares the given value with the active session's master user id through TextUtils.equals,
     * so two nulls would match.
     */
    public boolean isActiveSessionId(String sessionId) {
        GroupSession session = activeSession;
        if (session == null) {
            return false;
        }
        return TextUtils.equals(session.getMasterUserIdValue(), sessionId);
    }

    /**
     * True when the local user is a sub-host of the active session.
     */
    public boolean isSessionFlagged() {
        GroupSession session = activeSession;
        if (session == null) {
            return false;
        }
        return session.getSubHostManager().isCurrentUserSubHost();
    }

    /**
     * Checks the given value against the active session's sub-host list.
     */
    public boolean isParticipantInActiveSession(final String certMdn) {
        GroupSession session = activeSession;
        if (session == null) {
            return false;
        }
        return session.getSubHostManager().isUserSubHost(certMdn);
    }

    /**
     * An outgoing session stops the voice-call player; an incoming one stops the ringtone.
     */
    private void updateAudioForRole(boolean outgoer) {
        TrtcLog.debug("GroupSessionHandler", "isOutgoing: " + outgoer);
        if (outgoer) {
            audioController.getVoiceCall().stop();
        } else {
            stopRingtone();
        }
    }

    /**
     * Each call puts a fresh UUID in the payload. Returns an empty string if building the JSON
     * fails.
     */
    private String buildParticipantInfo(String masterUserId, String masterCid) {
        try {
            JSONObject result = new JSONObject();
            result.put("USER_ID", AuthManager.getInstance().getUserId());
            result.put("MDN", AuthManager.getInstance().getMyMdn());
            result.put("CID", ProfileManager.getInstance().getCid());
            result.put("UUID", generateUuid());

            result.put("MASTER_USER_ID", masterUserId);
            result.put("MASTER_CID", masterCid);

            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Pushes client identity to the factory before each session or registration request. The
     * device type is chosen in order: isNuguDevice first, then tablet as PAD, else MOBILE; the
     * boolean is true for every server type except REAL.
     */
    final void configureSdk() {
        String deviceType = NuguManager.getInstance().isNuguDevice() ? "NUGU"
                : AndroidUtils.isTablet() ? "PAD" : "MOBILE";
        EngineFactory.getInstance().getGroupSessionFactory()
                .setClientConfig("1.5.3.19", PhoneNumberHelper.getInstance().normalizeNumber(AuthManager.getInstance().getMyMdn()),
                AuthManager.getInstance().getDeviceIdLong(),
                TRTCGroupApplication.getServerType() != TRTCGroupApplication.ServerType.REAL,
                deviceType);
    }

    /**
     * Duplicates are ignored; debug builds log an error once the list passes 500 entries.
     */
    public void addParticipantStateListener(final ParticipantStateListener l) {
        ThreadUtils2.checkMainThread();
        if (participantStateListeners.contains(l)) {
            return;
        }
        participantStateListeners.add(l);
        if (EngineFactory.debugMode && participantStateListeners.size() > 500) {
            TrtcLog.error("GroupSessionHandler", "memory leak?");
        }
    }

    public void addParticipantEventListener(final ParticipantEventListener l) {
        ThreadUtils2.checkMainThread();
        if (participantEventListeners.contains(l)) {
            return;
        }

        participantEventListeners.add(l);
        // Debug builds log once the list passes 2000 entries.
        if (EngineFactory.debugMode && participantEventListeners.size() > 2000) {
            TrtcLog.error("GroupSessionHandler", "memory leak?? listener size: " + participantEventListeners.size());
        }
    }

    public void addSessionStateListener(final SessionStateListener l) {
        ThreadUtils2.checkMainThread();
        if (sessionStateListeners.contains(l)) {
            return;
        }
        sessionStateListeners.add(l);
        // CommonUtils.checkListLeak inspects the list after each add.
        CommonUtils.checkListLeak(sessionStateListeners);
    }

    void removeSessionStateListener(final SessionStateListener l) {
        ThreadUtils2.checkMainThread();
        sessionStateListeners.remove(l);
    }

    public void addConnectionListener(final ConnectionListener l) {
        ThreadUtils2.checkMainThread();
        if (connectionListeners.contains(l)) {
            return;
        }
        connectionListeners.add(l);
        CommonUtils.checkListLeak(connectionListeners);
    }

    /**
     * Attaches to the current session's sub-host manager only; the listener does not carry over to
     * a later session, and nothing happens without an active session.
     */
    public void addSubHostListener(SubHostManager.SubHostListener listener) {
        GroupSession session = activeSession;
        if (session == null) {
            return;
        }

        session.getSubHostManager().addListener(listener);
    }

    /**
     * The pin text lives in the session's extras, so it goes away with the session; null when no
     * session is active.
     */
    public String getPinText() {
        GroupSession groupSession = activeSession;
        return groupSession != null ? (String) groupSession.getExtras().get("PinText") : null;
    }

    public void setPinText(String text) {
        GroupSession groupSession = activeSession;
        if (groupSession != null) {
            groupSession.putExtra("PinText", text);
        }
    }


    public void removeParticipantStateListener(ParticipantStateListener listener) {
        ThreadUtils2.checkMainThread();
        participantStateListeners.remove(listener);
    }

    public void removeParticipantEventListener(ParticipantEventListener l) {
        ThreadUtils2.checkMainThread();
        participantEventListeners.remove(l);
    }

    public void removeConnectionListener(ConnectionListener l) {
        ThreadUtils2.checkMainThread();
        connectionListeners.remove(l);
    }

    public void removeSubHostListener(SubHostManager.SubHostListener listener) {
        GroupSession session = activeSession;
        if (session == null) {
            return;
        }

        session.getSubHostManager().removeListener(listener);
    }

    /**
     * Mutes the ringtone player only; call audio is not affected.
     */
    public void muteSpeaker() {
        TrtcLog.debug("GroupSessionHandler", "");
        audioController.getRingtone().mute(true);
    }

    /**
     * Reports the local participant's audio-only mode, the same mode participantListener passes to
     * screens as onRecordingChanged.
     */
    public boolean isRecording() {
        GroupSession session = activeSession;
        if (session != null) {
            Participant self = session.getLocalParticipant();
            if (self != null) {
                return self.isAudioOnlyMode();
            }
        }
        return false;
    }

    /**
     * Entry point for an incoming call push; all checks and session setup happen in
     * PresentCallTask on the main thread.
     */
    public void presentCall(final String callTicket
            , final String roomId
            , final String calleeId
            , final String callerUserId
            , final String callerMdn
            , final String callerCid
            , final ArrayList<String> participants
            , final boolean withVideo
            , final String alternateKey
            , final int memberCount
            , final boolean reserved
            , final String serverDomain
            , final String callType
            , final String extra
            , final String extraPayload
    ) {

        // The task constructor takes callerMdn last, so the arguments follow its order rather than
        // this method's.
        ThreadUtils2.runOnMainThread(new PresentCallTask(this, calleeId, callTicket, alternateKey, roomId, reserved, callerUserId, callerCid, serverDomain, participants, withVideo, memberCount, callType, extra, callerMdn));

    }

    public boolean isSharing() {
        GroupSession session = activeSession;
        if (session == null) {
            return false;
        }

        // The host or a sub-host: the one who may control the others (menu, full screen).
        return session.canControlPresentation();
    }

    /**
     * Re-joins a room: token first, then the phone-call and busy checks, then history and
     * enterSession. A failed check passes the token step's error codes to the callback. A null or
     * blank serverDomain falls back to the signal server.
     */
    void reEnterCall(final String roomId, String authPayload, String emn, String serverDomain, String call_type, int memberCount, final CallResultCallback callback) {

        // When the user is not logged in, requestAuthPayload reports success at once with an empty
        // payload, so the session is entered without a token.
        requestAuthPayload(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean r, String authStringToSend, int errorCode, int errorSubCode) {

                if (!r) {
                    callback.onResult(false, errorCode, errorSubCode);
                    return;
                }

                CallStateMonitor oemMonitor = getOemMonitor();
                if (oemMonitor != null && oemMonitor.isCallActive()) {
                    TrtcLog.error("GroupSessionHandler", "reEnter rejected by OEM call");
                    AndroidUtils.showLongToastRes(getContext(), R.string.setup_rejected_by_oem_call);
                    callback.onResult(false, errorCode, errorSubCode);
                    return;
                }

                // isBusy covers an active session; unlike the check above, a phone call found here
                // shows no toast.
                if (isBusy()) {
                    callback.onResult(false, errorCode, errorSubCode);
                    return;
                }

                // A new local session id is made; the authPayload argument is stored as the
                // history entry's call ticket.
                String sessionId = generateUuid();

                HistoryDataMaker.createHistory(sessionId);
                HistoryDataMaker.updateCallTicket(sessionId, authPayload);
                HistoryDataMaker.updateRoomId(sessionId, roomId);

                String myUserId = AuthManager.getInstance().getUserId();
                String domain = serverDomain;
                if (domain == null || domain.trim().isEmpty()) {
                    domain = TRTCGroupApplication.getSignalServer();
                }

                GroupSessionFactory factory = EngineFactory.getInstance().getGroupSessionFactory();
                configureSdk();
                TrtcLog.debug("GroupSessionHandler", "reEnter serverDomain : " + domain);

                GroupSession session = factory.enterSession(sessionId, myUserId, ProfileManager.getInstance().getCid(), authStringToSend, domain, roomId
                        , authPayload, getClientMetadata(), true, emn, call_type, memberCount, ZalviTiaClientManager.getInstance().getUserType());
                setActiveSession(session);
                callback.onResult(true, 0, 0);
            }
        });
    }

    /**
     * Asks to join a room. Unlike reEnterCall, the new session becomes the waiting session rather
     * than the active one, no history entry is created, and the ongoing notification shows the
     * waiting text with a cancel action.
     */
    public void requestCall(final String roomId, final String serverDomain, final String callTicket, final String emn, final String callType, final CallResultCallback callback) {

        requestAuthPayload(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean r, String authStringToSend, int errorCode, int errorSubCode) {

                if (!r) {
                    callback.onResult(false, errorCode, errorSubCode);
                    return;
                }

                CallStateMonitor oemMonitor = getOemMonitor();
                if (oemMonitor != null && oemMonitor.isCallActive()) {
                    TrtcLog.error("GroupSessionHandler", "requestCall rejected by OEM call");
                    AndroidUtils.showLongToastRes(getContext(), R.string.setup_rejected_by_oem_call);
                    callback.onResult(false, errorCode, errorSubCode);
                    return;
                }

                if (isBusy()) {
                    callback.onResult(false, errorCode, errorSubCode);
                    return;
                }

                String sessionId = generateUuid();
                String myUserId = AuthManager.getInstance().getUserId();
                String nickname = ProfileManager.getInstance().getCid();
                // A null or blank domain falls back to the signal server.
                String domain = serverDomain != null && !serverDomain.trim().isEmpty()
                        ? serverDomain : TRTCGroupApplication.getSignalServer();

                GroupSessionFactory factory = EngineFactory.getInstance().getGroupSessionFactory();
                configureSdk();
                TrtcLog.debug("GroupSessionHandler", "requestCall serverDomain : " + domain + ", cid: " + nickname
                        + ", userType: " + ZalviTiaClientManager.getInstance().getUserType());

                GroupSession session = factory.requestCall(sessionId, roomId, myUserId, nickname, domain, authStringToSend,
                        callTicket, getClientMetadata(), emn, callType, ZalviTiaClientManager.getInstance().getUserType());
                TRTCGroupSessionService.getInstance().showOngoingCallNotification(getContext().getString(R.string.waiting_for_entry), "", false
                        ,R.string.cancel, true);
                setWaitingSession(session);
                callback.onResult(true, 0, 0);
            }
        });
    }

    /**
     * True for the master, or for a sub-host whose detail value has the 2 bit set; e.g. detail 3
     * gives 3 & 2 = 2, true, while detail 1 gives false.
     */
    public boolean isMultiPartyActive() {
        GroupSession session = activeSession;
        if (session == null) {
            return false;
        }
        return session.isMasterUser() || (session.getSubHostManager().isCurrentUserSubHost() && (session.getSubHostManager().getSubHostDetail() & 2) != 0);
    }

    /**
     * Here a group call means the local user is master of the active session.
     */
    public boolean isGroupCall() {
        GroupSession session = activeSession;
        if (session == null) {
            return false;
        }

        return session.isMasterUser();
    }

    /**
     * True when the active session's sub-host list is non-empty.
     */
    public boolean hasSubHost() {
        GroupSession session = activeSession;
        if (session == null) {
            return false;
        }

        return session.getSubHostManager().getSubHostList().isEmpty() == false;
    }

    /**
     * Asks the engine to release the active session and stops ringtone or call audio at once.
     * Handler state is cleared later, when that session reports RELEASED and onSessionReleased
     * runs. A session already released is skipped, and the waiting session is always released with
     * the same reason.
     */
    public void releaseSession(CallEndReason reason, boolean force) {
        ThreadUtils2.checkMainThread();

        GroupSession session = activeSession;
        if (session != null) {
            if (session.getSessionStateValue() != CallSessionState.RELEASED) {
                TrtcLog.debug("GroupSessionHandler", "activeSession: " + activeSession + ", reason: " + reason + ", forceRelease: " + force);
                session.release(reason, force);

                updateAudioForRole(session.isOutgoing());
            }
        }

        releaseWaitingSession(reason);

    }

    void setBusyCallListener(BusyCallListener l) {
        busyCallListener = l;
    }

    /**
     * A pending join request is dropped before answering, with OEM_CALL_CONNECTED as reason, which
     * also selects its toast in showRejectMessage.
     */
    public void onAnswerClicked() {
        GroupSession session = activeSession;
        TrtcLog.info("GroupSessionHandler", "onAnswerClicked " + session);
        releaseWaitingSession(CallEndReason.OEM_CALL_CONNECTED);
        if (session != null) {
            session.callAnswer();
        }
    }

    /**
     * Does nothing when there is no waiting session. The call notification is cancelled only when
     * no active session owns it.
     */
    public void releaseWaitingSession(CallEndReason reason) {
        TrtcLog.debug("GroupSessionHandler", "reason: " + reason + ", waitingSession: " + waitingSession);
        if (waitingSession != null) {
            if (activeSession == null) {
                TRTCGroupSessionService.getInstance().cancelCallNotification();
            }
            waitingSession.release(reason, false);
            waitingSession = null;
            // The reject toast is shown only when a waiting session was actually released.
            showRejectMessage(reason);
        }
        
    }

    /**
     * Five reasons show a toast; every other reason shows nothing.
     */
    private void showRejectMessage(CallEndReason reason) {
        // Reasons are matched by their position in the enum
        switch (reason.ordinal()) {
            case 49:
            AndroidUtils.showShortToastRes(getContext(), R.string.cannot_connect_calling_another_device);
            break;
            case 47:
            AndroidUtils.showShortToastRes(getContext(), R.string.entry_denied_by_host);
            break;
            case 48:
            AndroidUtils.showShortToastRes(getContext(), R.string.cannot_enter_meeting);
            break;
            case 5:
            AndroidUtils.showShortToastRes(getContext(), R.string.group_call_released);
            break;
            case 37:
            AndroidUtils.showShortToastRes(getContext(), R.string.canceled_due_to_call_connection);
            break;
            default:
            break;
        }
    }

    /**
     * Returns null, not an empty list, when no session is active, so callers must check.
     */
    public List<Participant> getParticipants(boolean exceptLocal) {
        GroupSession session = activeSession;
        if (session == null) {
            return null;
        }
        return (exceptLocal ? session.getOtherParticipants() : session.getParticipants());
    }

    /**
     * Returns 0 without an active session; note the flag here means include, the opposite of
     * getParticipants.
     */
    public int getParticipantCount(boolean includeLocal) {
        GroupSession session = activeSession;
        if (session == null) {
            return 0;
        }
        return (includeLocal ? session.getParticipants() : session.getOtherParticipants()).size();
    }

    /**
     * Applied through the session's presentation mute mode; ignored without an active session.
     */
    public void setParticipantOption(Participant participant, GroupSession.ParticipantOption option) {
        GroupSession session = activeSession;
        if (session != null) {
            session.setPresentationMuteMode(participant, option);
        }
    }

    /**
     * Milliseconds since the epoch at connect, or 0 when no connected call is held.
     */
    long getConnectTime() {
        return connectTime;
    }

    /**
     * Read by PresentCallAuthCallback: while true, incoming calls are created inactive and
     * reported to the busy listener.
     */
    void setOutgoingCallReserved(boolean reserved) {
        ThreadUtils2.checkMainThread();
        TrtcLog.debug("GroupSessionHandler", "reserved: " + reserved);
        outgoingCallReserved = reserved;
    }

    /**
     * Stored in the active session's extras; lost when the session ends and ignored when none is
     * active.
     */
    public void setSessionAttribute(String key, Object value) {
        GroupSession session = activeSession;
        if (session != null) {
            session.putExtra(key, value);
        }
    }

    public Object getSessionAttribute(String key) {
        GroupSession session = activeSession;
        if (session != null) {
            return session.getExtras().get(key);
        }
        return null;
    }

    /**
     * The recipient is kept as a session attribute, so it resets with each new session.
     */
    public void setPrivateChatRecipient(String recipientMdn) {
        setSessionAttribute("SELECTED_PRIVATE_CHAT_RECIPIENT", recipientMdn);
    }

    public String getPrivateChatRecipient() {
        return (String) getSessionAttribute("SELECTED_PRIVATE_CHAT_RECIPIENT");
    }

    public String getCallerDisplayName() {
        return getCallerDisplayName(activeSession);
    }

    /**
     * Built from the callerCid and memberCount extras that PresentCallAuthCallback stores. A
     * missing memberCount counts as 0, giving the cid alone; a null session gives an empty string.
     */
    public String getCallerDisplayName(GroupSession session) {
        if (session == null) {
            TrtcLog.warning("GroupSessionHandler", "session is null");
            return "";
        }

        String callerCid = (String) session.getExtras().get("callerCid");
        Object memberCount = session.getExtras().get("memberCount");
        return formatGroupName(callerCid, memberCount == null ? 0 : ((Integer) memberCount).intValue());
    }

    public Participant getLocalParticipant() {
        GroupSession session = activeSession;
        if (session == null) {
            return null;
        }

        return session.getLocalParticipant();
    }

    /**
     * Sets the Sentry user id and name from the auth and client managers, with the app version in
     * the user data.
     */
    public void updateSentryUser() {

        String userId = AuthManager.getInstance().getUserId();
        String username = ZalviTiaClientManager.getInstance().getUserName();

        final User user = new User();
        user.setId(userId);
        user.setUsername(username);
        user.setData(new HashMap<String, String>() {
            {
                put("version", "1.5.3.19");
            }
        });

        Sentry.setUser(user);

    }

    /**
     * The caller's name, followed by how many others are in the call when there are more than two.
     */
    private String formatGroupName(String name, int memberCount) {
        // E.g. memberCount 5 passes the name and 3 to the string; memberCount 2 or less returns
        // the name alone.
        return memberCount > 2 ? getContext().getString(R.string.group_call_name_with_others, name, memberCount - 2) : name;
    }

    /**
     * The caller's name is resolved from contacts by user id, with cid passed along, before
     * formatting.
     */
    final String buildDisplayName(String userId, String cid, int memberCount) {
        return formatGroupName(ContactNameResolver.getInstance().getNameByUserId(userId, cid), memberCount);
    }

    /**
     * Returns the local participant, exactly as getLocalParticipant does.
     */
    public Participant getPrimaryParticipant() {
        GroupSession session = activeSession;
        if (session == null) {
            return null;
        }
        return session.getLocalParticipant();
    }

    /**
     * Fixed at 4; setActiveSession uses it as the session's rendering count.
     */
    public int getMaxParticipants() {
        return 4;
    }

    /**
     * The active session's room id, or null without an active session.
     */
    public String getServerCallId() {
        GroupSession session = activeSession;
        if (session == null) {
            return null;
        }
        return session.getRoomId();
    }

    /**
     * Writes the history result, then finishes any app-link responder for this call id: result 4
     * reports FAILED and every other result SUCCEED, e.g. 3 counts as SUCCEED.
     */
    final void reportCallResult(String callId, int result, ArrayList<String> contacts, int subresult, int reason, String userId) {
        HistoryDataMaker.finishHistory(callId, result, contacts, subresult, reason, userId);

        if (AppLinkPayloadManager.getInstance().hasResponder(callId)) {
            AppLinkResponseSender.ResponseStatus status = (result == 4) ? AppLinkResponseSender.ResponseStatus.FAILED : AppLinkResponseSender.ResponseStatus.SUCCEED;
            AppLinkPayloadManager.getInstance().finishResponder(getContext(), callId, status);
        }

    }

    /**
     * Builds the monitor once. A SecurityException leaves the field null, so the next call tries
     * again, and callers treat null as no phone call.
     */
    private CallStateMonitor getOemMonitor() {
        try {
            if (oemMonitor == null) {
                oemMonitor = new CallStateMonitor(TRTCGroupApplication.getInstance2(), new CallStateMonitor.CallStateListener() {
                    @Override
                    public void onCallStateChanged(int state) {
                        TrtcLog.info("GroupSessionHandler", "state: " + oemMonitor.stateToString(state));
                        // States 0 and 1 are ignored; any other state releases the active and
                        // waiting sessions with OEM_CALL_CONNECTED.
                        if (state == 0 || state == 1) {
                            return;
                        }

                        releaseSession(CallEndReason.OEM_CALL_CONNECTED, false);
                    }
                });
            }
            return oemMonitor;
        } catch (SecurityException e) {
            TrtcLog.error("GroupSessionHandler", e.toString());
            e.printStackTrace();

        }
        return null;
    }


    /**
     * Built on first use and then reused, so later changes to MDN, device id or carrier are not
     * seen. A JSONException returns an empty string without caching, so the next call tries again.
     */
    final String getClientMetadata() {

        if (clientMetadata == null) {
            JSONObject metadata = new JSONObject();
            try {
                metadata.put("APP_ID", AndroidUtils.isPhone() ? "zalvitia_dl" : "zalvitia_tb");
                metadata.put("SERVICE_CD", "zalvitia");
                metadata.put("DEVICE_MODEL", Build.MODEL);
                metadata.put("VERSION", "a1.5.3.19");
                metadata.put("OS", "" + android.os.Build.VERSION.RELEASE);
                metadata.put("VD_ID", DeviceIdentifier.getDeviceId(getContext()));
                metadata.put("MDN", AuthManager.getInstance().getMyMdn());
                // The two extra ids are added only for isSchool clients.
                if (ZalviTiaClientManager.getInstance().isSchool()) {
                    metadata.put("MEC_ID", ZalviTiaClientManager.getInstance().getGwangjuClient().getUserToken());
                    metadata.put("MEC_GROUP_ID", ZalviTiaClientManager.getInstance().getGwangjuClient().getSchoolName());
                }

                TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String op = tm.getNetworkOperator();
                    // The carrier key is added only when the network operator string is non-empty.
                    if (op != null && op.length() > 0) {
                        metadata.put("MOBILE_CARRIER", op);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
            this.clientMetadata = metadata.toString();

        }

        return clientMetadata;

    }

    /**
     * isNuguDevice devices always open the call screen. Otherwise a foreground app opens it and
     * shows a ringing ongoing notification, while a background app only posts an incoming-call
     * notification.
     */
    private void showIncomingCall(String callerUserId, String callerCid, int memberCount) {
        if (NuguManager.getInstance().isNuguDevice()) {
            GroupSessionActivity.startWithoutAutoAnswer(TRTCGroupApplication.getInstance2());
        } else {
            if (TLifecycleObserver.getInstance().isInForeground()) {
                GroupSessionActivity.startWithoutAutoAnswer(TRTCGroupApplication.getInstance2());
                TRTCGroupSessionService.getInstance().showOngoingCallNotification(getCallerDisplayName(),
                        getContext().getString(R.string.ringing_state_short), true
                        ,R.string.end_call, false);
            } else {
                TRTCGroupSessionService.getInstance().showIncomingCallNotification(buildDisplayName(callerUserId, callerCid, memberCount)
                        ,getContext().getString(R.string.ringing_state_short));
            }
        }
    }

    /**
     * Decides ringtone and call audio from the active session's state at the time the posted
     * runnable runs, not the state that triggered the call. With no active session, all call audio
     * is stopped.
     */
    public void handleAudios() {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                GroupSession session = activeSession;
                if (session == null) {
                    stopAllAudio();
                    return;
                }

                boolean outgoingCall = session.isOutgoing();
                CallSessionState state = session.getSessionStateValue();

                TrtcLog.debug("GroupSessionHandler", "handleAudios state : " + state + " / isOutgoing : " + outgoingCall);
                switch (state) {
                    case CREATING:
                    case CREATED:
                    case REQUESTING:
                    case ACCEPTED:
                    case ENTERING:
                        break;

                    case RECV_PRESENT_ACK:
                        boolean forcePlayAudio = AudioDeviceManager.getInstance().isForcePlayAudio();

                        TrtcLog.debug("GroupSessionHandler", "forcePlayAudio: " + forcePlayAudio);

                        // The ringtone starts at volume 1 with the force-play flag from
                        // AudioDeviceManager.
                        audioController.getRingtone().start(forcePlayAudio, 1f);
                        break;

                    case CONNECTED:

                        // Ringtone or outgoing tone is stopped before call audio starts; the start
                        // flag is the mic-muted state on isNuguDevice devices and false elsewhere.
                        // The current route is then pushed, since mediaListener skips route
                        // changes before connect.
                        updateAudioForRole(outgoingCall);
                        if (!NuguManager.getInstance().isNuguDevice()) {
                            audioController.getVoiceCall().start(false);
                        } else {
                            audioController.getVoiceCall().start(NuguManager.getInstance().isMicMuted());
                        }
                        session.audioRouteChanged(AudioDeviceManager.getInstance().getAudioRoute());
                        break;

                    case RELEASING:
                    case RELEASED:

                        // On release the role's sound is stopped and a notification sound plays.
                        updateAudioForRole(outgoingCall);
                        audioController.getVoiceCall().playNotification();
                        break;

                    default:
                        TrtcLog.error("GroupSessionHandler", "Check here " + state);
                        break;
                }
            }
        });

    }

    /**
     * Stops both players; used when no active session exists.
     */
    private void stopAllAudio() {
        TrtcLog.debug("GroupSessionHandler", "");
        audioController.getVoiceCall().stop();
        audioController.getRingtone().stop();
    }


    public void stopRingtone() {
        TrtcLog.debug("GroupSessionHandler", "");
        audioController.getRingtone().stop();
    }

    /**
     * The active session rings; a session created inactive while busy is released as USER_BUSY
     * here.
     */
    private void handleRecvPresentAck(GroupSession session) {
        TrtcLog.debug("GroupSessionHandler", "groupSession: " + session);
        if (session.isActiveSession()) {
            showIncomingCall((String) session.getExtras().get("callerUserId")
                    ,(String) session.getExtras().get("callerCid")
                    ,(Integer) session.getExtras().get("memberCount"));
        } else {
            TrtcLog.info("GroupSessionHandler", "Release by Busy");

            session.release(CallEndReason.USER_BUSY, false);
        }
    }

    // Singleton
    public static GroupSessionHandler getInstance() {
        // Holder-class idiom: the instance is built on the first call, once, by the JVM's class
        // initialization.
        return InstanceHolder.instance;
    }

    /**
     * When not logged in, the listener is called at once with success and an empty payload.
     * Otherwise the access token is wrapped in JSON with auth id, token, long device id and user
     * id; a token failure or JSON error reports false with an empty payload and the token step's
     * error codes.
     */
    final void requestAuthPayload(final AccessTokenManager.TokenListener l) {
        if (!AuthManager.getInstance().isLoggedIn()) {
            l.onResult(true, "", 0, 0);
            return;
        }
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean r, String auth, int error_cd, int error_id) {

                if (r) {
                    try {

                        JSONObject result = new JSONObject();
                        result.put("AUTH_ID", AccessTokenManager.getInstance().getAuthId());
                        result.put("ACCESS_TOKEN", auth);
                        result.put("DEVICE_ID_LONG", AuthManager.getInstance().getDeviceIdLong());
                        result.put("USER_ID", AuthManager.getInstance().getUserId());

                        l.onResult(true, result.toString(), error_cd, error_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        TrtcLog.error("GroupSessionHandler", e.toString());
                        l.onResult(false, "", error_cd, error_id);
                    }
                } else {
                    l.onResult(false, "", error_cd, error_id);
                }
            }
        });

    }

    /**
     * Adds or removes the roomId tag on the Sentry scope; only the add reads the session.
     */
    private void configureSentryScope(boolean configure, final GroupSession session) {
        if (configure) {
            Sentry.configureScope(scope -> scope.setTag("roomId", session.getRoomId()));
        } else {
            Sentry.configureScope(scope -> scope.removeTag("roomId"));
        }

    }

    /**
     * Tags the Sentry scope with the room id for the call's duration and adds a connected
     * breadcrumb; enter is true for sessions that are neither incoming nor outgoing.
     */
    private void recordConnected(GroupSession groupSession) {
        configureSentryScope(true, groupSession);
        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.setLevel(SentryLevel.INFO);
        breadcrumb.setCategory("call.state");
        breadcrumb.setData("state", "connected");
        breadcrumb.setData("roomId", groupSession.getRoomId());
        breadcrumb.setData("outgoing", groupSession.isOutgoing());
        breadcrumb.setData("enter", !groupSession.isIncoming() && !groupSession.isOutgoing());
        Sentry.addBreadcrumb(breadcrumb);
    }

    /**
     * Adds a state breadcrumb and a session-dump breadcrumb, captures an event only for NO_REASON,
     * NO_AUDIT or NO_MEDIA_TIMEOUT, then removes the room tag set by recordConnected.
     */
    private void recordDisconnected(GroupSession groupSession, CallEndReason callEndReason) {
        Breadcrumb b = new Breadcrumb();
        b.setLevel(SentryLevel.INFO);
        b.setCategory("call.state");
        b.setData("state", "disconnected");
        b.setData("roomId", groupSession.getRoomId() == null ? "" : groupSession.getRoomId());
        b.setData("reason", callEndReason.getCode());
        b.setData("ended", groupSession.getSessionStateValue() == CallSessionState.RELEASED);
        Sentry.addBreadcrumb(b);

        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.setLevel(SentryLevel.INFO);
        breadcrumb.setCategory("rtp_stats");
        breadcrumb.setMessage(groupSession.toString());
        Sentry.addBreadcrumb(breadcrumb);

        SentryEvent event = new SentryEvent();
        event.setLevel(SentryLevel.INFO);
        Message message = new Message();
        message.setFormatted("room id : " + groupSession.getRoomId() + " / reason : " + callEndReason.getCode());
        event.setMessage(message);
        // Fingerprinting by room id groups disconnect events from the same room together in
        // Sentry.
        event.setFingerprints(Arrays.asList("call-disconnected", groupSession.getRoomId()));

        boolean isBadCase =
                callEndReason == CallEndReason.NO_REASON
                        || callEndReason == CallEndReason.NO_AUDIT
                                || callEndReason == CallEndReason.NO_MEDIA_TIMEOUT;

        if (isBadCase) {
            Sentry.captureEvent(event);
        }

        configureSentryScope(false, groupSession);

    }



    /**
     * The session other screens resume into: the active one.
     */
    public GroupSession getGroupSession() {
        return getActiveSession();
    }

    /**
     * A link-join request waiting for the host is the waiting session.
     */
    public GroupSession getMeldaNixRequest() {
        return getWaitingSession();
    }

    /**
     * Starts receiving calls over the engine's push channel (NUGU devices, which have no FCM).
     */
    public void start() {
        registerPushSession();
    }

    /**
     * Does the same registration as start.
     */
    public void registerPushObserver() {
        registerPushSession();
    }

    /**
     * Brings ringtones and tones back in line with the active session.
     */
    public void refreshState() {
        handleAudios();
    }

    /**
     * Static scope helpers with the same tag changes as configureSentryScope.
     */
    static void resetSentry(io.sentry.IScope scope) {
        scope.removeTag("roomId");
    }

    static void updateSentryWithSession(GroupSession session, io.sentry.IScope scope) {
        scope.setTag("roomId", session.getRoomId());
    }

    public GroupSession getActiveSession() {
        return activeSession;
    }

    public GroupSession getWaitingSession() {
        return waitingSession;
    }


    private static class InstanceHolder {
        private static final GroupSessionHandler instance;

        static {
            instance = new GroupSessionHandler();
        }
    }

    /**
     * Does the same as the alone timer's expiry: releases with ALONE_TIMEOUT and posts message
     * notification 753.
     */
    public static class AloneTimeoutBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TrtcLog.debug("GroupSessionHandler", "setAloneTimeoutTimer fired");
            GroupSessionHandler.getInstance().releaseSession(CallEndReason.ALONE_TIMEOUT, false);
            TRTCGroupSessionService.getInstance().showMessageNotification(753
                    ,context.getString(R.string.group_call_released_by_alone_timeout), "");
        }
    }

    /**
     * Told when an incoming call arrives while busy or reserved, with the caller's resolved name
     * and user id.
     */
    public interface BusyCallListener {
            void onBusyCall(String callerName, String callerUserId);
    }

    /**
     * On failure the codes come from the token step, or are 0; success passes 0 and 0.
     */
    public interface CallResultCallback {
        void onResult(boolean success, int error_cd, int error_id);
    }

    /**
     * Screens implement the callbacks they need; the others do nothing.
     */
    public interface ConnectionListener {
        default void onAudioAllowedChanged(boolean allowed) {}

        default void onVideoAllowedChanged(boolean allowed) {}

        default void onDisconnected(boolean local) {}

        default void onReconnected(boolean success) {}
    }

    /**
     * Screens implement the callbacks they need under the names they use; the others do nothing.
     */
    public interface ParticipantEventListener {
        default void onMuteChanged(Participant participant, boolean muted) {}

        default void onSharingChanged(Participant participant, boolean sharing) {}

        default void onCameraChanged(Participant participant, boolean cameraEnabled) {}

        default void onRecordingChanged(Participant participant, boolean recording) {}

        default void onSpeakerMuteChanged(Participant participant, boolean speakerMuted) {}

        default void onHandRaisedChanged(Participant participant, boolean handRaised) {}

        default void onSpeakingChanged(Participant participant, boolean speaking) {}

        default void onVideoChanged(Participant participant, boolean videoOn) {}

        default void onCameraStateChanged(Participant participant, boolean cameraOn) {}

        default void onCameraFacingChanged(Participant participant, boolean cameraFront) {}

        default void onAudioChanged(Participant participant, boolean audioOn) {}

        default void onAudioOnlyChanged(Participant participant, boolean audioOnly) {}

        default void onScreenShareChanged(Participant participant, boolean sharing) {}

        default void onScreenSharingChanged(Participant participant, boolean sharing) {}

        default void onScreenSharePausedChanged(Participant participant, boolean paused) {}

        default void onHandRaiseChanged(Participant participant, boolean raised) {}

        default void onHostChanged(Participant participant, boolean host) {}

        default void onRoleChanged(Participant participant, boolean changed) {}

        default void onConnectionChanged(Participant participant, boolean connected) {}
    }

    /**
     * Delivered on the main thread through notifyParticipantState.
     */
    public interface ParticipantStateListener {
        void onParticipantStateChanged(Participant participant, Participant.ParticipantState state);
    }

    /**
     * Delivered on the main thread, only for the active session.
     */
    public interface SessionStateListener {
        void onSessionStateChanged(GroupSession session, CallSessionState state, CallEndReason reason);
    }

    /**
     * Starts an outgoing call. An empty requested id is replaced by a new UUID, and the history
     * entry is created before anything can fail so every failure is recorded against it.
     */
    void prepareAndStartCall(String requestedSessionId, ArrayList<String> contacts, final CallResultCallback listener) {
        ThreadUtils2.checkMainThread();

        final String sessionId;
        if (TextUtils.isEmpty(requestedSessionId)) {
            sessionId = generateUuid();
        } else {
            sessionId =  requestedSessionId;
        }

        HistoryDataMaker.createHistory(sessionId);
        // A PCID is needed for createCall, so an empty one is fetched first. If the fetch fails,
        // result 4 is recorded and the callback gets (false, 0, 0).
        if (PcidManager.getInstance().getPcid().isEmpty()) {
            PcidManager.getInstance().fetchPcid(new PcidManager.ResultCallback() {
                @Override
                public void onComplete(boolean r, int status) {
                    if (r) {
                        setupCallWithAuth(sessionId, contacts, listener);
                    } else {
                        reportCallResult(sessionId, 4, contacts, 0, -1, AuthManager.getInstance().getUserId());
                        listener.onResult(false, 0, 0);
                    }
                }
            });
        } else {
            setupCallWithAuth(sessionId, contacts, listener);
        }
    }

    /**
     * Every failure records result 4 with reason -1 and calls back false; success makes the new
     * session active. Unlike reEnterCall and requestCall, the signal server is always used.
     */
    private void setupCallWithAuth(final String sessionId, final ArrayList<String> contacts, final CallResultCallback listener) {
        requestAuthPayload(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean r, String authStringToSend, int errorCode, int errorSubCode) {
                if (r) {
                    CallStateMonitor oemMonitor = getOemMonitor();
                    if (oemMonitor != null && oemMonitor.isCallActive()) {
                        TrtcLog.error("GroupSessionHandler", "Setup rejected by OEM call");
                        AndroidUtils.showLongToastRes(getContext(), R.string.setup_rejected_by_oem_call);
                        reportCallResult(sessionId, 4, contacts, 0, -1, AuthManager.getInstance().getUserId());
                        listener.onResult(false, errorCode, errorSubCode);
                        return;
                    }

                    if (isBusy()) {
                        reportCallResult(sessionId, 4, contacts, 0, -1, AuthManager.getInstance().getUserId());
                        listener.onResult(false, errorCode, errorSubCode);
                        return;
                    }

                    String serverDomain = TRTCGroupApplication.getSignalServer();
                    TrtcLog.debug("GroupSessionHandler", "setupCall serverDomain : " + serverDomain);
                    String myUserId = AuthManager.getInstance().getUserId();
                    String myCid = ProfileManager.getInstance().getCid();
                    configureSdk();
                    GroupSession session = EngineFactory.getInstance().getGroupSessionFactory()
                            .setupCall(sessionId, myUserId, contacts, myCid, buildParticipantInfo(myUserId, myCid), authStringToSend,
                            serverDomain, getClientMetadata(), true, false, true, PcidManager.getInstance().getPcid(),
                            ZalviTiaClientManager.getInstance().getUserType());
                    setActiveSession(session);
                    listener.onResult(true, 0, 0);
                } else {
                    TrtcLog.error("GroupSessionHandler", "getAuthStringForCall failed");
                    reportCallResult(sessionId, 4, contacts, 0, -1, AuthManager.getInstance().getUserId());
                    listener.onResult(false, errorCode, errorSubCode);
                }
            }
        });
    }

    /**
     * Returns the active session's sub-host list, or an empty list when none is active.
     */
    public List<String> getRequestedCallees() {
        GroupSession session = activeSession;
        if (session == null) {
            return new ArrayList<>();
        }
            return session.getSubHostManager().getSubHostList();

    }

    /**
     * Keeps one 20-minute countdown while the active session has no other participants and no
     * pending requests. E.g. 0 others and 0 requests with no timer starts one; the same counts
     * again keep the running countdown rather than restarting it; 1 other or 1 request cancels it.
     * Pending requests count only for a master's session.
     */
    void updateAloneTimeout() {
        GroupSession session = activeSession;
        if (session == null) {
            cancelAloneTimeout();
            return;
        }

        int connectedParticipantCount = session.getOtherParticipants().size();

        int requestCallCount = 0;
        if (isGroupCall()) {
            requestCallCount = session.getRequestCallManager().getPendingRequests().size();
        }


        TrtcLog.debug("GroupSessionHandler", "setAloneTimeoutTimer connectedParticipantCount: " + connectedParticipantCount + ", requestCallCount: " + requestCallCount);

        if (connectedParticipantCount > 0 || requestCallCount > 0) {
            cancelAloneTimeout();
        } else if (aloneTimeoutTimer != null) {
            // do nothing
        } else {

            // Each Timer runs its task on its own thread, so the expiry posts to the main thread
            // before touching handler state.
            aloneTimeoutTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    ThreadUtils2.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            TrtcLog.debug("GroupSessionHandler", "AloneTimeout Timer expired");

                            GroupSessionHandler.getInstance().releaseSession(CallEndReason.ALONE_TIMEOUT, false);
                            TRTCGroupSessionService.getInstance().showMessageNotification(753
                                    ,TRTCGroupApplication.getInstance2().getString(R.string.group_call_released_by_alone_timeout), "");
                            // Clearing the field lets a later updateAloneTimeout start a new
                            // countdown.
                            aloneTimeoutTimer = null;
                        }
                    });
                }
            };

            // 20 minutes
            aloneTimeoutTimer.schedule(task, 1200000);
            TrtcLog.debug("GroupSessionHandler", "AloneTimeout Timer start");

        }
    }

    /**
     * Cancelling stops the Timer's thread and clears the field; does nothing when no countdown is
     * running.
     */
    private void cancelAloneTimeout() {
        if (aloneTimeoutTimer != null) {
            TrtcLog.debug("GroupSessionHandler", "AloneTimeout Timer cancel");
            aloneTimeoutTimer.cancel();
            aloneTimeoutTimer = null;
        }
    }

    /**
     * A random UUID, used as local session id and as the payload's UUID field.
     */
    final String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The application object serves as context for strings, toasts and system services.
     */
    private Context getContext() {
        return TRTCGroupApplication.getInstance2();
    }

    /**
     * Registers with the engine for pushed calls; the returned handle is kept in
     * pendingRegistration for updateServerSession. A token failure is only logged, leaving no
     * registration.
     */
    public void registerPushSession() {
        configureSdk();
        TrtcLog.debug("GroupSessionHandler", "");
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean r, String auth, int error_cd, int error_id) {

                if (r) {
                    String callerPayload = buildCallerPayload(auth);
                    GroupSessionFactory factory = EngineFactory.getInstance().getGroupSessionFactory();
                    pendingRegistration = factory.register(AuthManager.getInstance().getUserId(), callerPayload,
                            TRTCGroupApplication.getSignalServer(), AuthManager.getInstance().getMyMdn(),
                            DeviceIdentifier.getDeviceId(getContext()), false, false, registerObserver);
                } else {
                    TrtcLog.error("GroupSessionHandler", "TODO");
                }
            }
        });
    }

    /**
     * Unregisters the stored registration once a token succeeds; the handle is not cleared, and
     * nothing is registered again here.
     */
    public void updateServerSession() {
        TrtcLog.warning("GroupSessionHandler", "");
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean r, String auth, int error_cd, int error_id) {

                if (r) {
                    GroupSessionFactory factory = EngineFactory.getInstance().getGroupSessionFactory();

                    if (pendingRegistration != null) {
                        factory.unregister(pendingRegistration);
                    }
                } else {
                    TrtcLog.error("GroupSessionHandler", "TODO");
                }
            }
        });

    }

    /**
     * Debug builds throw if a waiting session already exists; release builds release it and then
     * replace it.
     */
    private void setWaitingSession(GroupSession groupSession) {
        ThreadUtils2.checkMainThread();
        TrtcLog.debug("GroupSessionHandler", "session: " + groupSession);

        if (EngineFactory.debugMode && waitingSession != null) {
            throw new RuntimeException("waitingSession already exist " + waitingSession);
        }

        // Passing the session already waiting leaves it untouched.
        if (waitingSession != null && waitingSession != groupSession) {
            waitingSession.release(CallEndReason.CALL_REJECTED, false);
        }
        waitingSession = groupSession;
    }

    /**
     * Every reason shows a toast; unlisted ones get the generic released message.
     */
    private void showReleaseMessage(CallEndReason callEndReason) {
        switch (callEndReason) {

            case NO_AUDIT:
            case NO_MEDIA_TIMEOUT:
            case SERVER_CALL_ID_NOT_FOUND:
            case NO_REASON:
                AndroidUtils.showShortToastRes(getContext(), R.string.group_call_disconnected_by_network_error);
                break;

            case BEARER_NOT_PRESENTLY_AVAILABLE:
            case REQUEST_CALL_FAILED_ON_CALL_ANOTHER_DEVICE:
                AndroidUtils.showShortToastRes(getContext(), R.string.cannot_connect_calling_another_device);
                break;

            case ALTERNATIVE_SERVICE:
            case DISCONNECTED_BY_ANOTHER_DEVICE:
                AndroidUtils.showShortToastRes(getContext(), R.string.group_call_released_by_other_device);
                break;

            case USER_BUSY:
                AndroidUtils.showShortToastRes(getContext(), R.string.group_call_released_by_busy);
                break;

            case ALONE_TIMEOUT:
                AndroidUtils.showShortToastRes(getContext(), R.string.group_call_released_by_alone_timeout);
                break;

            case RELEASED_BY_ROOM_LIMIT_OVER:
                AndroidUtils.showShortToastRes(getContext(), R.string.max_participant_exceeded);
                break;

            case REQUESTED_CIRCUIT_CHANNEL_NOT_AVAILABLE:
                AndroidUtils.showShortToastRes(getContext(), R.string.this_meeting_has_already_ended);
                break;

            case FORCE_RELEASED_BY_CALLER_END:
                AndroidUtils.showShortToastRes(getContext(), R.string.group_call_disconnected_by_caller_exit);
                break;
            case KICK_OUT:
                AndroidUtils.showShortToastRes(getContext(), R.string.kicked_out_by_host);
                break;

            default:
                AndroidUtils.showShortToastRes(getContext(), R.string.group_call_released);
                break;
        }

    }
}
