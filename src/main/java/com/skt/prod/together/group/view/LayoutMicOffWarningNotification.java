/*
 * Card that briefly warns the local user that they are muted, shown at most once per five-minute
 * window. It follows device mic state and participant mute events through listeners registered in
 * onFinishInflate, which the owner removes with unregisterListeners. lastShowTime holds the
 * throttle state and can be carried across recreation with saveState and restoreState.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import app.audio.AudioDeviceManager;
import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.trtc.GroupSessionAudioRouteManager;
import com.skt.trtc.session.Participant;
import com.skt.trtc.utils.ThreadUtils2;

public class LayoutMicOffWarningNotification extends CardView {

    /**
     * The warning may show only once lastShowTime plus the reset time is earlier than now.
     */
    private long lastShowTime;
    private final AudioDeviceManager.AudioRouteListener micStateListener =
            new AudioDeviceManager.AudioRouteListener() {
                @Override
                public void onAudioStateChanged(boolean micOn, boolean speakerOn, boolean bluetoothOn) {
                    ThreadUtils2.checkMainThread();
                    // Mic on hides the card and sets the time to 0 so the next mute can warn at
                    // once. Mic off at t=10000 gives 10000-300000+1000, and the window opens after
                    // t=11000.
                    if (micOn) {
                        lastShowTime = 0;
                        setVisibility(GONE);
                    } else {
                        // Allow the warning again one second after the mic is turned off.
                        lastShowTime = System.currentTimeMillis() - getResetTime() + 1000;
                    }
                }

                @Override
                public void onAudioRouteChanged(GroupSessionAudioRouteManager.AudioRoute route) {

                }
            };

    /**
     * Reset window of 300000 ms, which is five minutes.
     */
    private long getResetTime() {
        return 300000L;
    }

    private final GroupSessionHandler.ParticipantEventListener sessionListener =
            new GroupSessionHandler.ParticipantEventListener() {

                private boolean isResetTimeElapsed() {
                    return lastShowTime + getResetTime() < System.currentTimeMillis();
                }

                @Override
                public void onMuteChanged(Participant p, boolean muted) {
                    ThreadUtils2.checkMainThread();
                    // The warning requires an elapsed window, the local participant, a mute event,
                    // the device mic off, and a count from getParticipantCount(true) above zero.
                    if (isResetTimeElapsed() && !p.isRemoteUser() && muted && !AudioDeviceManager.getInstance().isMicOn()
                            && GroupSessionHandler.getInstance().getParticipantCount(true) > 0) {
                        // Recording the show time starts a new five-minute window.
                        lastShowTime = System.currentTimeMillis();
                        setVisibility(VISIBLE);
                        // Hides the card 3000 ms later, whatever the mic state is then.
                        ThreadUtils2.postToMainDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setVisibility(GONE);
                            }
                        }, 3000);
                    }
                }

                @Override
                public void onVideoChanged(Participant p, boolean isScreenShare) {

                }

                @Override
                public void onSpeakingChanged(Participant p, boolean speaking) {

                }

                @Override
                public void onHandRaisedChanged(Participant p, boolean handRaised) {

                }

                @Override
                public void onSharingChanged(Participant p, boolean sharing) {

                }

                @Override
                public void onHostChanged(Participant participants, boolean host) {

                }
            };

    public LayoutMicOffWarningNotification(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private void registerListeners() {
        setBackgroundResource(R.drawable.rounded_bg_383838_border_8c969696_r10);

        AudioDeviceManager.getInstance().addListener(micStateListener);
        GroupSessionHandler.getInstance().addParticipantEventListener(sessionListener);
    }

    public void saveState(Bundle outState) {
        // Saves the throttle time so that recreation does not reopen the window early.
        outState.putLong("LayoutMicOffWarningNotificationlastShowTime", lastShowTime);
    }

    public void unregisterListeners() {
        AudioDeviceManager.getInstance().removeListener(micStateListener);
        GroupSessionHandler.getInstance().removeParticipantEventListener(sessionListener);
    }

    public void restoreState(Bundle savedInstanceState) {
        // A null bundle leaves the current value unchanged.
        if (savedInstanceState != null) {
            lastShowTime = savedInstanceState.getLong("LayoutMicOffWarningNotificationlastShowTime");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Registration runs once per inflation; unregisterListeners must be called to remove both
        // listeners.
        this.registerListeners();
    }
}
