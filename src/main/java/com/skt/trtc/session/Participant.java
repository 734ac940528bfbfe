/*
 * Declares one call member's view: connection state with its previous value, user and media flags,
 * video renderers, and two listener kinds. ParticipantListener reports state, track, camera,
 * audio, screen-share, speaking and video-ready changes, while PinListener reports pinning alone.
 * Each listener kind has its own add and remove pair.
 */
package com.skt.trtc.session;

import com.skt.trtc.view.ViewUpdateListener;

import org.webrtc.VideoRenderer;

/**
 * One user in a group session, local or remote (served by ParticipantImpl), with its streams,
 * renderers and listeners.
 */
public interface Participant {
    /**
     * Returned by getState and getPreviousState and passed to onStateChanged; getPreviousState
     * lets a listener see which state a change left.
     */
    public static enum ParticipantState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
    }

    public static enum DeviceType {
        UNKNOWN,
        MOBILE,
        PC,
        PAD,
    }

    public static interface ParticipantListener {
        public void onStateChanged(Participant participant, ParticipantState state);
        public void onTrackInfoChanged(Participant participant, boolean active, String kind, String streamId);
        public void onVideoPausedChanged(Participant participant, boolean isPaused);
        public void onCameraChanged(Participant participant, boolean isCameraOn);
        public void onAudioEnabledChanged(Participant participant, boolean enabled);
        public void onAudioOnlyModeChanged(Participant participant, boolean isAudioOnlyMode);
        /**
         * Screen-share state is an int here, in getScreenShareState and in
         * GroupSession.setCameraAndScreenState, alongside the boolean isScreenSharing.
         */
        public void onScreenShareStateChanged(Participant participant, int screenShareState);
        public void onSpeakingChanged(Participant participant, boolean isSpeaking);
        public void onLoudChanged(Participant participant, boolean isLoud);
        public void onSubVideoReady(Participant participant);
        public void onPeerVideoReady(Participant participant);
    }

    public static interface PinListener {
        public void onPinChanged(Participant participant, boolean isPinned);
    }

    /**
     * Belongs with hasSubVideo, setUseUserSubVideo, setSubVideoRendererCallback and
     * destroySubVideoPeerConnection; onSubVideoReady is the matching listener event.
     */
    Participant startSubVideo();
    ParticipantState getPreviousState();
    ParticipantState getState();
    String getCid();
    String getDisplayName();
    String getExtraData();
    String getUserId();
    boolean hasMainVideo();
    boolean hasSubVideo();
    boolean isAudioEnabled();
    boolean isAudioOnlyMode();
    boolean isCameraOn();
    boolean isConnected();
    boolean isFullView();
    boolean isHostParticipant();
    boolean isInRank();
    boolean isLocal();
    boolean isPinnedState();
    boolean isPublishing();
    boolean isRemoteUser();
    boolean isScreenSharing();
    boolean isSpeaking();
    int getMaxVideoSize();
    int getScreenShareState();
    int getUserType();
    void addListener(ParticipantListener listener);
    void addPinListener(PinListener listener);
    void destroySubVideoPeerConnection();
    void onViewReady();
    void removeListener(ParticipantListener listener);
    void removePinListener(PinListener listener);
    void setDisplayName(String displayName);
    void setMaxVideoSize(int maxVideoSize);
    /**
     * Main and sub video take separate VideoRenderer.Callbacks, so each can feed a different
     * target; setVideoView takes a ViewUpdateListener instead.
     */
    void setRemoteVideoRendererCallback(VideoRenderer.Callbacks rendererCallback);
    void setSubVideoRendererCallback(VideoRenderer.Callbacks rendererCallback);
    void setUseUserSubVideo(boolean use);
    void setVideoView(ViewUpdateListener videoView);
}
