/*
 * Attaches and detaches renderer events on a CallSession: binding passes null for local and remote
 * events, and unbinding also removes remote events and stops the local camera.
 */
package com.skt.trtc.renderer;

import android.annotation.TargetApi;

import com.skt.trtc.call.CallSession;

@TargetApi(21)
public class RendererBinding {

    public void bindRenderer(CallSession session) {
        session.setLocalRendererEvents(null);
        session.addRemoteRendererEvents(null);
    }


    @TargetApi(21)
    public void unbindRenderer(CallSession session) {
        session.removeRemoteRendererEvents();

        session.setLocalRendererEvents(null);
        session.makeLocalCameraStop();
    }



}
