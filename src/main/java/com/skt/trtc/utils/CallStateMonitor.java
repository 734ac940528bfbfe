package com.skt.trtc.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Watches the phone's own (cellular) call state, so that a group call can refuse to start while
 * one is on and end when one connects.
 */
public class CallStateMonitor {

  public interface CallStateListener {
    void onCallStateChanged(int state);
  }

  private final TelephonyManager telephonyManager;
  private int state = TelephonyManager.CALL_STATE_IDLE;

  public CallStateMonitor(Context context, CallStateListener listener) {
    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    state = telephonyManager.getCallState();
    telephonyManager.listen(new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int newState, String phoneNumber) {
        state = newState;
        // told on the main looper after the monitor is made, as the system's binder call arrives
        new Handler(Looper.getMainLooper()).post(() -> listener.onCallStateChanged(newState));
      }
    }, PhoneStateListener.LISTEN_CALL_STATE);
  }

  public boolean isCallActive() {
    return state != TelephonyManager.CALL_STATE_IDLE;
  }

  public String stateToString(int state) {
    switch (state) {
      case TelephonyManager.CALL_STATE_IDLE: return "IDLE";
      case TelephonyManager.CALL_STATE_RINGING: return "RINGING";
      case TelephonyManager.CALL_STATE_OFFHOOK: return "OFFHOOK";
      default: return "UNKNOWN(" + state + ")";
    }
  }
}
