/*
 * Builds JSON replies for one app-link transaction and sends them back by opening a view intent on
 * the caller's scheme followed by the Base64 of the JSON. Each reply carries the transactionId, an
 * increasing seq and an action name. A content object holds the status and, for callInfo, the
 * meeting link. The callInfoRequested flag is set from outside and read by the payload manager.
 */
package com.skt.prod.together.service.applink;

import android.content.Context;
import android.net.Uri;

import com.skt.prod.together.service.PcidManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkResponseSender {

    private final String transactionId;
    private final String scheme;
    /**
     * Incremented before each use, so the first reply has seq 1, and a callInfo followed by a
     * callResponse carry 1 and 2.
     */
    private int sequence;
    private boolean callInfoRequested;

    /**
     * Statuses are sent as ordinals, SUCCEED 0 and FAILED 1, so reordering the constants changes
     * the values the receiver sees.
     */
    public enum ResponseStatus { // 순서주의
        SUCCEED,
        FAILED
    }

    AppLinkResponseSender(String transactionId, String scheme) {
        this.transactionId = transactionId;
        this.scheme = scheme;
    }

    private JSONObject buildResponseObject(String actionType) throws JSONException {
        JSONObject responseJson = new JSONObject();
        responseJson.put("transactionId", transactionId);
        responseJson.put("seq", ++sequence);
        responseJson.put("action", actionType);

        return responseJson;
    }

    private void sendJson(Context context, JSONObject json) {
        String jsonString = json.toString();
        TrtcLog.debug("AppLinkResponseSender", "jsonString: " + jsonString);
        // Plain concatenation: the stored scheme must already contain whatever separator comes
        // before the encoded JSON.
        Uri uri = Uri.parse(scheme + AndroidUtils.base64Encode(jsonString));
        TrtcLog.debug("AppLinkResponseSender", "uri: " + uri.toString());
        AndroidUtils.startViewIntent(context, uri);
    }

    public boolean isCallInfoRequested() {
        return callInfoRequested;
    }

    /**
     * Always reports SUCCEED together with the current link from PcidManager. A JSON error is
     * logged and nothing is sent.
     */
    public void sendCallInfo(Context context) {
        try {
            JSONObject responseJson = buildResponseObject("callInfo");
            JSONObject contentJson = new JSONObject();
            responseJson.put("content", contentJson);
            contentJson.put("status", ResponseStatus.SUCCEED.ordinal());
            contentJson.put("link", PcidManager.getInstance().getUrlString());

            sendJson(context, responseJson);
        } catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error("AppLinkResponseSender", e.toString());
        }
    }

    /**
     * status is the ordinal passed in by the caller and is not checked against ResponseStatus.
     */
    public void sendCallResponse(Context context, int status) {
        try {
            JSONObject responseJson = buildResponseObject("callResponse");
            JSONObject contentJson = new JSONObject();
            responseJson.put("content", contentJson);
            contentJson.put("status", status);

            sendJson(context, responseJson);
        } catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error("AppLinkResponseSender", e.toString());
        }
    }

    public void markCallInfoRequested() {
        callInfoRequested = true;
    }

}
