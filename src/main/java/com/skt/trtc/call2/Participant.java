/*
 * Declares one participant in a call: identity getters, state flags, media toggles, volume, and
 * hooks for attaching video renderers and views. Two listener types exist. ParticipantListener
 * carries lifecycle and media events, and PinListener carries only mute changes; each has its own
 * registration methods. getParent lets a participant refer to another Participant.
 */
package com.skt.trtc.call2;

import com.skt.trtc.session.Participant.ParticipantState;

import com.skt.trtc.view.ViewUpdateListener;

import org.webrtc.VideoRenderer;

public interface Participant {

    /**
     * Despite its name, this listener has a single mute callback and is registered through
     * addMuteListener and removeMuteListener.
     */
    public static interface PinListener {
        public void onMuteChanged(Participant participant, boolean mute);
    }
    /**
     * Every callback passes the affected participant first, so one listener can watch many
     * participants.
     */
    public static interface ParticipantListener {
        public void onJoined(Participant participant);
        public void onLeft(Participant participant);
        public void onInvitation(Participant participant, ParticipantState state);
        public void onVideoChanged(Participant participant, boolean videoOn);
        public void onAudioChanged(Participant participant, boolean audioOn);
        public void onSpeaking(Participant participant, boolean speaking);
        public void onConnectionChanged(Participant participant, boolean isConnected);
        public void onRoleChanged(Participant participant, boolean isHost);
        /**
         * Reports a stream appearing or going away together with its String id and type.
         */
        public void onStreamChanged(Participant participant, boolean hasStream, String streamId, String streamType);
        public void onScreenShareChanged(Participant participant, boolean screenShared);
        public void onVolumeChanged(Participant participant, int volume);
    }

    /**
     * Both setListener and addListener exist for ParticipantListener.
     */
    public void setListener(ParticipantListener listener);
    public void addListener(ParticipantListener listener);

    public String getUserId();
    public String getPeerId();
    public String getStreamId();
    public String getDisplayName();

    public void setDisplayName(String displayName);
    public int getRole();
    /**
     * Both the connection state and the invitation state use the same ParticipantState type.
     */
    public ParticipantState getConnection();
    ParticipantState getInvitationState();
    public int getWidth();
    public int getHeight();

    public boolean isLocal();
    public boolean isLocalUser();
    public boolean isVideoEnabled();
    public boolean isVideoMuted();
    public boolean isAudioEnabled();
    public boolean isScreenShare();
    public boolean isSpeaking();
    public boolean isConnected();
    public boolean isHost();
    public boolean isReady();
    public boolean isPublishing();
    public boolean isRemote();

    public void setMuted(boolean mute);
    public void setView(ViewUpdateListener view);

    public void addMuteListener(PinListener listener);
    public void removeMuteListener(PinListener listener);

    /**
     * Returns another Participant, linking participants together.
     */
    public Participant getParent();
    public void unsubscribe();
    public void dispose();
    /**
     * The volume is an int, the same type onVolumeChanged reports.
     */
    public void setParticipantVolume(int volume);

    /**
     * Renderers are attached and detached one at a time, as WebRTC VideoRenderer callbacks.
     */
    public void addRenderer(VideoRenderer.Callbacks renderer);
    public void removeRenderer(VideoRenderer.Callbacks renderer);
}
