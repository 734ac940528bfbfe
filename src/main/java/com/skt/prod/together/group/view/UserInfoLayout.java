/*
 * Draws an overlay on a participant's video renderer that shows the name, mic state, pin and host
 * badges and a full-screen toggle. Its views are built in onFinishInflate, and bind attaches a
 * Participant later. Binding registers a pin listener on that participant and, for the local user,
 * an audio-state listener. Session, sub-host, pin and audio callbacks refresh icons only when they
 * concern the bound participant. release removes these listeners and sets released, so
 * registerParticipantListener no longer adds the sub-host listener.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.group.FullScreenUtil;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.ProfileImages;
import com.skt.trtc.GroupSessionAudioRouteManager.AudioRoute;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SubHostManager;

import app.audio.AudioDeviceManager;

import java.util.ArrayList;
import java.util.List;

public class UserInfoLayout extends FrameLayout  {
    
    private ImageViewMicOnOff micIcon;
    private TextView displayNameView;

    private ImageView pinIcon;
    private ImageView hostIcon;
    private Participant trtcUser;
    private ImageView fullScreenButton;
    private String displayName;
    /**
     * Once true, registerParticipantListener returns without registering.
     */
    private boolean released;

    /**
     * Only audio and host changes act, and only when the event's participant is the same object as
     * the bound one.
     */
    private final GroupSessionHandler.ParticipantEventListener sessionListener = new GroupSessionHandler.ParticipantEventListener() {
        @Override public void onMuteChanged(Participant participant, boolean muteState) {
        }
        @Override public void onAudioChanged(Participant participant, boolean audioOn) {
            if (trtcUser == participant) {
                micIcon.setIcon(participant);
            }
        }

        @Override
        public void onSpeakingChanged(Participant participant, boolean speakingState) {

        }

        @Override public void onHandRaisedChanged(Participant participant, boolean handRaiseState) {
        }

        @Override
        public void onSharingChanged(Participant participant, boolean isSharing) {

        }

        @Override
        public void onHostChanged(Participant participant, boolean isHost) {
            if (trtcUser == participant) {
                micIcon.setIcon(participant);
            }

        }
    };

    private final Participant.PinListener streamListener = new Participant.PinListener() {
        @Override
        public void onPinChanged(Participant participant, boolean isPin) {
            if (trtcUser != participant) return;
            // The pin badge is visible only in a group call while the participant is pinned.
            pinIcon.setVisibility(GroupSessionHandler.getInstance().isGroupCall() && isPin ? VISIBLE : GONE);
        }
    };
    
    /**
     * A changed sub-host list refreshes the host badge; a changed sub-host flag re-evaluates the
     * full-screen button.
     */
    private final SubHostManager.SubHostListener participantListener = new SubHostManager.SubHostListener() {
        @Override
        public void onSubHostListChanged(ArrayList<String> subHostIds) {
            if (trtcUser == null) return;
            ProfileImages.setHostBadge(hostIcon, trtcUser.getUserId());
        }

        @Override
        public void onSubHostChanged(boolean subHostEnabled) {
            updateFullScreenButton();
        }
    };
    
    /**
     * Added only for the local participant in bind, since the local mic state comes from
     * AudioDeviceManager.
     */
    private final AudioDeviceManager.AudioRouteListener micStateListener = new AudioDeviceManager.AudioRouteListener() {
        @Override
        public void onAudioRouteChanged(AudioRoute audioRoute) {
            
        }

        @Override
        public void onAudioStateChanged(boolean isMicOn, boolean isSpeakerOn, boolean isBluetoothOn) {
            micIcon.setIcon(trtcUser);
        }
    };

    public UserInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private void setupViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;

        View view = inflater.inflate(R.layout.layout_user_info_on_renderer, this);
        displayNameView = findViewById(R.id.display_name_on_renderer);
        micIcon = view.findViewById(R.id.mic_on_renderer);
        micIcon.setIconType(ImageViewMicOnOff.IconType.ON_RENDERER);

        // These run before any participant is bound; until bind, the null checks and identity
        // comparisons make the callbacks do nothing.
        GroupSessionHandler.getInstance().addParticipantEventListener(sessionListener);
        registerParticipantListener();
        
        pinIcon = view.findViewById(R.id.imageViewPin);
        hostIcon = view.findViewById(R.id.imageViewHost);

        // This branch runs only if a participant was bound before inflation finished.
        if(trtcUser != null) {
            pinIcon.setVisibility(GroupSessionHandler.getInstance().isGroupCall() && trtcUser.isPinnedState() ? VISIBLE : GONE);
            hostIcon.setVisibility(GroupSessionHandler.getInstance().isGroupCall() && trtcUser.isPinnedState() ? VISIBLE : GONE);
            ProfileImages.setHostBadge(hostIcon, trtcUser.getUserId());
        }

        fullScreenButton = findViewById(R.id.btnStartFullScreen);
        fullScreenButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // Needs a bound participant and a GroupSessionActivity host; it requests the
                // opposite of the current full-view state.
                FullScreenUtil.setFullScreen((GroupSessionActivity) getContext(), !trtcUser.isFullView(), trtcUser.getUserId(), displayName, null);
            }
        });
        updateFullScreenButton();
    }

    public void registerParticipantListener() {
        if (released) {
            return;

        }
        GroupSessionHandler.getInstance().addSubHostListener(participantListener);
    }

    public void release() {
        // Pin and audio listeners are removed from whichever participant is bound at this moment,
        // matching what bind added.
        released = true;
        GroupSessionHandler.getInstance().removeParticipantEventListener(sessionListener);
        GroupSessionHandler.getInstance().removeSubHostListener(participantListener);

        if (trtcUser != null) {
            trtcUser.removePinListener(streamListener);

            if (trtcUser.isLocal()) {
                AudioDeviceManager.getInstance().removeListener(micStateListener);
            }
        }
    }
    public void updateFullScreenButton() {
        // Before views exist or a participant is bound, visibility is left unchanged.
        if (fullScreenButton == null || trtcUser == null) {
            return;
        }

        boolean isReservedGroupCall = GroupSessionHandler.getInstance().isGroupCall();
        boolean isSubHostFlagged = GroupSessionHandler.getInstance().isSessionFlagged();

        // In a group call the button is always shown, and its background shows stop or start
        // depending on whether the participant is in full view.
        if (isReservedGroupCall) {
            fullScreenButton.setVisibility(VISIBLE);
            fullScreenButton.setBackgroundResource(trtcUser.isFullView() ? R.drawable.btn_stop_full_screen_selector : R.drawable.btn_start_full_screen_selector);

        } else {
            GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();

            // Outside a group call the button is hidden but keeps its space when the session is
            // not flagged, or when it is flagged and the current small-group id is empty.
            if (!isSubHostFlagged
                    || (groupSession != null && isSubHostFlagged && groupSession.getSmallGroupManagerInterface().getCurrentGroupId().equals(""))) {
                fullScreenButton.setVisibility(INVISIBLE);
            } else {
                fullScreenButton.setVisibility(VISIBLE);
                fullScreenButton.setBackgroundResource(trtcUser.isFullView() ? R.drawable.btn_stop_full_screen_selector : R.drawable.btn_start_full_screen_selector);
            }
        }
    }

    public void bind(Participant participant, String displayName) {
        trtcUser = participant;
        // hostIcon and micIcon are used without null checks, so bind must follow onFinishInflate.
        participant.addPinListener(streamListener);

        if (pinIcon != null) {
            pinIcon.setVisibility(GroupSessionHandler.getInstance().isGroupCall() && participant.isPinnedState() ? VISIBLE : GONE);
        }
        ProfileImages.setHostBadge(hostIcon, trtcUser.getUserId());

        // The local user's icon comes from the device mic state; remote users' icons come from the
        // participant.
        if (participant.isLocal()) {
            AudioDeviceManager.getInstance().addListener(micStateListener);
            micIcon.setMicOnOffIcon(AudioDeviceManager.getInstance().isMicOn());

        } else {
            micIcon.setIcon(participant);
        }

        this.displayName = displayName;
        this.displayNameView.setText(displayName);
        updateFullScreenButton();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }
}
