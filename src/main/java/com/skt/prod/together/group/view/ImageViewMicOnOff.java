/*
 * Image view that shows a participant's mic state as either a static on/off icon or an equalizer
 * animation while the participant speaks. setIconType must run first, because it picks the icon
 * set and loads the equalizer drawable that updateMicAnimation uses. setIcon works out mute from
 * the participant, or from the device mic for the local user, and hands off to updateMicAnimation.
 * That method starts the animation on speech; when speech stops, it shows a pause frame and
 * returns to the plain icon after one second.
 */
package com.skt.prod.together.group.view;

import com.skt.trtc.utils.ThreadUtils2;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.skt.prod.together.R;
import com.skt.trtc.session.Participant;
import app.audio.AudioDeviceManager;

public class ImageViewMicOnOff extends AppCompatImageView {

    public enum IconType {
        ON_RENDERER,
        PARTICIPANT_LIST
    }

    private AnimationDrawable equalizerDrawable;
    private boolean micOn;
    /**
     * Time of the latest speaking update; the delayed reset compares against it.
     */
    private long lastOnTime;
    private IconType iconType;

    public ImageViewMicOnOff(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    private void updateMicAnimation(boolean micOnEffect) {
        if (micOn) {
            if (micOnEffect) {
                lastOnTime = System.currentTimeMillis();
                equalizerDrawable.start();
                this.setImageDrawable(equalizerDrawable);
            } else {
                // The pause frame is shown only when the animation was running; otherwise the
                // plain icon is set at once.
                if (equalizerDrawable.isRunning()) {
                    equalizerDrawable.stop();
                    int resId = iconType == IconType.ON_RENDERER ?
                            R.drawable.ic_groupcall_mic_on_equalizer_pause :
                            R.drawable.ic_groupcall_member_mic_on_equalizer_pause;
                    this.setImageDrawable(ContextCompat.getDrawable(getContext(),
                            resId));
                    // The check runs after 1000 ms. Example: speaking at t=0, silent at t=200, and
                    // the check at t=1200 sees 0 <= 200, so the icon resets. If speech resumed at
                    // t=900, then 900 > 200 and the animation stays.
                    ThreadUtils2.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastOnTime <= System.currentTimeMillis() - 1000) {
                                setMicOnOffIcon(micOn);
                            }
                        }
                    },1000);
                } else {
                    setMicOnOffIcon(micOn);
                }
            }
        } else {
            equalizerDrawable.stop();
            setMicOnOffIcon(micOn);
        }
    }

    public void setIcon(Participant participant) {
        if (participant == null) return;

        // Remote users are judged by their audio-enabled flag and the local user by the device mic
        // state.
        if ((participant.isRemoteUser() && participant.isAudioEnabled() == false)
                || (participant.isRemoteUser() == false && AudioDeviceManager.getInstance().isMicOn() == false)) {
            setMicOnOffIcon(false);
        }
        else {
            // micOn is set directly rather than through setMicOnOffIcon, so updateMicAnimation
            // takes the mic-on branch without replacing the drawable first.
            micOn = true;
            updateMicAnimation(participant.isSpeaking());
        }
    }

    public void setIconType(IconType iconType) {
        this.iconType = iconType;
        int resId;
        if (iconType == IconType.ON_RENDERER) {
            resId = R.drawable.animation_mic_equalizer_on_renderer;
        } else {
            resId = R.drawable.animation_mic_equalizer_on_participant_list;
        }
        // The cast requires both resources to be animation-list drawables.
        this.equalizerDrawable = (AnimationDrawable) ContextCompat.getDrawable(getContext(), resId);
    }

    public void setMicOnOffIcon(boolean on) {
        this.micOn = on;

        int iconResId;
        // Any type other than ON_RENDERER, null included, uses the member icon set.
        if (iconType == IconType.ON_RENDERER) {
            iconResId = on ? R.drawable.ic_groupcall_mic_on : R.drawable.ic_groupcall_mic_off;
        } else {
            iconResId = on ? R.drawable.ic_groupcall_member_mic_on : R.drawable.ic_groupcall_member_mic_off;
        }
        setImageDrawable(ContextCompat.getDrawable(getContext(), iconResId));
    }
}
