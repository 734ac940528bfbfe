package com.skt.trtc.view;

/**
 * A participant's video view, told when its participant's view may start drawing.
 */
public interface ViewUpdateListener {
    void onReady();
}
