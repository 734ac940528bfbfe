/*
 * Encodes and decodes the JSON messages that group call participants exchange through the
 * connector's information channel. Outgoing messages carry a "type" plus type-specific fields and
 * are sent either to chosen users or to the whole session. Incoming strings are turned back into a
 * Payload whose type and Bundle keys mirror those fields. Every message is scoped to the session
 * id fixed at construction.
 */
package com.skt.trtc;

import android.os.Bundle;
import android.text.TextUtils;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerGroupConnector;

class InteractionGroupMsgManager {
    /**
     * Each value matches one "type" string that parsePayload accepts, matched without regard to
     * case.
     */
    enum PayloadType {
        CHAT,
        FULL_SCREEN,
        CAMERA_STATE,
        MIC_STATE,
        PRESENTATION_MUTE,
        PIN_MODE,
        SCREEN_SHARE_PAUSE,
        B2B_MESSAGE,
        SMALLGROUP
    }

    /**
     * type stays null when the message's type is not recognized. In that case the bundle is left
     * empty.
     */
    static class Payload {
        PayloadType type;
        Bundle bundle = new Bundle();
    }

    private final String sessionId;
    /**
     * In debug mode a null session id throws at once. Otherwise a null id is stored as is and
     * passed to every connector call.
     */
    InteractionGroupMsgManager(String sessionId) {
        if(EngineFactory.debugMode && sessionId == null)
            throw new RuntimeException();

        this.sessionId = sessionId;
    }

    @SneakyThrows
    Payload parsePayload(String payloadString) {
        Payload payload = new Payload();

        JSONObject msgObject = new JSONObject(payloadString);

        String type = msgObject.getString("type");
        if (msgObject.has("transactionId")) {
            // only validated, the value is not used
            msgObject.getInt("transactionId");
        }

        if (type.equalsIgnoreCase("chat")) {
            payload.type = PayloadType.CHAT;
            payload.bundle.putString("text", msgObject.getString("text"));
            if(msgObject.has("group_id"))
                payload.bundle.putString("group_id", msgObject.getString("group_id"));
        } else if (type.equalsIgnoreCase("screenshare_pause")) {
            payload.type = PayloadType.SCREEN_SHARE_PAUSE;
            payload.bundle.putInt("state", msgObject.getInt("state"));
        } else if (type.equalsIgnoreCase("fullscreen")) {
            payload.type = PayloadType.FULL_SCREEN;
            payload.bundle.putInt("mode", msgObject.getInt("mode"));

            if(msgObject.has("userid"))
                payload.bundle.putString("userid", msgObject.getString("userid"));
        } else if(type.equalsIgnoreCase("camerastate")) {
            payload.type = PayloadType.CAMERA_STATE;
            payload.bundle.putInt("state", msgObject.getInt("state"));
        } else if(type.equalsIgnoreCase("micstate")) {
            payload.type = PayloadType.MIC_STATE;
            payload.bundle.putInt("state", msgObject.getInt("state"));
        } else if(type.equalsIgnoreCase("presentation_mute")) {
            payload.type = PayloadType.PRESENTATION_MUTE;
            payload.bundle.putInt("mode", msgObject.getInt("mode"));
        } else if(type.equalsIgnoreCase("pin_mode")) {
            payload.type = PayloadType.PIN_MODE;
            payload.bundle.putInt("state", msgObject.getInt("state"));
        } else if(type.equalsIgnoreCase("b2b_message")) {
            payload.type = PayloadType.B2B_MESSAGE;
            payload.bundle.putString("message", msgObject.getString("message"));
        } else if(type.equalsIgnoreCase("subgroup")) {
            payload.type = PayloadType.SMALLGROUP;
            payload.bundle.putString("message", msgObject.getString("message"));
        }else {
            TrtcLog.error("InteractionGroupMsgManager", "parsePayload error. payloadType: "+type);
        }
        return payload;
    }

    @SneakyThrows
    void sendChat(String userID, String text) throws JSONException {
        TrtcLog.info("InteractionGroupMsgManager", "SessionId: " + sessionId + ", targetUserId: "+userID+", text: "+text);

        JSONObject payload = new JSONObject();
        payload.put("type", "chat");
        payload.put("text", text);

        sendToUser(userID, payload);
    }

    @SneakyThrows
    void sendChatToUsers(String[] userIDs, String text, String group_id) throws JSONException {
        TrtcLog.info("InteractionGroupMsgManager", "SessionId: "+sessionId+", targetUserId: "+userIDs+", text: "+text+" groupId: "+ group_id);

        JSONObject payload = new JSONObject();
        payload.put("type", "chat");
        payload.put("text", text);
        if(group_id != null)
            payload.put("group_id", group_id);

        sendToUsers(userIDs, payload);
    }

    @SneakyThrows
    void sendSubGroup(String[] userIDList, JSONObject message) throws JSONException {
        TrtcLog.info("InteractionGroupMsgManager", "SessionId: "+sessionId+", userIdList: "+userIDList+", message: "+message );

        JSONObject payload = new JSONObject();
        payload.put("type", "subgroup");
        payload.put("message", message);

        sendToUsers(userIDList, payload);
    }


    @SneakyThrows
    void sendPresentationMute(String userId, int presentationMuteMode) throws JSONException {
        TrtcLog.info("InteractionGroupMsgManager", "SessionId: " + sessionId + ", presentationMuteMode: "+presentationMuteMode+", userId: "+userId);

        JSONObject payload = new JSONObject();
        payload.put("type", "presentation_mute");
        payload.put("mode", presentationMuteMode);

        // Unlike sendToUser, an empty string also broadcasts here, because TextUtils.isEmpty
        // covers both null and "".
        if(TextUtils.isEmpty(userId)) {
            PeerGroupConnector.instance().information(sessionId, payload.toString());
        } else {
            PeerGroupConnector.instance().information(sessionId, new String[] {userId}, payload.toString());
        }
    }

    @SneakyThrows
    void sendB2BMessage(String message) throws JSONException {
        TrtcLog.info("InteractionGroupMsgManager", "SessionId: " + sessionId + ", message: " + message);

        JSONObject payload = new JSONObject();
        payload.put("type", "b2b_message");
        payload.put("message", message);

        PeerGroupConnector.instance().information(sessionId, payload.toString());
    }

    // A null target broadcasts to the whole session.
    private void sendToUser(String targetUserId, JSONObject payload) {
        if(targetUserId == null) {
            PeerGroupConnector.instance().information(sessionId, payload.toString());
        } else {
            PeerGroupConnector.instance().information(sessionId, new String[] {targetUserId}, payload.toString());
        }
    }

    /**
     * Only a null array broadcasts. An empty array is passed to the targeted overload as is.
     */
    private void sendToUsers(String[] userIDs, JSONObject payload) {
        if(userIDs == null) {
            PeerGroupConnector.instance().information(sessionId, payload.toString());
        } else {
            PeerGroupConnector.instance().information(sessionId, userIDs, payload.toString());
        }
    }
}
