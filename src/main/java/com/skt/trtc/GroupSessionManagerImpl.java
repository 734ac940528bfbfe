/*
 * Bridges signaling events from the shared PeerGroupConnector to the right group call session and
 * tells factory listeners when sessions are created or released. Callbacks from the connector come
 * in through connectorObserver and are posted to a dedicated "GroupSessionThread" handler. There
 * the session is looked up by id in groupSessions and the matching GroupSessionImpl method is
 * called. Sessions are created on the main thread by the four public call-start methods. Each new
 * session is registered in the list before it starts signaling. When it reports RELEASED,
 * stateListener removes it and notifies listeners on the main thread.
 */
package com.skt.trtc;

import android.os.Handler;
import android.os.Looper;

import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.GroupSessionFactory;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerGroupConnector;

/**
 * Factory and dispatcher for group sessions. The listener list and the session list are each
 * guarded by their own lock, because they are touched from the main thread, the group thread and
 * connector callbacks.
 */
class GroupSessionManagerImpl implements GroupSessionFactory {

    /**
     * Guards listeners. Notifications copy the list under this lock and then call listeners
     * outside it, so a callback can add a listener without deadlock or concurrent modification.
     */
    private final Object listenerLock = new Object();
    private final ArrayList<GroupSessionFactory.GroupSessionFactoryListener> listeners = new ArrayList<>();

    /**
     * Guards groupSessions, which createSession, findSession and stateListener all use from
     * different threads.
     */
    private final Object sessionLock = new Object();
    /**
     * Every entry is added by createSession and so is a GroupSessionImpl; findSession relies on
     * this for its cast.
     */
    private final ArrayList<GroupSession> groupSessions = new ArrayList<>();

    /**
     * Posts listener state-change callbacks to the UI thread.
     */
    private final Handler mainHandler;
    /**
     * Runs all per-session signaling handling in order on the single "GroupSessionThread" looper.
     * Two events for the same session are applied in the order the connector delivered them.
     */
    private final Handler groupHandler;

    private final PeerGroupConnector connector;

    // Drops released sessions and reports their end to the factory listeners.
    private final GroupSession.GroupSessionListener stateListener = new GroupSession.GroupSessionListener() {
        @Override
        public void onSessionStateChanged(final GroupSession groupSession, final GroupSession.CallSessionState state, final GroupSession.CallEndReason reason) {
            ThreadUtils2.runOnHandlerThread(groupHandler, new Runnable() {
                @Override
                public void run() {
                    // Only the RELEASED state has an effect; other states are only logged.
                    TrtcLog.debug("GroupSessionManagerImpl", "state: " + state + ", reason: " + reason + ", groupSession: " + groupSession);
                    if(state == GroupSession.CallSessionState.RELEASED) {
                        synchronized (sessionLock) {
                            // Removing before notifying means a listener reacting to the release
                            // can no longer find the session with findSession. Later signaling for
                            // that id is dropped with a warning.
                            groupSessions.remove(groupSession);
                        }
                        notifyStateChanged(groupSession, reason);
                        // Detached last, after the released session has been dropped and
                        // announced, so the listener receives no further state changes from it.
                        groupSession.removeSessionListener(stateListener);
                    }
                }
            });
        }
    };

    // Forwards signaling events to the matching session on the group session thread.
    private final PeerGroupConnector.Observer connectorObserver = new PeerGroupConnector.Observer() {
        @Override
        public void onBeforeReleaseAck(String readOnlySessionId) {

        }

        @Override
        public void onRecvAcceptCallEvent(String readOnlySessionId) {
            handleAcceptCall(readOnlySessionId);
        }

        @Override
        public void onRecvAdd(String readOnlySessionId, final String addingUserId, final String opt, final String extraInfo, final int extraCode) {
            handleAdd(readOnlySessionId, addingUserId, extraInfo, extraCode);
        }

        @Override
        public void onRecvAnswerAck(String readOnlySessionId) {
            handleAnswerAck(readOnlySessionId);
        }

        @Override
        public void onRecvDelete(String readOnlySessionId, final String targetUserId, final int extraCode) {
            handleRemove(readOnlySessionId, targetUserId, extraCode, false);
        }

        @Override
        public void onRecvEnterAck(String readOnlySessionId, final String callerInfo, final int reasonCode, final String extraReasonMsg, final String debugMsg) {
            // Enter, present and setup acknowledgements all converge on handleEnterAck. Enter and
            // present pass no SDP, while setup passes its SDP and no debug message.
            handleEnterAck(readOnlySessionId, callerInfo, reasonCode, extraReasonMsg, null, debugMsg);
        }

        @Override
        public void onRecvGetRoomConfigAck(String readOnlySessionId, final int reasonCode, final String reasonMsg) {
            handleGetRoomConfigAck(readOnlySessionId, reasonCode, reasonMsg);
        }

        @Override
        public void onRecvInformation(String readOnlySessionId, final String remoteUserId, final String info, final String extraInfo) {
            handleInformation(readOnlySessionId, remoteUserId, info, extraInfo);
        }

        @Override
        public void onRecvInviteAck(String readOnlySessionId, final int reasonCode, final String extraInfo) {
            handleInviteAck(readOnlySessionId, reasonCode, extraInfo);
        }

        @Override
        public void onRecvJoin(String readOnlySessionId, final String remoteUserId, final String callerInfo, final String userName, final String profileURL, final String userInfo, final int isSpeaker) {
            handleJoin(readOnlySessionId, remoteUserId, callerInfo, userName, profileURL, userInfo, isSpeaker);
        }

        @Override
        public void onRecvLeave(String readOnlySessionId, final String remoteUserId, final int extraCode) {
            handleRemove(readOnlySessionId, remoteUserId, extraCode, true);
        }

        @Override
        public void onRecvMergeAck(String readOnlySessionId, final int reasonCode) {
            handleMergeAck(readOnlySessionId, reasonCode);
        }

        @Override
        public void onRecvMoveAck(String readOnlySessionId, final int extraCode) {
        }

        @Override
        public void onRecvNotifyMediaInfo(String readOnlySessionId, final int extraCode, final String extraInfo) {
            handleNotifyMediaInfo(readOnlySessionId, extraCode, extraInfo);
        }

        @Override
        public void onRecvNotifyRoomInfo(String readOnlySessionId, String commonInfo, String userInfoList, String masterUserId) {
            TrtcLog.debug("GroupSessionManagerImpl", "sessionId: "+readOnlySessionId+", commonInfo: "+commonInfo+", userInfoList: "+userInfoList+", masterUserId: "+masterUserId);
            handleNotifyRoomInfo(readOnlySessionId, commonInfo, userInfoList, masterUserId);
        }

        @Override
        public void onRecvNotifySubGroupEvent(String readOnlySessionId, final int reasonCode, final String extraInfo) {
            // Sub-group events without a payload are dropped before any thread hop, so
            // SmallGroupManagerImpl only ever receives non-null extraInfo.
            if (extraInfo == null)
                return;
            handleSubGroupEvent(readOnlySessionId, reasonCode, extraInfo);
        }

        @Override
        public void onRecvPresentAck(String readOnlySessionId, final String remoteUserId, final int reasonCode, final String extraInfo, final int extraCode, final String debugMsg) {
            // The remote user id takes the remote-user argument of handleEnterAck, unlike
            // onRecvEnterAck, which passes callerInfo in that slot.
            handleEnterAck(readOnlySessionId, remoteUserId, reasonCode, extraInfo, null, debugMsg);
        }

        @Override
        public void onRecvRequestCallList(String sessionId, String cseInfo) {
            handleRequestCallList(sessionId, cseInfo);
        }

        @Override
        public void onRecvSetSubGroupInfoAck(String readOnlySessionId, final String extraInfo) {
        }

        @Override
        public void onRecvSetSubGroupNameAck(String readOnlySessionId, int reasonCode, String reasonMsg) {
        }

        @Override
        public void onRecvSetSubGroupOptionAck(String readOnlySessionId) {
        }

        @Override
        public void onRecvSetSubHostAck(String sessionId, int reasonCode) {
            handleSetSubHostAck(sessionId, reasonCode);
        }

        @Override
        public void onRecvSetupAck(String readOnlySessionId, final String remoteUserId, final int reasonCode, final String extraInfo, final String sdp, final int extraCode) {
            handleEnterAck(readOnlySessionId, remoteUserId, reasonCode, extraInfo, sdp, null);
        }

        @Override
        public void onRecvSpeakerNotify(String readOnlySessionId, final String remoteUserIdList) {
            handleSpeakerNotify(readOnlySessionId, remoteUserIdList);
        }

        @Override
        public void onRecvSplitAck(String readOnlySessionId, final String url, final int reasonCode) {
            handleSplitAck(readOnlySessionId, url, reasonCode);
        }

        @Override
        public void onRecvSubGroupEvent(String readOnlySessionId, int reasonCode, String extraInfo) {
        }

        @Override
        public void onRelease(String readOnlySessionId, final int reasonCode, final String reasonMsg, final int extraReasonCode, final String extraReasonMsg) {
            TrtcLog.verbose("GroupSessionManagerImpl", "sessionId: "+readOnlySessionId+", reasonCode: "+reasonCode+", reasonMsg: "+reasonMsg+
                    ", extraReasonMsg: "+extraReasonCode+", debugMsg: "+extraReasonMsg);
            // Only the primary reasonCode reaches the session. The message and extra fields above
            // are used for logging only.
            handleRelease(readOnlySessionId, reasonCode);
        }
    };

    /**
     * Builds a session, subscribes stateListener so its release gets cleaned up, and adds it to
     * the shared list. Callers must do this before starting any signaling for the session,
     * otherwise early connector replies would find no session.
     */
    private GroupSessionImpl createSession(String sessionId, String localUserId, String callerId, String callerInfo, String callerName, boolean forceReleaseByCaller, boolean joinImmediately, int mode) {
        GroupSessionImpl ret = new GroupSessionImpl(sessionId, localUserId, callerId, callerInfo, callerName, forceReleaseByCaller, joinImmediately, mode);
        ret.addSessionListener(stateListener);
        synchronized (sessionLock) {
            groupSessions.add(ret);
        }
        return ret;
    }

    /**
     * Creates both handlers and installs connectorObserver on the process-wide connector. From
     * then on, connector events for any session id are routed through this instance.
     */
    GroupSessionManagerImpl() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.groupHandler = new Handler(ThreadUtils2.getOrCreateLooper("GroupSessionThread"));
        connector = PeerGroupConnector.instance();
        connector.setObserver(connectorObserver);
    }

    /**
     * Each handle* method below follows the same pattern. It captures its arguments, posts to
     * groupHandler, resolves the session id there and silently skips when findSession returns
     * null, which happens for unknown or already-released sessions.
     */
    private void handleAcceptCall(final String sessionId) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    session.acceptCall();
                }
            }
        });
    }

    private void handleAdd(final String sessionId, final String addUserId, final String info, final int reason) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl groupSession = findSession(sessionId);
                if (groupSession != null) {
                    groupSession.handleAddParticipant(addUserId, info, reason);
                }
            }
        });
    }

    private void handleAnswerAck(final String sessionId) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl groupSession = findSession(sessionId);
                if (groupSession != null) {
                    // An answer acknowledgement is what moves the session to its connected state.
                    groupSession.markConnected();
                }
            }
        });
    }

    private void handleGetRoomConfigAck(final String sessionId, final int reasonCode, final String msg) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    session.handleRoomConfig(reasonCode, msg);
                }
            }
        });
    }

    private void handleInformation(String sessionId, final String fromUserId, final String info, final String extraInfo) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    session.handleInteractionMessage(fromUserId, info, extraInfo);
                }
            }
        });
    }

    private void handleInviteAck(String sessionId, final int reasonCode, final String debugMsg) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    session.handleInviteAck(reasonCode, debugMsg);
                }
            }
        });
    }

    private void handleJoin(String sessionId, final String remoteUserId, final String roomId, final String callerInfo, final String userName, final String userInfo, final int isSpeaker) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    session.handleParticipantJoin(remoteUserId, roomId, callerInfo, userName, userInfo, isSpeaker);
                }
            }
        });
    }

    private void handleRemove(String sessionId, final String remoteUserId, final int reasonCode, final boolean isLeave) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    // The numeric code is mapped to a CallEndReason. Both delete and leave events
                    // land here, and isLeave tells the session which one it was: true from
                    // onRecvLeave, false from onRecvDelete.
                    session.handleParticipantLeave(remoteUserId, GroupSession.CallEndReason.fromCode(reasonCode), isLeave);
                }
            }
        });
    }

    private void handleMergeAck(String sessionId, final int reasonCode) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    // The small-group manager is created on first use, so a merge acknowledgement
                    // can be the first thing that instantiates it.
                    SmallGroupManagerImpl smallGroupManager = session.getSmallGroupManagerLazy();
                    smallGroupManager.onRetCode(reasonCode);
                }
            }
        });
    }

    private void handleNotifyMediaInfo(String sessionId, final int mediaType, final String userIDList) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    // The connector's extraCode is treated as a media type and extraInfo as a
                    // user-id list before being handed to the session.
                    session.handleMemberList(mediaType, userIDList);
                }
            }
        });
    }

    private void handleNotifyRoomInfo(String sessionId, String commonInfo, String userInfoList, String masterUserId) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    session.sendInfoMessage(commonInfo, userInfoList, masterUserId);
                }
            }
        });
    }

    private void handleSubGroupEvent(String sessionId, final int mode, final String extraInfo) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    SmallGroupManagerImpl smallGroupManager = session.getSmallGroupManagerLazy();
                    // The mode comes from the connector's reasonCode, and extraInfo is guaranteed
                    // non-null by the observer's early return.
                    smallGroupManager.onGroupListReceived(mode, extraInfo);
                }
            }
        });
    }

    private void handleRequestCallList(String sessionId, final String callerInfo) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    // The cseInfo received from the connector becomes the new request list of the
                    // session's request-call manager.
                    session.requestCallManager().updateRequestList(callerInfo);
                }
            }
        });
    }

    private void handleSetSubHostAck(String sessionId, final int reasonCode) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    session.subHostManager().onSubHostResult(reasonCode);
                }
            }
        });
    }

    private void handleEnterAck(String sessionId, final String remoteUserIdOrNull, final int reasonCode, final String established, final String sdp, final String debugMsg) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    // debugMsg is accepted here but never forwarded to the session.
                    session.handlePresentAck(remoteUserIdOrNull, reasonCode, established, sdp);
                }
            }
        });
    }

    private void handleSpeakerNotify(String sessionId, final String remoteUserIdList) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    session.handleSpeakerNotify(remoteUserIdList);
                }
            }
        });
    }

    private void handleSplitAck(String sessionId, final String result, final int reasonCode) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    SmallGroupManagerImpl smallGroupManager = session.getSmallGroupManagerLazy();
                    smallGroupManager.onSplitResult(result, reasonCode);
                }
            }
        });
    }

    private void handleRelease(String sessionId, final int reasonCode) {
        groupHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupSessionImpl session = findSession(sessionId);
                if (session != null) {
                    // A server release ends the session with the mapped reason. If the session
                    // then reports RELEASED, stateListener removes it from the list and notifies
                    // listeners.
                    session.releaseSession(GroupSession.CallEndReason.fromCode(reasonCode));
                }
            }
        });
    }

    /**
     * Must be called on the main thread. The call-start methods below run there and call this
     * synchronously, so listeners see onSessionCreated before the creating call returns.
     */
    private void notifySessionCreated(final GroupSession session) {
        ThreadUtils2.checkMainThread();
        ArrayList<GroupSessionFactoryListener> listenerCopies;
        synchronized (listenerLock) {
            listenerCopies = new ArrayList<>(listeners);
        }
        for (GroupSessionFactoryListener listener : listenerCopies) {
            listener.onSessionCreated(session);
        }
    }

    private void notifyStateChanged(final GroupSession session, final GroupSession.CallEndReason reason) {
        // State changes come from the group thread but are delivered to listeners on the main
        // thread, so every factory-listener callback arrives on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<GroupSessionFactoryListener> listenerCopies;
                synchronized (listenerLock) {
                    listenerCopies = new ArrayList<>(listeners);
                }
                for (GroupSessionFactoryListener listener : listenerCopies) {
                    listener.onStateChanged(session, reason);
                }
            }
        });
    }

    /**
     * Linear scan of the live sessions, returning the first whose id equals sessionId. A miss is
     * logged and returns null. Each handle* runnable treats null as "drop the event", so a lookup
     * failure never throws.
     */
    public GroupSessionImpl findSession(String sessionId) {
        synchronized (sessionLock) {
            for(GroupSession groupSession: groupSessions) {
                if (groupSession.getSessionId().equals(sessionId))
                    return (GroupSessionImpl)groupSession;
            }
        }
        TrtcLog.warning("GroupSessionManagerImpl", "GroupSession not found "+sessionId);
        return null;
    }


    @Override
    public GroupSession enterSession(String sessionId, String localUserId, String groupId, String userName, String userInfo, String enterInfo, String userProfile, String callerId, boolean isSpeaker, String sdp, String masterUserId, int inviteMode, int mode) {
        ThreadUtils2.checkMainThread();
        TrtcLog.debug("GroupSessionManagerImpl", "");
        // Arguments are passed to createSession positionally in this order, with joinImmediately
        // fixed to true for entering an existing session.
        GroupSessionImpl session = createSession(sessionId, localUserId, userName, userInfo, groupId, isSpeaker, true, mode);
        // The session is already in the list before it signals, so the connector's enter
        // acknowledgement can be matched by handleEnterAck.
        session.enterSession(enterInfo, userProfile, callerId, sdp, masterUserId, inviteMode);
        notifySessionCreated(session);
        return session;
    }

    @Override
    public void setClientConfig(String agentVersion, String offeredUserID, long offeredUserIDLong, boolean useTlsOrDtls, String deviceType) {
        try {
            TrtcLog.info("GroupSessionManagerImpl", "clientVersion: "+agentVersion+", isBetaServer: "+useTlsOrDtls);
            JSONObject signaling = new JSONObject();
            signaling.put("device_id", offeredUserID);
            if("NUGU".equals(deviceType)) {
                signaling.put("device_type", "NUGU");
                signaling.put("device_id_long", offeredUserIDLong);
                signaling.put("os_name", "NUGU");
                signaling.put("client_ver","n" + agentVersion);
            } else {
                signaling.put("client_ver", "a" + agentVersion);
                signaling.put("device_type", deviceType);
            }
            // Any-address networking is always turned off, whatever the device type.
            signaling.put("use_anyaddr_network", false);
            JSONObject config = new JSONObject();
            config.put("signaling", signaling);
            TrtcLog.info("GroupSessionManagerImpl", config.toString());
            connector.setConfig(config.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String register(String sessionId, String offeredUserID, String deviceID, String clientVersion, String agentVersion, boolean useTlsOrDtls, boolean useFilepath, PeerGroupConnector.RegisterManagerObserver observer) {
        TrtcLog.debug("GroupSessionManagerImpl", "");
        // Registration is delegated to the connector singleton; its result string is returned
        // unchanged.
        return PeerGroupConnector.instance().doRegister(sessionId, offeredUserID, deviceID, clientVersion, agentVersion, useTlsOrDtls, useFilepath, observer);
    }


    @Override
    public GroupSession setupCall(String sessionId, String localUserId, List<String> inviteUserIDList, String groupId, String userName, String enterInfo, String userProfile, String callerId, boolean isSpeaker, boolean isForceRelease, boolean isImmediateLocalPresentation, String sdp, int mode) {
        ThreadUtils2.checkMainThread();
        TrtcLog.debug("GroupSessionManagerImpl", "localUserId: "+ localUserId+ ", callerInfo: "+ userName+ ", pcid: "+ sdp+ ", forceReleaseByCaller: "+ isForceRelease+ ", isActiveSession: "+ isImmediateLocalPresentation);
        GroupSessionImpl session = createSession(sessionId, localUserId, enterInfo, userProfile, groupId, isSpeaker, isImmediateLocalPresentation, mode);
        session.callSetup(inviteUserIDList, userName, isForceRelease, callerId, sdp);
        notifySessionCreated(session);
        return session;
    }

    @Override
    public void addListener(GroupSessionFactoryListener listener) {
        synchronized (listenerLock) {
            if(!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    @Override
    public void unregister(String sessionId) {
        TrtcLog.debug("GroupSessionManagerImpl", "sessionId: "+sessionId);
        // Delegates to the connector. Sessions already in groupSessions are not touched here.
        PeerGroupConnector.instance().doUnregister(sessionId);
    }

    @Override
    public GroupSession requestCall(String sessionId, String remoteUserId, String groupId, String callerId, String enterInfo, String userName, String userProfile, String userInfo, String masterUserId, String sdp, int mode) {
        ThreadUtils2.checkMainThread();
        TrtcLog.debug("GroupSessionManagerImpl", "");
        GroupSessionImpl session = createSession(sessionId, groupId, userName, enterInfo, callerId, false, false, mode);
        session.requestCall(remoteUserId, userProfile, userInfo, masterUserId, sdp);
        notifySessionCreated(session);
        return session;
    }

    @Override
    public GroupSession presentIncoming(String sessionId, String localUserId, List<String> remoteUserIDList, String groupId, String userName, String enterInfo, String userProfile, String callerId, String pcid, boolean isSpeaker, int activeCount, boolean isActiveSession, String sdp, String masterUserId, int mode) {
        ThreadUtils2.checkMainThread();
        TrtcLog.debug("GroupSessionManagerImpl", "present localUserId: "+ localUserId+ ", memberCount: "+ activeCount + ", isActiveSession: "+ isActiveSession+ ", masterUserId: "+ masterUserId);
        for (String remoteUserId : remoteUserIDList) {
            TrtcLog.debug("GroupSessionManagerImpl", "present remoteUserId: "+ remoteUserId);
        }
        GroupSessionImpl session = createSession(sessionId, localUserId, userName, enterInfo, groupId, isSpeaker, isActiveSession, mode);
        session.incomingCall(remoteUserIDList, userProfile, callerId, pcid, sdp, masterUserId);
        notifySessionCreated(session);
        return session;

    }
}
