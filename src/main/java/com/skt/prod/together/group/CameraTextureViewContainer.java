/*
 * Wraps a camera view in a FrameLayout and keeps a reference to the participant info overlay
 * inside it. `initParticipantInfoLayout` must run after the children are inflated, because every
 * other method uses the field it sets.
 */
package com.skt.prod.together.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.skt.prod.together.R;
import com.skt.prod.together.group.view.UserInfoLayout;

public class CameraTextureViewContainer extends FrameLayout {
    private UserInfoLayout participantInfoLayout;

    public CameraTextureViewContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Looks the overlay up among this container's own children and hides it, so it must be called
     * before any other method here.
     */
    public void initParticipantInfoLayout() {
        participantInfoLayout = findViewById(R.id.participantInfoLayout);
        participantInfoLayout.setVisibility(View.GONE);
    }

    public void refreshUserInfo(){
        participantInfoLayout.release();
    }

    public void resetUserInfo(){
        participantInfoLayout.updateFullScreenButton();
    }

    public UserInfoLayout getUserInfoLayout() {
        return participantInfoLayout;
    }
}
