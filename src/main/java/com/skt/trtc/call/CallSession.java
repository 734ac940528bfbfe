package com.skt.trtc.call;

import org.webrtc.MixedAudioFrameListener;
import org.webrtc.VoiceRecordListener;

/**
 * Interface class for a call session
 */
public interface CallSession {
    /**
     * Lets callers implement the WebRTC listener through this API's own type.
     */
    interface VoiceRecordCallback extends VoiceRecordListener {
    }

    /**
     * Lets callers implement the WebRTC listener through this API's own type.
     */
    interface MixedAudioCallback extends MixedAudioFrameListener {
    }

    /**
     * An enumeration that represents connection quality in a call
     */
    enum Quality {
        GOOD,
        BAD,
        VERYBAD,
    }

    /**
     * An enumeration that represents data exchange type during call
     */
    enum DataType {
        NONE,
        STRING,
        MAP,
    }

    /**
     * Numeric call error codes. Each code must stay unique because fromCode() returns the first
     * constant whose code matches.
     */
    enum ErrorCode {
        NO_USER_TO_PUSH(1),
        ALTERNATIVE_SERVICE(14),
        AUTH_FAIL(15),
        NORMAL_CALL_CLEARING(16),
        USER_BUSY(17),
        NO_PRESENT_RESPONDING(18),
        NO_ANSWER_RESPONDING(19),
        CALL_REJECTED(21),
        INVALID_PUSH_DESTINATION(27),
        INVALID_CALLER_CALLEE(28),
        SERVER_CALL_ID_NOT_FOUND(31),
        NO_CHANNEL_ON_MEDIA_SERVER(34),
        SERVER_ROUTING_FAIL(38),
        TEMPORARY_FAILURE(41),
        REQUESTED_CIRCUIT_CHANNEL_NOT_AVAILABLE(44),
        CALL_CONTROL_SERVER_AUTH_FAIL(57),
        PUSH_NOT_EXIST_CALLER(58),
        NOT_TPHONE_ROAMING_USER(59),
        AUTH_NOT_EXIST(60),
        AUTH_PASSWORD_WRONG(61),
        AUTH_TOKEN_WRONG(62),
        AUTH_TOKEN_EXPIRED(63),
        NOT_TPHONE_USER(64),
        INVALID_PARAM(96),
        INVALID_CALL_FLOW(101),
        SETUP_ACK_TIMEOUT(102),
        CALL_IS_NOTEXIST(112),
        NO_PRESENT(113),
        NO_AUDIT(114),
        NO_MEDIA_TIMEOUT(115),
        BAD_SIGNAL_TIMEOUT(116),
        NO_ANSWER_FROM_CALLER(117),
        UNDER_CONSTRUCTION(124),
        DISCONNECTED_BY_REMOTE(1016),
        CALL_MISSED(1017),
        UNDEFINED(99999),
        ;

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        /**
         * A linear scan over all constants. Any code not listed, such as 0, maps to UNDEFINED,
         * never to null.
         */
        public static ErrorCode fromCode(int code) {
            final ErrorCode[] values = ErrorCode.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].code == code) {
                    return values[i];
                }
            }
            return ErrorCode.UNDEFINED;
        }
    }

    enum Platform {
        Android,
        iOS,
        Unknown,
    }

    /**
     * Return session-id of this session
     *
     * @return session-id
     */
    String getSessionId();

    int getLevel();

    boolean isConnected();

    /**
     * Return the value of if session is created as caller
     *
     * @return the value of if session is created as caller
     */
    boolean isCaller();

    /**
     * Set video encoding params
     *
     * @param width    width of video stream
     * @param height   height of video stream
     * @param fps      fps of video stream
     * @param bitrates bitrates of video stream
     */
    void setVideoParams(int width, int height, int fps, int bitrates);

    void setLocalRendererEvents(org.webrtc.RendererCommon.RendererEvents events);

    void addRemoteRendererEvents(org.webrtc.RendererCommon.RendererEvents events);

    void removeRemoteRendererEvents();

    void makeLocalCameraStop();

    /**
     * Call event interface for the session
     */
    interface CallListener {
        void onQuality(CallSession session, Quality quality);

        void onStart(CallSession session);

        void onLeave(CallSession session);

        /**
         * @param session a session to be notified
         * @param s       error message
         * @param i       error code
         */
        void onError(CallSession session, String s, int i);

        void onJoin(CallSession session);

        void onConnected(CallSession session);

        void onDisconnected(CallSession session);

        void onMessage(CallSession session, String response);
    }
}
