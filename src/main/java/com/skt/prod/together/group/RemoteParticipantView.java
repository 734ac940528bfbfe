/*
 * Binds one remote participant to a container that is already inflated, and keeps the container's
 * renderer, sub-video controls and overlays in step with that participant's state. The constructor
 * finds the child views and reads the participant's initial camera, audio-only, screen-share and
 * full-view state. It then registers stateListener with the GroupSessionHandler singleton, so
 * release() must be called later to remove it and to unregister the speaking border. The
 * screen-share state and full-screen flag are pushed in through setters, and the minimize and
 * camera button clicks arrive as well. All of these converge on updateSubVideoVisibility, which is
 * the single place that decides which sub-video views are shown. The display name arrives later,
 * asynchronously, through bindParticipant.
 */
package com.skt.prod.together.group;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.skt.prod.together.R;
import com.skt.prod.together.group.view.LayoutAudioOnlyMode;
import com.skt.prod.together.group.view.LayoutParticipantSpeakingBorder;
import com.skt.prod.together.group.view.UserInfoLayout;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.ProfileImages;
import com.skt.prod.together.widget.CircleOverlayView;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.Participant;
import com.skt.trtc.view.TextureViewRenderer;

class RemoteParticipantView {

    private final Participant participant;
    private final TextureViewRenderer remoteRenderer;

    private final FrameLayout subVideoLayout;
    private final TextureViewRenderer subRenderer;
    private final ImageView minimizeButton;
    private final ImageView cameraOffButton;
    private final ImageView cameraOnButton;

    private final UserInfoLayout userInfoLayout;
    private final CircleOverlayView circleOverlay;
    private final View cameraOffLayout;
    private final View screenSharePausedLayout;
    private final LayoutAudioOnlyMode audioOnlyLayout;
    private final LayoutParticipantSpeakingBorder speakingBorder;

    private final ViewGroup container;
    /**
     * Passed to the first bind in the constructor, then replaced by updateUserInfo once the name
     * resolver calls back.
     */
    private String userName = "";
    /**
     * shareState and fullScreen are inputs to updateSubVideoVisibility; subVideoVisible and
     * subCameraOn are derived from them there.
     */
    private int shareState;
    private boolean fullScreen;
    private boolean subVideoVisible = false;
    private boolean subCameraOn = false;
    /**
     * User preference for an expanded (true) or minimized (false) sub video; it starts expanded
     * and survives share-state and full-screen changes.
     */
    private boolean showSubVideo = true;
    /**
     * Optional; notified only for changes the user makes, never for ones caused by state updates.
     */
    private SubVideoListener subVideoListener;

    @SuppressLint("ClickableViewAccessibility")
    RemoteParticipantView(ViewGroup container, Participant participant) {
        this.container = container;
        this.participant = participant;

        remoteRenderer = (TextureViewRenderer) container.findViewById(R.id.remote_texture_view_renderer);

        subVideoLayout = container.findViewById(R.id.remote_sub_video_texture_view_layout);
        subRenderer = container.findViewById(R.id.remote_sub_video_texture_view_renderer);
        minimizeButton = container.findViewById(R.id.btn_remote_sub_video_texture_view_renderer_minimize);
        // Minimizing only records the preference; whether anything is actually shown still depends
        // on shareState and fullScreen.
        minimizeButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                updateSubVideoVisibility(false, true);
            }
        });

        cameraOffButton = container.findViewById(R.id.btn_remote_sub_video_texture_view_renderer_camera_off);
        // Both camera buttons restore the expanded sub video; they differ only in which one is
        // offered while minimized, chosen by subCameraOn.
        cameraOffButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                updateSubVideoVisibility(true, true);
            }
        });

        cameraOnButton = container.findViewById(R.id.btn_remote_sub_video_texture_view_renderer_camera_on);
        cameraOnButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                updateSubVideoVisibility(true, true);
            }
        });

        ImageView imgThumbnail = container.findViewById(R.id.imageViewThumbnailOnCircleView);
        // Thumbnail image is chosen from the participant's user id.
        ProfileImages.setNumberImage(imgThumbnail, participant.getUserId());
        userInfoLayout = container.findViewById(R.id.participantInfoLayout);
        // Bound before the display name is resolved; bindParticipant rebinds with the real name
        // later.
        userInfoLayout.bind(participant, userName);

        circleOverlay = container.findViewById(R.id.circle_overlay);
        circleOverlay.setCircleRevealColor(container.getContext().getResources().getColor(R.color.circle_reveal_color));
        circleOverlay.setParticipant(participant);

        cameraOffLayout = container.findViewById(R.id.layout_camera_off);
        cameraOffLayout.setVisibility(participant.isCameraOn() ? View.GONE : View.VISIBLE);

        screenSharePausedLayout = container.findViewById(R.id.layout_screen_share_paused);

        audioOnlyLayout = container.findViewById(R.id.layoutAudioOnlyMode);
        // The audio-only layout shows while the session is recording or while the remote
        // participant is in audio-only mode.
        updateAudioOnlyVisibility();

        speakingBorder = container.findViewById(R.id.layoutParticipantSpeakingBorder);
        // Registered by user id here and undone by speakingBorder.unregister() in release().
        speakingBorder.register(participant.getUserId());

        // Both values must be read before the updateSubVideoVisibility call below, because that
        // call decides visibility from them.
        shareState = participant.getScreenShareState();
        fullScreen = participant.isFullView();

        participant.setUseUserSubVideo(showSubVideo);
        // fromUser is false, so no listener is notified for this initial layout.
        updateSubVideoVisibility(showSubVideo, false);
        // The handler keeps stateListener, and through it this view, until release() removes it.
        GroupSessionHandler.getInstance().addParticipantEventListener(stateListener);
    }

    private void updateAudioOnlyVisibility() {
        boolean isRecording = GroupSessionHandler.getInstance().isRecording();
        boolean isAudioOnlyRemote = participant.isAudioOnlyMode();
        audioOnlyLayout.setVisibility(isRecording || isAudioOnlyRemote ? View.VISIBLE : View.GONE);
    }

    /**
     * Decides the sub-video UI from shareState, fullScreen and the given preference. It is hidden
     * when shareState is 0 or 1 or when not full screen; when full screen, 2 shows it with the
     * camera and 3 shows it without. Any other value keeps the previous derived flags. Example:
     * fullScreen true, shareState 3, showSubVideo false leaves the layout gone and only
     * cameraOffButton visible.
     */
    private void updateSubVideoVisibility(boolean showSubVideo, boolean fromUser) {
        this.showSubVideo = showSubVideo;
        // The preference is stored first, so a later state change re-applies it even while the sub
        // video is currently hidden.
        if (shareState == 0 || shareState == 1 || !fullScreen) {
            subVideoVisible = false;
            subCameraOn = false;
        } else if (shareState == 2) {
            subVideoVisible = true;
            subCameraOn = true;
        } else if (shareState == 3) {
            subVideoVisible = true;
            subCameraOn = false;
        }

        if (!subVideoVisible) {
            subVideoLayout.setVisibility(View.GONE);
            minimizeButton.setVisibility(View.GONE);
            cameraOffButton.setVisibility(View.GONE);
            cameraOnButton.setVisibility(View.GONE);
            TrtcLog.debug("subVideo", "handleShowingSubVideo All Gone");
        } else {
            // Expanded: the layout and minimize button show, and the renderer is visible only when
            // subCameraOn is true.
            if (showSubVideo) {
                cameraOffButton.setVisibility(View.GONE);
                cameraOnButton.setVisibility(View.GONE);
                if (subCameraOn) {
                    subVideoLayout.setVisibility(View.VISIBLE);
                    subRenderer.setVisibility(View.VISIBLE);
                    minimizeButton.setVisibility(View.VISIBLE);
                    TrtcLog.debug("subVideo", "handleShowingSubVideo Sub Video On");
                } else {
                    subVideoLayout.setVisibility(View.VISIBLE);
                    subRenderer.setVisibility(View.GONE);
                    TrtcLog.debug("subVideo", "handleShowingSubVideo Sub Video Off");
                    minimizeButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Minimized: only one restore button is shown, and which one reflects subCameraOn.
                subVideoLayout.setVisibility(View.GONE);
                minimizeButton.setVisibility(View.GONE);
                if (subCameraOn) {
                    cameraOnButton.setVisibility(View.VISIBLE);
                    cameraOffButton.setVisibility(View.GONE);
                    TrtcLog.debug("subVideo", "handleShowingSubVideo Camera On");
                } else {
                    cameraOffButton.setVisibility(View.VISIBLE);
                    cameraOnButton.setVisibility(View.GONE);
                    TrtcLog.debug("subVideo", "handleShowingSubVideo Camera Off");
                }
            }
        }

        // Only clicks pass fromUser as true, so programmatic updates never echo back to the
        // listener.
        if (fromUser && subVideoListener != null) {
            TrtcLog.debug("subVideo", "onShowSubVideo is Ocurred from user");
            subVideoListener.onSubVideoShown(this.showSubVideo);
        }
    }

    private void updateUserInfo(String userName) {
        this.userName = userName;
        // This runs from the name resolver's callback.
        if (userInfoLayout != null) {
            userInfoLayout.bind(participant, userName);
        }
    }

    /**
     * Removes the container from whatever parent currently holds it; it does nothing when the
     * container is not attached.
     */
    public void detachFromParent() {
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            parent.removeView(container);
        }
    }

    public Participant getParticipant() {
        return participant;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public TextureViewRenderer getRenderer() {
        return remoteRenderer;
    }

    public TextureViewRenderer getSubRenderer() {
        return subRenderer;
    }

    /**
     * Returns early on an unchanged value, so the sub-video views are not recomputed needlessly.
     */
    public void setFullScreen(boolean fullScreen) {
        if (this.fullScreen == fullScreen) {
            return;
        }
        this.fullScreen = fullScreen;
        TrtcLog.debug("subVideo", "handleFullScreen() FullScreen " + getParticipant().getUserId() + " " + this.fullScreen);
        updateSubVideoVisibility(showSubVideo, false);
    }

    public void setScreenShareState(int shareState) {
        if (this.shareState == shareState) {
            return;
        }
        this.shareState = shareState;
        TrtcLog.debug("subVideo", "handleScreenShareState() ShareState " + getParticipant().getUserId() + " " + this.shareState);
        updateSubVideoVisibility(showSubVideo, false);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Must be called when this view is discarded; it drops the session listener and the
     * speaking-border registration and dismisses the circle overlay.
     */
    public void release() {
        TrtcLog.debug("RemoteParticipantViewImpl", "");
        GroupSessionHandler.getInstance().removeParticipantEventListener(stateListener);
        userInfoLayout.release();
        speakingBorder.unregister();
        hideCircleOverlay();
    }

    /**
     * Only acts when the camera is on: it resets the overlay and then tells the participant its
     * view is ready.
     */
    public void resetOverlay() {
        if (participant.isCameraOn()) {
            circleOverlay.reset();
            getParticipant().onViewReady();
        }
    }

    public void hideCircleOverlay() {
        if (circleOverlay != null)
            circleOverlay.dismiss();
    }

    /**
     * Resolves the display name of the given participant asynchronously; the result is bound
     * through updateUserInfo against this view's own participant.
     */
    public void bindParticipant(Participant participant) {
        ContactNameResolver.getInstance().resolveDisplayName(participant, new ContactNameResolver.NameResultListener() {
            @Override
            public void onResult(String name) {
                updateUserInfo(name);
            }
        });
    }

    /**
     * Only refreshes the info layout's full-screen button.
     */
    public void clearUserInfo() {
        userInfoLayout.updateFullScreenButton();
    }

    public void setDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        remoteRenderer.setOnDoubleTapListener(listener);
    }

    public void setSubVideoListener(SubVideoListener subVideoListener) {
        this.subVideoListener = subVideoListener;
    }

    public void setThumbnailOnAnimation(boolean isThumbnailOnAnimation) {
        circleOverlay.setShowThumbnailOnAnimation(isThumbnailOnAnimation);
    }

    /**
     * Dismisses the overlay once the camera is on; the camera-off case is handled in
     * onCameraStateChanged.
     */
    public void refreshCameraState() {
        final boolean isCameraOn = participant.isCameraOn();
        TrtcLog.debug("RemoteParticipantViewImpl", "isCameraOn: " + isCameraOn + ", mParticipant: " + participant);

        if (isCameraOn) {
            circleOverlay.dismiss();
        }
    }

    /**
     * Receives events for every participant in the session, so each handler first compares
     * identity with this view's participant.
     */
    private final GroupSessionHandler.ParticipantEventListener stateListener = new GroupSessionHandler.ParticipantEventListener() {
        @Override
        public void onMuteChanged(Participant p, boolean b) {

        }

        @Override
        public void onSpeakingChanged(Participant p, boolean b) {

        }

        @Override
        public void onScreenSharePausedChanged(Participant p, boolean b) {
            if (p == participant) {
                screenSharePausedLayout.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onCameraStateChanged(Participant p, boolean b) {
            if (p == participant) {
                // Resets the overlay only on an off-to-on transition with main video present. The
                // camera-off layout still being visible marks the transition, which is why this
                // check must run before that layout is hidden below.
                if (b && cameraOffLayout.getVisibility() == View.VISIBLE && p.hasMainVideo()) {
                    resetOverlay();
                }

                if (b) {
                    cameraOffLayout.setVisibility(View.GONE);
                } else {
                    cameraOffLayout.setVisibility(View.VISIBLE);
                    hideCircleOverlay();
                }
            }
        }

        @Override
        public void onAudioOnlyChanged(Participant p, boolean b) {
            // Also runs when any participant leaves audio-only mode; updateAudioOnlyVisibility
            // reads only this participant and the recording flag.
            if (p == participant || !p.isAudioOnlyMode()) {
                updateAudioOnlyVisibility();
            }
        }

        @Override
        public void onConnectionChanged(Participant p, boolean b) {

        }
    };

    /**
     * Implemented by the owner to learn when the user expands or minimizes the sub video.
     */
    interface SubVideoListener {
        void onSubVideoShown(boolean showSubVideo);
    }
}
