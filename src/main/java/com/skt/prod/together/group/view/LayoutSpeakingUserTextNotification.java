/*
 * Text banner naming who is speaking in the group session, up to three names with the latest
 * speaker first. After inflation it subscribes to connection state, participant events and audio
 * device state. All three feed updateSpeakingUsers with a participant and a speaking flag, and
 * that method keeps an ordered speaker list, hides the banner when the list is empty and otherwise
 * rebuilds the text. Disconnects, mutes and turning the speaker off remove participants;
 * unregister detaches all three listeners. updateTopMargin places the banner under the page
 * indicator or the top menu.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.ContactNameResolver;
import com.skt.trtc.GroupSessionAudioRouteManager;
import com.skt.trtc.session.Participant;
import app.audio.AudioDeviceManager;

import java.util.ArrayList;

public class LayoutSpeakingUserTextNotification extends LinearLayout {
    /**
     * Ordered most recent first; contains and remove match participants with equals, so each
     * appears once.
     */
    private final ArrayList<Participant> speakingUsers = new ArrayList<>();
    private TextView speakingUserText;

    public LayoutSpeakingUserTextNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateSpeakingUsers(Participant participant, boolean speaking) {
        // The local participant counts as speaking only while this device's mic is on. A
        // disconnected participant never counts.
        boolean isSpeakingNow = speaking;
        if ( participant.isLocal() && isSpeakingNow ) {
            isSpeakingNow = AudioDeviceManager.getInstance().isMicOn();
        }

        boolean isParticipantConnected = participant.isConnected();
        if ( !isParticipantConnected ) {
            isSpeakingNow = false;
        }

        if ( isSpeakingNow ) {
            if ( !speakingUsers.contains(participant) ) {
                // A new speaker goes to the front; one already listed keeps its place, so speaking
                // again does not move it forward.
                speakingUsers.add(0, participant);
            }
        }
        else {
            // Removing a participant that is not listed changes nothing, so repeated stop events
            // are harmless.
            speakingUsers.remove(participant);
        }

        if ( speakingUsers.size() == 0 ) {
            setVisibility(GONE);
        }
        else {
            setVisibility(VISIBLE);
            StringBuilder builder = new StringBuilder();
            // Show at most three speakers, most recent first
            int size = Math.min(speakingUsers.size(), 3);
            for ( int i = 0; i < size; i++ ) {
                Participant speakingUser = speakingUsers.get(i);
                ContactNameResolver profileManager = ContactNameResolver.getInstance();
                builder.append(profileManager.getDisplayName(speakingUser));
                // Separator only between names, none after the last.
                if ( i < size - 1 ) {
                    builder.append(", ");
                }
            }
            speakingUserText.setText(builder);
        }
    }

    private void register() {
        GroupSessionHandler.getInstance().addParticipantStateListener(connectionListener);
        GroupSessionHandler.getInstance().addParticipantEventListener(speakerListener);
        AudioDeviceManager.getInstance().addListener(sessionListener);

        speakingUserText = findViewById(R.id.textViewSpeakingUser);
    }

    public void unregister() {
        GroupSessionHandler.getInstance().removeParticipantStateListener(connectionListener);
        GroupSessionHandler.getInstance().removeParticipantEventListener(speakerListener);
        AudioDeviceManager.getInstance().removeListener(sessionListener);
    }

    public void updateTopMargin(final boolean showingPageIndicator,
                                final int pageIndicatorBottom,
                                final boolean isTopMenuButtonVisible,
                                final boolean hideOtherUI,
                                final RecyclerView participantList) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if ( showingPageIndicator ) {
            // Page indicator case: margin is the indicator bottom plus half the gap; for example,
            // bottom 200px and gap 25px give 200 + 12 = 212px, because the integer division
            // truncates.
            layoutParams.topMargin = pageIndicatorBottom + (int)getResources().getDimension(R.dimen.group_session_gap_between_page_indicator_and_speaking_view) / 2;
        }
        else {
            int topMargin = (int) getResources().getDimension(R.dimen.group_session_top_menu_container_height);

            boolean v = participantList.getVisibility() == VISIBLE;
            // The participant list height counts only when both the list and the top menu button
            // are visible.
            if ( v && isTopMenuButtonVisible ) {
                topMargin += participantList.getLayoutParams().height;
            }
            // Without the page indicator the computed margin applies only when hideOtherUI is
            // true; otherwise the margin is 0.
            layoutParams.topMargin = hideOtherUI ? topMargin : 0;
        }
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        register();
    }

    private final AudioDeviceManager.AudioRouteListener sessionListener = new AudioDeviceManager.AudioRouteListener() {
        @Override
        public void onAudioRouteChanged(GroupSessionAudioRouteManager.AudioRoute audioRoute) {

        }

        @Override
        public void onAudioStateChanged(boolean speakerEnabled, boolean micEnabled, boolean externalMicEnabled) {
            // Speaker off removes only the local participant; remote speakers stay listed.
            if ( !speakerEnabled ) {
                Participant participant = GroupSessionHandler.getInstance().getLocalParticipant();
                if ( participant != null ) {
                    updateSpeakingUsers(participant, false);
                }
            }
        }
    };

    private final GroupSessionHandler.ParticipantStateListener connectionListener = new GroupSessionHandler.ParticipantStateListener() {
        @Override
        public void onParticipantStateChanged(Participant participant, Participant.ParticipantState connectionState) {
            // Any state other than CONNECTED removes the participant; reconnecting does not add it
            // back, only a later speaking event does.
            if (connectionState != Participant.ParticipantState.CONNECTED) {
                updateSpeakingUsers(participant, false);
            }
        }
    };

    private final GroupSessionHandler.ParticipantEventListener speakerListener = new GroupSessionHandler.ParticipantEventListener() {
        @Override
        public void onSpeakingChanged(Participant participant, boolean speaking) {
            updateSpeakingUsers(participant, speaking);
        }

        @Override
        public void onCameraChanged(Participant participant, boolean cameraOn) {

        }

        @Override
        public void onCameraFacingChanged(Participant participant, boolean cameraFront) {

        }

        @Override
        public void onHandRaisedChanged(Participant participant, boolean raised) {

        }

        @Override
        public void onScreenSharingChanged(Participant participant, boolean sharing) {

        }

        @Override
        public void onMuteChanged(Participant participant, boolean muted) {
            // Muting removes the participant until the next speaking event adds it back.
            if (muted) {
                updateSpeakingUsers(participant, false);
            }
        }
    };
}
