/*
 * Declares how group sessions are created and tracked. Four creation methods return a
 * GroupSession, each built from a different starting point: a participant list, a room, a room
 * key, or a participant list with a media server. Besides these, the factory sends invitations,
 * removes calls by id, registers the device, and reports to one factory-level listener.
 */
package com.skt.trtc.call2;

import com.skt.trtc.session.GroupSession.CallEndReason;

import java.util.List;

import org.webrtc.PeerGroupConnector;

public interface GroupSessionFactory {
    @SuppressWarnings("unused")
    public interface GroupSessionFactoryListener {
        public void onCallCreated(GroupSession session);
        /**
         * Unlike GroupSession's own state listener, this callback gets only the end reason and no
         * CallSessionState.
         */
        public void onCallStateChanged(GroupSession session, CallEndReason reason);
    }

    /**
     * Participants are passed as a list of String ids. Audio and video can each start muted, and
     * setupAckTimeout is an int whose unit this signature does not fix.
     */
    GroupSession createGroupCall(
            String callerUri,
            String groupName,
            List<String> participants,
            String host,
            String serverAddress,
            String token,
            String displayName,
            String message,
            boolean publishVideo,
            boolean startWithAudioMuted,
            boolean startWithVideoMuted,
            String protocol,
            int setupAckTimeout);

    /**
     * startTime is a long, the same type GroupSession.getStartTime returns.
     */
    void sendInvitation(String roomUri, String callerName, long startTime, boolean publishVideo,
                        String message);

    /**
     * Unlike the other creation methods, this one takes no publishVideo flag and no setup timeout,
     * but it does take a maximum participant count.
     */
    GroupSession createCallForRoom(
            String callerUri,
            String groupName,
            String domainName,
            String userId,
            String serverAddress,
            String token,
            String peerId,
            String callerName,
            String title,
            String protocol,
            int maxParticipants);

    /**
     * Keyed by roomKey, a value GroupSession also exposes through getRoomKey.
     */
    GroupSession createCall (
            String roomKey,
            String roomName,
            String callerUri,
            String callerName,
            String serverAddress,
            String host,
            String peerId,
            String token,
            boolean publishVideo,
            String title,
            String protocol,
            int setupAckTimeout,
            int maxParticipants
    );

    /**
     * Takes a mediaServer alongside serverAddress. It has an audio-muted start flag but no
     * video-muted one.
     */
    GroupSession createCallWithRoomList(
            String callerUri,
            String groupName,
            List<String> participants,
            String host,
            String serverAddress,
            String token,
            String displayName,
            String message,
            String title,
            boolean publishVideo,
            int maxParticipants,
            boolean startWithAudioMuted,
            String protocol,
            String mediaServer,
            int setupAckTimeout);

    /**
     * Takes a call id as a String, the type GroupSession.getCallId returns.
     */
    void removeCall(String callId);

    /**
     * A single-listener setter, unlike the add/remove listener pairs on GroupSession.
     */
    void setListener(GroupSessionFactoryListener listener);

    /**
     * Returns a String and reports further progress through the PeerGroupConnector observer passed
     * in. sandbox and includePeerId are plain flags.
     */
    String registerDevice(String serverAddress, String host, String protocol, String token, String
            callerUri, boolean sandbox, boolean includePeerId, PeerGroupConnector
                                  .RegisterManagerObserver registerSessionObserver);
}
