/*
 * Frame around one participant's tile that appears while that participant is speaking. register
 * stores the tile's user id and subscribes to participant events and audio device state;
 * unregister removes both listeners and is expected after register. A speaking event for the
 * matching user sets visibility and a mute event hides the frame. Turning the speaker off hides it
 * when the tile belongs to the signed-in user.
 */
package com.skt.prod.together.group.view;

import android.text.TextUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.trtc.GroupSessionAudioRouteManager;
import com.skt.trtc.session.Participant;
import app.audio.AudioDeviceManager;

public class LayoutParticipantSpeakingBorder extends FrameLayout {
    /**
     * Compared against each event's participant id; while it is null, no speaking or mute event
     * matches.
     */
    private String userId;

    public LayoutParticipantSpeakingBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void register(String userId) {
        this.userId = userId;
        GroupSessionHandler.getInstance().addParticipantEventListener(sessionListener);
        AudioDeviceManager.getInstance().addListener(trtcListener);
    }

    public void unregister() {
        GroupSessionHandler.getInstance().removeParticipantEventListener(sessionListener);
        AudioDeviceManager.getInstance().removeListener(trtcListener);
    }

    private final AudioDeviceManager.AudioRouteListener trtcListener = new AudioDeviceManager.AudioRouteListener() {
        @Override
        public void onAudioRouteChanged(GroupSessionAudioRouteManager.AudioRoute audioRoute) {

        }

        @Override
        public void onAudioStateChanged(boolean speakerEnabled, boolean micEnabled, boolean externalMicEnabled) {
            // Speaker off hides the border only on the signed-in user's own tile; other tiles keep
            // their state.
            if (!speakerEnabled) {
                if (TextUtils.equals(userId, AuthManager.getInstance().getUserId())) {
                    setVisibility(GONE);
                }
            }
        }
    };

    private final GroupSessionHandler.ParticipantEventListener sessionListener = new GroupSessionHandler.ParticipantEventListener() {
        @Override
        public void onSpeakingChanged(Participant participant, boolean speaking) {
            // A local participant counts as speaking from its own audio activity. A remote one
            // always counts.
            boolean isSpeaking = !participant.isLocal() || participant.isAudioEnabled();
            // A local participant with audio disabled is skipped here, so its border keeps
            // whatever state it had.
            if ( isSpeaking ) {
                if (participant.getUserId().equals(userId)) {
                    // Identity comparison: when the participant is the same object the handler
                    // returns as local, show is false whatever the mic check below gives.
                    boolean show = speaking && GroupSessionHandler.getInstance().getLocalParticipant() != participant;
                    if (participant.isLocal()) {
                        // A local participant that is not that object also needs this device's mic
                        // to be on before its border shows.
                        show = show && AudioDeviceManager.getInstance().isMicOn();
                    }
                    setVisibility(show ? VISIBLE : GONE);
                }
            }
        }

        @Override
        public void onCameraChanged(Participant participant, boolean cameraOn) {}

        @Override
        public void onCameraFacingChanged(Participant participant, boolean cameraFront) {

        }

        @Override
        public void onHandRaisedChanged(Participant participant, boolean raised) {}

        @Override
        public void onScreenSharingChanged(Participant participant, boolean sharing) {}

        @Override
        public void onMuteChanged(Participant participant, boolean muted) {
            // Muting hides the border. It only returns on the next speaking event.
            if (participant.getUserId().equals(userId) && muted) {
                setVisibility(GONE);
            }
        }
    };
}
