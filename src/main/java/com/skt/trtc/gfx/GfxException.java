/*
 * Checked exception for graphics failures; constructing one also logs an error line.
 */
package com.skt.trtc.gfx;

import com.skt.trtc.TrtcLog;

public class GfxException extends Exception {
    public GfxException(String message) {
        super(message);
        TrtcLog.error("TRTC", "EXC!!!");
    }
}
