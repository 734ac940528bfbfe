package com.skt.trtc.call;

/**
 * Interface for managing call sessions
 */
public interface CallEngine {
    /**
     * An enumeration that defines which audio output should be used for a session
     */
    enum AudioRoute {
        /**
         * Audio output targets a session can be routed to.
         */
        EARPIECE,
        SPEAKER,
        WIRED_HEADSET,
        BLUETOOTH,
    }

    /**
     * Return the SDK version
     *
     * @return SDK version
     */
    String getVersion();

    /**
     * Return the current session held by this instance
     *
     * @return the current session
     */
    CallSession getSession();
}
