package com.skt.trtc;

/**
 * The kind of call the media settings are made for (MediaConfig.update, toJsonString).
 */
public enum CallMode {
    ROAMING,
    CALLAR,
    GROUP_CALL,
}
