/*
 * Result codes for outcomes reported by peers, plus local invalid-state and invalid-parameter
 * errors.
 */
package com.skt.trtc;

public interface ResultListener {

  enum ResultCode {
    SUCCEED,
    PEER_REJECT,
    PEER_DOWNLOAD_FAILED,
    PEER_CAMERA_OFF,
    INVALID_STATE,
    INVALID_PARAM,
    INVALID_CALL_STATE
  }

  void onResult(ResultCode resultCode);
}
