/*
 * Four orientations in quarter-turn steps, starting from unrotated.
 */
package com.skt.trtc.gl.filter;

public enum Rotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270
}
