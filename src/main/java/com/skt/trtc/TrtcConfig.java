package com.skt.trtc;

/**
 * Engine settings read by the app. Nothing turns callServiceEnabled on, so the call screen keeps no
 * CallService.
 */
public class TrtcConfig {
    public static boolean callServiceEnabled = false;
}
