// Plain stand-in for the WebRTC fork's 1:1 signalling client (org.webrtc.PeerConnector), written
// like PeerGroupConnector: its signalling methods are native (libjingle_peerconnection_so). Under
// the phone and the tests, stub.phone.ShadowPeerConnector answers them.
package org.webrtc;

public class PeerConnector {

  static {
    System.loadLibrary("jingle_peerconnection_so");
  }

  private PeerConnector() {}

  private static class SingletonHolder {
    private static final PeerConnector INSTANCE = new PeerConnector();
  }

  public static PeerConnector instance() {
    return SingletonHolder.INSTANCE;
  }

  private long _nativeObserver;

  public interface Observer {
    void onRecvSetup(String sessionId, String callId, String sdp, String muxAddressList);
    void onRecvAlert(String sessionId, String callId, String sdp, String muxAddressList);
    void onRecvAnswer(String sessionId, String callId, String sdp);
    void onRecvAnswerAck(String sessionId);
    void onRecvRefreshAck(String sessionId, String answer, String muxAddressList);
    void onRecvInformation(String sessionId, String msg);
    void onBeforeReleaseAck(String sessionId);
    void onRelease(String sessionId, int disconnectReason, int disconnectServerReason, String disconnectReasonMsg,
        int extraReasonMsg, String stats);
    void onSignalNetworkStateChanged(int networkState);
  }

  public native String getVersion();
  public native String present(String from, String to, String headers, String presentHeaders, int mediaType,
      int mediaOptions, String extraInfo);
  public native String setup(String from, String to, String headers, String sdp, int mediaType, int mediaOptions);
  public native void answer(String sessionId, String sdp);
  public native void release(String sessionId, int reason);
  public native void setReleaseStats(String sessionId, String stats);
  public native void information(String userId, String payload);

  private static native void freePeerConnectorObserver(long nativeObserver);
  private static native long nativeCreatePeerConnectorObserver(Observer observer);
  private native void nativeSetObserver(long nativeObserver);

  public void setObserver(Observer observer) {
    if (_nativeObserver != 0) freePeerConnectorObserver(_nativeObserver);
    _nativeObserver = nativeCreatePeerConnectorObserver(observer);
    if (_nativeObserver == 0)
      throw new RuntimeException("nativeCreateObserver error!");
    nativeSetObserver(_nativeObserver);
  }

  public void dispose() {
    if (_nativeObserver != 0) freePeerConnectorObserver(_nativeObserver);
    _nativeObserver = 0;
  }
}
