/*
 * Declares the entry points that produce a GroupSession: enterSession, presentIncoming,
 * requestCall and setupCall each return one. Registered listeners get onSessionCreated with a
 * session, and onStateChanged with a session and a CallEndReason. register and unregister both
 * take a sessionId, and register also passes on a PeerGroupConnector observer.
 */
package com.skt.trtc.session;

import java.util.List;

import org.webrtc.PeerGroupConnector;

/**
 * Creates and tracks group sessions and registers the device with the signalling server (served
 * by GroupSessionManagerImpl).
 */
public interface GroupSessionFactory {
    public interface GroupSessionFactoryListener {
        public void onSessionCreated(GroupSession session);
        public void onStateChanged(GroupSession session, GroupSession.CallEndReason reason);
    }

    /**
     * The four builders differ in shape. presentIncoming and setupCall take a user list,
     * requestCall takes one remote user, and enterSession takes none. All but requestCall carry
     * isSpeaker, and each ends with an int mode.
     */
    GroupSession enterSession(String sessionId, String localUserId, String groupId, String userName, String userInfo, String enterInfo, String userProfile, String callerId, boolean isSpeaker, String sdp, String masterUserId, int inviteMode, int mode);
    GroupSession presentIncoming(String sessionId, String localUserId, List<String> remoteUserIDList, String groupId, String userName, String enterInfo, String userProfile, String callerId, String pcid, boolean isSpeaker, int activeCount, boolean isActiveSession, String sdp, String masterUserId, int mode);
    GroupSession requestCall(String sessionId, String remoteUserId, String groupId, String callerId, String enterInfo, String userName, String userProfile, String userInfo, String masterUserId, String sdp, int mode);
    GroupSession setupCall(String sessionId, String localUserId, List<String> inviteUserIDList, String groupId, String userName, String enterInfo, String userProfile, String callerId, boolean isSpeaker, boolean isForceRelease, boolean isImmediateLocalPresentation, String sdp, int mode);
    String register(String sessionId, String offeredUserID, String deviceID, String clientVersion, String agentVersion, boolean useTlsOrDtls, boolean useFilepath, PeerGroupConnector.RegisterManagerObserver observer);
    void addListener(GroupSessionFactoryListener listener);
    /**
     * The offered user id arrives both as a String and as a long, as two separate arguments.
     */
    void setClientConfig(String agentVersion, String offeredUserID, long offeredUserIDLong, boolean useTlsOrDtls, String deviceType);
    void unregister(String sessionId);
}
