// Plain stand-in for the WebRTC fork's audio device layer (org.webrtc.voiceengine), pure Java:
// it keeps the settings it is given; no audio device is driven.
package org.webrtc.voiceengine;

import java.util.EnumMap;
import java.util.Map;

public class WebRtcAudioRecord {
  private static final Map<WebRtcAudioManager.AudioRoute, Integer> audioSource = new EnumMap<>(WebRtcAudioManager.AudioRoute.class);

  public static synchronized void setAudioSource(WebRtcAudioManager.AudioRoute route, Integer source) { audioSource.put(route, source); }
  public static synchronized Integer getAudioSource(WebRtcAudioManager.AudioRoute route) { return audioSource.get(route); }
}
