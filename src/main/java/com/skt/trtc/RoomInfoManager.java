/*
 * Keeps the local user's media state and exchanges room-wide shared info through
 * PeerGroupConnector.setUserInfo. Each setter posts a task to a handler on the
 * "GroupSessionThread" looper. The task rebuilds either the state payload (camera, mic, audio-only
 * and screen-share flags) or a common-info JSON holding only the changed field, then sends it. The
 * last payload sent is cached, so common-info updates resend it alongside. Incoming updates arrive
 * through applyUserInfoList, which applies common info to the room and its small-group manager and
 * then copies each remote participant's state onto its ParticipantImpl.
 */
package com.skt.trtc;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerGroupConnector;

import com.skt.trtc.utils.ThreadUtils2;

public class RoomInfoManager {
    /**
     * Setter tasks run on this handler's looper, and there the cached state fields and payload are
     * read and written.
     */
    private final Handler handler = new Handler(ThreadUtils2.getOrCreateLooper("GroupSessionThread"));
    private final GroupSessionImpl room;

    /**
     * The last state sent for the local user; cameraOn, micOn and audioOnlyMode start as false and
     * screenShareState as 0 until a state setter runs.
     */
    private boolean cameraOn;
    private boolean micOn;
    private boolean audioOnlyMode;
    private int screenShareState;

    /**
     * The last state payload sent; it stays null until a state setter runs, so common-info setters
     * called before then send a null payload.
     */
    private String payload;

    public RoomInfoManager(GroupSessionImpl room) {
        this.room = room;
    }

    private String buildPinInfoJson(String fullscreenUserId, String pinUserId, String desc) {
        return buildCommonInfoJson(fullscreenUserId, pinUserId, desc, null, null, null);
    }

    /**
     * Each non-null argument becomes one key; for example, (null, "u2", null, null, null, null)
     * gives {"pin_userid":"u2"}, and all nulls give "{}". If a JSONException occurs, null is
     * returned.
     */
    private String buildCommonInfoJson(String fullscreenUserId, String pinUserId, String desc, String newlastParticipantInfo, String releaseReadyTimestamp, String helpSubgroupInfo) {
        String commonInfo = null;

        try {
            JSONObject jo = new JSONObject();

            if (fullscreenUserId != null) {
                jo.put("full_screen_userid", fullscreenUserId);
            }
            if (pinUserId != null) {
                jo.put("pin_userid", pinUserId);
            }
            if (desc != null) {
                jo.put("pin_text", desc);
            }
            if (newlastParticipantInfo != null) {
                jo.put("last_subgrouplist_info", newlastParticipantInfo);
            }
            if (releaseReadyTimestamp != null) {
                jo.put("release_subgroup_timestamp", releaseReadyTimestamp);
            }
            if (helpSubgroupInfo != null) {
                jo.put("help_subgroup_info", helpSubgroupInfo);
            }
            commonInfo = jo.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return commonInfo;
    }

    /**
     * Stores the given values in the cached fields before encoding, so the next setter builds on
     * them; for example, camera on, mic off, not audio-only and share state 2 give camera_state 1,
     * mic_state 0, audio_only_mode 0 and screen_share_state 2.
     */
    private String buildStateJson(boolean cameraOn, boolean micOn, boolean audioOnlyMode, int screenShareState) {
        this.cameraOn = cameraOn;
        this.micOn = micOn;
        this.audioOnlyMode = audioOnlyMode;
        this.screenShareState = screenShareState;

        String payloadJson = null;

        try {
            JSONObject jo = new JSONObject();
            jo.put("camera_state", cameraOn ? 1 : 0);
            jo.put("mic_state", micOn ? 1 : 0);
            jo.put("audio_only_mode", audioOnlyMode ? 1 : 0);
            jo.put("screen_share_state", screenShareState);
            payloadJson = jo.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return payloadJson;
    }

    /**
     * Applies the room's shared info (full screen user, pin, subgroup info).
     * @param commonInfo JSON object string; null or empty clears full screen and pin
     */
    private void applyCommonInfo(String commonInfo) throws JSONException {
        TrtcLog.debug("RoomInfoManager", "commonInfo: " + commonInfo);

        if (commonInfo != null && commonInfo.length() > 0) {
            JSONObject jo = new JSONObject(commonInfo);

            // Full screen from common info is applied only when small groups are inactive or the
            // small-group manager has no full-screen user; a missing key, or an empty id, turns
            // full screen off.
            if (!room.isSmallGroupActive() || room.getSmallGroupManagerLazy().getFullScreenUserId().equals("")) {
                if (jo.has("full_screen_userid")) {
                    String fullscreenUserId = jo.getString("full_screen_userid");
                    boolean isFullscreenOn = !fullscreenUserId.isEmpty();
                    room.handleFullScreen(fullscreenUserId, isFullscreenOn, true);
                }
                else {                          // No users
                    room.handleFullScreen("", false, true);
                }
            }

            // Each absent key resets its value: the pin becomes null, the pin text empty, and the
            // subgroup fields empty strings. So each common-info object is applied as the whole
            // shared state.
            if (jo.has("pin_userid")) {
                String pinUserId = jo.getString("pin_userid");
                room.setPinnedUser(pinUserId);
            }
            else {
                room.setPinnedUser(null);
            }

            if (jo.has("pin_text")) {
                String pinText = jo.getString("pin_text");
                room.notifyPinnedChanged(pinText);
            }
            else {
                room.notifyPinnedChanged("");
            }

            if (jo.has("last_subgrouplist_info")) {
                String lastSubgroupInfo = jo.getString("last_subgrouplist_info");
                room.getSmallGroupManagerLazy().setLastSmallGroupList(lastSubgroupInfo);
            }
            else {
                room.getSmallGroupManagerLazy().setLastSmallGroupList("");
            }

            if (jo.has("release_subgroup_timestamp")) {
                String timestamp = jo.getString("release_subgroup_timestamp");
                room.getSmallGroupManagerLazy().setReleaseSubgroupTimestamp(timestamp);
            }
            else {
                room.getSmallGroupManagerLazy().setReleaseSubgroupTimestamp("");
            }
            if (jo.has("help_subgroup_info")) {
                String helpSubgroupInfo = jo.getString("help_subgroup_info");
                room.getSmallGroupManagerLazy().setHelpSubgroupInfo(helpSubgroupInfo);
            }
            else {
                room.getSmallGroupManagerLazy().setHelpSubgroupInfo("");
            }
        }
        else {
            // Null or empty info clears full screen (under the same small-group guard), the pin
            // and the pin text, but leaves the subgroup fields as they were.
            if (!room.isSmallGroupActive() || room.getSmallGroupManagerLazy().getFullScreenUserId().equals("")) {
                room.handleFullScreen("", false, true);
            }

            room.setPinnedUser(null);
            room.notifyPinnedChanged("");
        }
    }

    /**
     * Sends the local user's payload and the room's common info.
     * @param payload
     */
    private void sendUserInfo(String payload, String commonInfo) {
        TrtcLog.debug("RoomInfoManager", "payload: " + payload + ", commonInfo: " + commonInfo);

        // The payload is cached so that later common-info updates can resend it unchanged.
        this.payload = payload;
        // State setters pass null common info; common-info setters pass the cached payload.
        PeerGroupConnector.instance().setUserInfo(room.getSessionId(), payload, commonInfo);
    }

    /**
     * Applies the common info, then each remote participant's PAYLOAD_INFO state
     * (camera_state, mic_state, screen_share_pause, audio_only_mode, screen_share_state).
     */
    public void applyUserInfoList(String commomInfo, String userinfoList, String masterUserId) {
        try {
            // Common info is applied first; a JSONException here, or anywhere later, skips the
            // remaining participants and the master user update.
            applyCommonInfo(commomInfo);

            JSONArray arrayUserInfoList = new JSONArray(userinfoList);
            TrtcLog.debug("RoomInfoManager", "arrayUserInfoList: " + arrayUserInfoList);

            for (int i = 0; i < arrayUserInfoList.length(); i++) {
                JSONObject jsonObject = arrayUserInfoList.getJSONObject(i);
                String userId = jsonObject.getString("USER_ID");
                ParticipantImpl participant = room.findParticipant(userId);

                // Users not found in the room are logged and skipped.
                if (participant == null) {
                    TrtcLog.warning("RoomInfoManager", "Can NOT found participant. userId: " + userId);
                    continue;
                }

                // The local user's own state is kept locally, not taken from the server list.
                if (!participant.isRemoteUser()) {      // Skip the local user
                    continue;
                }

                String payloadInfo = jsonObject.getString("PAYLOAD_INFO");

                // An empty PAYLOAD_INFO leaves the participant's state unchanged.
                if(!payloadInfo.isEmpty()) {
                    JSONObject object = new JSONObject(payloadInfo);

                    if (object.has("camera_state")) {
                        participant.setCameraOn(object.getInt("camera_state") == 1);
                    }

                    if (object.has("mic_state")) {
                        participant.setAudioEnabled(object.getInt("mic_state") == 1);
                    }

                    // Pause and audio-only mode default to off when their keys are absent, while
                    // camera, mic and share state keep their previous values.
                    if (object.has("screen_share_pause")) {
                        participant.setVideoPaused(object.getInt("screen_share_pause") == 1);
                    }
                    else {
                        participant.setVideoPaused(false);
                    }
                    participant.setAudioOnlyMode(object.has("audio_only_mode") && object.getInt("audio_only_mode") == 1);

                    if (object.has("screen_share_state")) {
                        participant.setScreenShareState(object.getInt("screen_share_state"));
                    }
                }
            }

            // The master user is set only after every entry was parsed without error.
            room.setMasterUserId(masterUserId);
        }
        catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error("RoomInfoManager", e.toString());
        }
    }

    public void setAudioOnlyMode(boolean audioOnlyMode) {
        TrtcLog.debug("RoomInfoManager", "");
        // Other cached fields are read when the task runs on the handler thread, not at call time;
        // audioOnlyMode here is the method parameter.
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                sendUserInfo(buildStateJson(cameraOn, micOn, audioOnlyMode, screenShareState), null);
            }
        });
    }

    public void setCameraAndMic(boolean cameraOn, boolean micOn) {
        TrtcLog.debug("RoomInfoManager", "isCameraOn: " + cameraOn + ", isMicOn: " + micOn);
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                // cameraOn and micOn are the parameters; audio-only mode and screen-share state
                // come from the cache.
                sendUserInfo(buildStateJson(cameraOn, micOn, RoomInfoManager.this.audioOnlyMode, screenShareState), null);
            }
        });
    }

    public void setCameraAndScreenShare(boolean cameraOn, int screenShareState) {
        TrtcLog.debug("RoomInfoManager", "isCameraOn: " + cameraOn + ", screenShareState: " + screenShareState);
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                // The mic and audio-only state come from the cache, so only camera and share state
                // change.
                sendUserInfo(buildStateJson(cameraOn, RoomInfoManager.this.micOn, RoomInfoManager.this.audioOnlyMode, screenShareState), null);
            }
        });
    }

    public void setCameraOn(boolean cameraOn) {
        TrtcLog.debug("RoomInfoManager", "isCameraOn: " + cameraOn);
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                // Only the camera flag changes; the rest of the state is resent from the cache.
                sendUserInfo(buildStateJson(cameraOn, RoomInfoManager.this.micOn, RoomInfoManager.this.audioOnlyMode, screenShareState), null);
            }
        });
    }

    public void setFullScreenUser(String fullscreenUserId) {
        TrtcLog.debug("RoomInfoManager", "");
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                // Sends {"full_screen_userid":id}; a null id sends "{}", which receivers handle as
                // "no full screen, no pin".
                sendUserInfo(payload, buildPinInfoJson(fullscreenUserId, null, null));
            }
        });
    }

    public void setHelpSubgroupInfo(String helpSubgroupInfo) {
        TrtcLog.debug("RoomInfoManager", "");
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                // Only help_subgroup_info goes in; receivers reset the other common-info fields
                // because they are absent.
                sendUserInfo(payload, buildCommonInfoJson(null, null, null, null, null, helpSubgroupInfo));
            }
        });
    }

    public void setLastSubgroupInfo(String lastSubgroupInfo) {
        TrtcLog.debug("RoomInfoManager", "");
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                // Sends only last_subgrouplist_info together with the cached payload.
                sendUserInfo(payload, buildCommonInfoJson(null, null, null, lastSubgroupInfo, null, null));
            }
        });
    }

    public void setMicOn(boolean micOn) {
        TrtcLog.debug("RoomInfoManager", "");
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                // micOn is the parameter; camera, audio-only and share state come from the cache.
                sendUserInfo(buildStateJson(cameraOn, micOn, audioOnlyMode, screenShareState), null);
            }
        });
    }

    public void setPinText(String text) {
        TrtcLog.debug("RoomInfoManager", "");
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                // Sends only pin_text; a null text sends "{}".
                sendUserInfo(payload, buildPinInfoJson(null, null, text));
            }
        });
    }

    public void setPinUser(String pinUserId) {
        TrtcLog.debug("RoomInfoManager", "");
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                // Sends only pin_userid; a null id sends "{}", which clears the pin on receivers.
                sendUserInfo(payload, buildPinInfoJson(null, pinUserId, null));
            }
        });
    }

    public void setReleaseSubgroup(String releaseSubgroupTimestamp) {
        TrtcLog.debug("RoomInfoManager", "");
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                // Sends only release_subgroup_timestamp together with the cached payload.
                sendUserInfo(payload, buildCommonInfoJson(null, null, null, null, releaseSubgroupTimestamp, null));
            }
        });
    }
}
