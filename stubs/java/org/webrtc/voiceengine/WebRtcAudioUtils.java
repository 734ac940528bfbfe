// Plain stand-in for the WebRTC fork's audio device layer (org.webrtc.voiceengine), pure Java:
// it keeps the settings it is given; no audio device is driven.
package org.webrtc.voiceengine;

public class WebRtcAudioUtils {
  private static int defaultSampleRateHz = 16000;
  private static boolean isDefaultSampleRateOverridden;

  public static synchronized void setDefaultSampleRateHz(int sampleRateHz) {
    isDefaultSampleRateOverridden = true;
    defaultSampleRateHz = sampleRateHz;
  }
  public static synchronized boolean isDefaultSampleRateOverridden() { return isDefaultSampleRateOverridden; }
  public static synchronized int getDefaultSampleRateHz() { return defaultSampleRateHz; }
}
