package com.skt.trtc.render;

/**
 * Which picture a layout entry places: the local camera, the remote video or the AR decoration.
 */
public enum VideoLayer {
    LOCAL,
    REMOTE,
    DECORATION,
}
