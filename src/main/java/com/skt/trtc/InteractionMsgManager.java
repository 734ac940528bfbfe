/*
 * Translates JSON control messages exchanged with a peer into typed listener callbacks, and builds
 * the outgoing ack and content-request messages. An incoming payload goes from parsePayload into a
 * ParsedMessage, and dispatchPayload then routes it by MessageType to the content, camera,
 * highlight or ROI listener, if one is registered. Outgoing text is built by buildAckJson or
 * buildContentJson and passed to PeerConnector.information for a given user. Content requests take
 * ids from a synchronized counter, so the caller can match a later CONTENT_ACK by its
 * transactionId.
 */
package com.skt.trtc;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnector;

public class InteractionMsgManager {

  private final static String LogTag = "trtc.InteractionMsgManager";

  /**
   * Internal message kinds. Each wire "type" string maps to one of these, and the three "ack"
   * kinds are picked by the ack's "name" field.
   */
  private enum MessageType {
    SCREEN_FRAME, // 'type' will send.
    SCREEN_FRAME_ACK, // 'result' will send.
    CONTENT, // 'mode', 'contentId' will send.
    CONTENT_ACK, // 'result' will send.
    CAMERA, // 'type' will send.
    CAPTURE_EVENT, // 'type' will send.
    DOWNLOAD, // 'contentId' will send.
    HIGHLIGHT, // 'type' will send.
    HIGHLIGHT_ACK, // 'result' will send.
    ROI_VIDEO_CODING,
    CLIENT_CUSTOM
  }

  /**
   * Flat holder for one decoded message. Only the fields that belong to its type are filled in,
   * and the rest keep their Java defaults.
   */
  private class ParsedMessage {
    MessageType type;
    ResultListener.ResultCode result;
    String contentId;
    String mode;
    String screenFrameType;
    String captureEventType;

    int x, y, w, h;

    boolean on;
    JSONObject body;
    /**
     * Stays -1 when the payload has no "transactionId", so listeners get -1 for messages without
     * one.
     */
    int transactionId = -1;
  }

  interface ContentsListener {
    void onScreenFrameAck(int transactionId, ResultListener.ResultCode result);
    void onScreenFrame(int transactionId, String type);
    void onContentAck(int transactionId, ResultListener.ResultCode result);
    void onContent(int transactionId, String mode, String contentId);
    void onDownload(String contentId);
    void onClientCustom(JSONObject body);
  }

  public interface CameraListener {
    void onCamera(boolean on);
  }

  public interface HighlightListener {
    void onHighlightAck(int transactionId, ResultListener.ResultCode result);
    void onHighlight(int transactionId, boolean on);
    void onCaptureEvent(String type);
  }

  public interface RoiListener {
    void onRoi(int x, int y, int w, int h);
  }

  private ContentsListener contentsListener;
  private CameraListener cameraListener;
  private HighlightListener highlightListener;
  private RoiListener roiListener;

  /**
   * The last id handed out. It is only changed inside nextTransactionId's lock.
   */
  private int transactionCounter = 0;

  InteractionMsgManager() {
  }

  /**
   * Matches wire result strings without regard to case, so "SUCCESS" also gives SUCCEED.
   */
  private ResultListener.ResultCode parseResult(String result) {
    if (result.equalsIgnoreCase("success"))
      return ResultListener.ResultCode.SUCCEED;
    else if (result.equalsIgnoreCase("peerReject"))
      return ResultListener.ResultCode.PEER_REJECT;
    else if (result.equalsIgnoreCase("downloadFailed"))
      return ResultListener.ResultCode.PEER_DOWNLOAD_FAILED;
    else if (result.equalsIgnoreCase("cameraOff"))
      return ResultListener.ResultCode.PEER_CAMERA_OFF;
    else {
      // In debug builds an unknown result aborts at once. Otherwise it is logged and reported as
      // INVALID_STATE.
      if (EngineFactory.debugMode)
        throw new AssertionError("Fix me. " + result);
      Log.e(LogTag, "Fix me. " + result);
      return ResultListener.ResultCode.INVALID_STATE;
    }
  }

  /**
   * Reverse of parseResult for the four peer-facing codes. The INVALID_* codes have no wire form
   * here.
   */
  private String resultToString(ResultListener.ResultCode resultCode) {
    switch (resultCode) {
      case SUCCEED: return "success";
      case PEER_REJECT: return "peerReject";
      case PEER_DOWNLOAD_FAILED: return "downloadFailed";
      case PEER_CAMERA_OFF: return "cameraOff";
      default:
        if (EngineFactory.debugMode)
          throw new AssertionError("Fix me. " + resultCode);
        Log.e(LogTag, "Fix me. " + resultCode);
        return "";
    }
  }

  /**
   * Builds, for example,
   * {"type":"ack","name":"content","transactionId":7,"body":{"result":"success"}}. The name echoes
   * the kind of request being acknowledged.
   */
  private String buildAckJson(int transactionId, String type, ResultListener.ResultCode resultCode) {
    JSONObject jsonAll = new JSONObject();
    try {
      jsonAll.put("type", "ack");
      jsonAll.put("name", type);
      jsonAll.put("transactionId", transactionId);
      JSONObject jsonBody = new JSONObject();
      jsonBody.put("result", resultToString(resultCode));
      jsonAll.put("body", jsonBody);
      return jsonAll.toString();
    } catch (JSONException ex) {
      ex.printStackTrace();
      // On a JSON error the caller gets an empty string and still sends it.
      return "";
    }
  }

  private String buildContentJson(String mode, String contentId, int transactionId) {
    JSONObject jsonAll = new JSONObject();
    try {
      jsonAll.put("type", "content");
      jsonAll.put("transactionId", transactionId);
      // With a null or empty contentId the request goes out with no body at all, so the receiver
      // sees a CONTENT message with contentId and mode left null.
      if (contentId != null && !contentId.isEmpty()) {
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("mode", mode);
        jsonBody.put("contentId", contentId);
        jsonAll.put("body", jsonBody);
      }
      return jsonAll.toString();
    } catch (JSONException ex) {
      ex.printStackTrace();
      return "";
    }
  }

  /**
   * Pre-increment under the lock gives 1, 2, 3… with no repeats across threads. The first request
   * gets 1.
   */
  private int nextTransactionId() {
    synchronized (this) {
      return ++transactionCounter;
    }
  }

  /**
   * Returns null only on a JSON error, such as malformed text or a missing required key. A
   * recognised top-level type with a bad body also returns null, not a partial message.
   */
  private ParsedMessage parsePayload(String payload) {
    try {
      ParsedMessage parsedMessage = new ParsedMessage();

      JSONObject jsonAll = new JSONObject(payload);
      String strType = jsonAll.getString("type");
      if (jsonAll.has("transactionId"))
        parsedMessage.transactionId = jsonAll.getInt("transactionId");

      if (strType.equalsIgnoreCase("content")) {
        parsedMessage.type = MessageType.CONTENT;
        if (jsonAll.has("body")) {
          JSONObject body = jsonAll.getJSONObject("body");
          parsedMessage.contentId = body.getString("contentId");
          parsedMessage.mode = body.getString("mode");
        }
      } else if (strType.equalsIgnoreCase("ack")) {
        // "name" is required on acks; without it the whole parse fails.
        String strName = jsonAll.getString("name");
        if (strName.equalsIgnoreCase("content")) {
          parsedMessage.type = MessageType.CONTENT_ACK;
        } else if (strName.equalsIgnoreCase("screenframe")) {
          parsedMessage.type = MessageType.SCREEN_FRAME_ACK;
        } else if (strName.equalsIgnoreCase("highlight")) {
          parsedMessage.type = MessageType.HIGHLIGHT_ACK;
        } else {
          // The type stays null here, but the body is still read below, so a missing body or
          // result still turns into a JSON failure.
          Log.e(LogTag, "Unsupported ack type " + strName);
        }
        JSONObject body = jsonAll.getJSONObject("body");
        parsedMessage.result = parseResult(body.getString("result"));
      } else if (strType.equalsIgnoreCase("download")) {
        parsedMessage.type = MessageType.DOWNLOAD;
        JSONObject body = jsonAll.getJSONObject("body");
        parsedMessage.contentId = body.getString("contentId");
      } else if (strType.equalsIgnoreCase("screenframe")) {
        parsedMessage.type = MessageType.SCREEN_FRAME;
        JSONObject body = jsonAll.getJSONObject("body");
        parsedMessage.screenFrameType = body.getString("type");
      } else if (strType.equalsIgnoreCase("camera")) {
        parsedMessage.type = MessageType.CAMERA;
        JSONObject body = jsonAll.getJSONObject("body");
        // The camera state travels in a boolean field named "type", and a string such as "true" is
        // accepted by JSONObject's coercion.
        parsedMessage.on = body.getBoolean("type");
      } else if (strType.equalsIgnoreCase("highlight")) {
        parsedMessage.type = MessageType.HIGHLIGHT;
        JSONObject body = jsonAll.getJSONObject("body");
        parsedMessage.on = body.getBoolean("type");
      } else if (strType.equalsIgnoreCase("capture_event")) {
        parsedMessage.type = MessageType.CAPTURE_EVENT;
        JSONObject body = jsonAll.getJSONObject("body");
        parsedMessage.captureEventType = body.getString("type");
      } else if (strType.equalsIgnoreCase("roi")) {
        parsedMessage.type = MessageType.ROI_VIDEO_CODING;
        JSONObject body = jsonAll.getJSONObject("body");
        parsedMessage.x = body.getInt("x");
        parsedMessage.y = body.getInt("y");
        parsedMessage.w = body.getInt("w");
        parsedMessage.h = body.getInt("h");
      } else if (strType.equalsIgnoreCase("client_custom")) {
        parsedMessage.type = MessageType.CLIENT_CUSTOM;
        JSONObject body = jsonAll.getJSONObject("body");
        // The body object is handed to the listener as is, with no checks on its contents.
        parsedMessage.body = body;
      } else {
        // An unknown top-level type throws in debug builds. Otherwise it falls through with the
        // type left null, which dispatchPayload then rejects.
        if (EngineFactory.debugMode)
          throw new AssertionError("Fix me. " + strType);
        Log.e(LogTag, "Fix me. " + strType);
      }
      return parsedMessage;
    } catch (JSONException ex) {
      ex.printStackTrace();
      Log.e(LogTag, ex.toString());
      return null;
    }
  }

  /**
   * Entry point for raw text received from a peer. It either drops the message with an error log
   * or calls exactly one listener method.
   */
  void dispatchPayload(String payload) {
    ParsedMessage pm = parsePayload(payload);
    // unsupported messages leave no type to dispatch on
    if (pm == null || pm.type == null) {
      Log.e(LogTag, "Payload parse failed " + payload);
      return;
    }
    // Logged only after a successful parse, so failed payloads appear once, at error level.
    Log.v(LogTag, "onRecvInformation strPayload: " + payload);

    // Each branch checks its own listener, so a message whose listener is unset is dropped
    // silently.
    switch (pm.type) {
      case HIGHLIGHT:
        if (highlightListener != null)
          highlightListener.onHighlight(pm.transactionId, pm.on);
        break;
      case HIGHLIGHT_ACK:
        if (highlightListener != null)
          highlightListener.onHighlightAck(pm.transactionId, pm.result);
        break;
      case CAMERA:
        if (cameraListener != null)
          cameraListener.onCamera(pm.on);
        break;
      case CAPTURE_EVENT:
        if (highlightListener != null)
          highlightListener.onCaptureEvent(pm.captureEventType);
        break;
      case CONTENT:
        if (contentsListener != null)
          contentsListener.onContent(pm.transactionId, pm.contentId, pm.mode);
        break;
      case CONTENT_ACK:
        if (contentsListener != null)
          contentsListener.onContentAck(pm.transactionId, pm.result);
        break;
      case SCREEN_FRAME:
        if (contentsListener != null)
          contentsListener.onScreenFrame(pm.transactionId, pm.screenFrameType);
        break;
      case SCREEN_FRAME_ACK:
        if (contentsListener != null)
          contentsListener.onScreenFrameAck(pm.transactionId, pm.result);
        break;
      case DOWNLOAD:
        if (contentsListener != null)
          contentsListener.onDownload(pm.contentId);
        break;
      case CLIENT_CUSTOM:
        if (contentsListener != null)
          contentsListener.onClientCustom(pm.body);
        break;
      case ROI_VIDEO_CODING:
        if (roiListener != null)
          roiListener.onRoi(pm.x, pm.y, pm.w, pm.h);
        break;
      default:
        if (EngineFactory.debugMode)
          throw new AssertionError("Fix me. " + pm.type);
        Log.e(LogTag, "Fix me. " + pm.type);
    }
  }

  /**
   * Sends the acknowledgement for a request received earlier. The caller must pass back that
   * request's transactionId and its wire name, such as "content", "screenframe" or "highlight".
   */
  public void sendAck(String userId, int transactionId, String type, ResultListener.ResultCode resultCode) {
    Log.i(LogTag, "sendAck transactionId: " + transactionId + ", name: " + type + ", result: " + resultCode);
    String strSend = buildAckJson(transactionId, type, resultCode);
    PeerConnector.instance().information(userId, strSend);
  }

  /**
   * Returns the id used in the message, which the peer's CONTENT_ACK will carry back to
   * onContentAck.
   */
  int sendSetContentsRequest(String userId, String contentId, String mode) {
    int transactionId = nextTransactionId();
    Log.i(LogTag, "sendSetContentsRequest transactionId: " + transactionId + ", contentId: " + contentId);
    String strSend = buildContentJson(mode, contentId, transactionId);
    PeerConnector.instance().information(userId, strSend);
    return transactionId;
  }

  /**
   * Replaces any previous listener. Passing null turns off every content-related callback.
   */
  void setContentsListener(ContentsListener contentsListener) {
    Log.v(LogTag, "setInteractionMsgManagerContentsListener " + contentsListener);
    this.contentsListener = contentsListener;
  }
}
