// Plain stand-in for the WebRTC fork's audio device layer (org.webrtc.voiceengine), pure Java:
// it keeps the settings it is given; no audio device is driven.
package org.webrtc.voiceengine;

import java.util.EnumMap;
import java.util.Map;

public class WebRtcAudioManager {
  public enum AudioRoute { EARPIECE, SPEAKER, WIRED_HEADSET, BLUETOOTH }

  /** Which of the device's microphones or speakers a route uses. */
  public enum DeviceRoute { BOTH, PRIMARY, SECONDARY }

  private static boolean openSLESEnabled;
  private static boolean dynamicAudioRecordParameterSupport;
  private static boolean dynamicAudioDeviceIOControl;
  private static boolean reverseDynamicAudioDeviceIOControl;
  private static boolean reverseAudioOutput;
  private static AudioRoute currentAudioRoute = AudioRoute.EARPIECE;
  private static boolean currentRouteIsBluetooth;
  private static final Map<AudioRoute, Integer> openSLESRecorderStreamType = new EnumMap<>(AudioRoute.class);
  private static final Map<AudioRoute, Integer> openSLESRecorderSamplingRate = new EnumMap<>(AudioRoute.class);
  private static final Map<AudioRoute, Integer> audioMode = new EnumMap<>(AudioRoute.class);
  private static final Map<AudioRoute, DeviceRoute> audioInput = new EnumMap<>(AudioRoute.class);
  private static final Map<AudioRoute, DeviceRoute> audioOutput = new EnumMap<>(AudioRoute.class);

  public static synchronized void enableOpenSLES(boolean enable) { openSLESEnabled = enable; }
  public static synchronized boolean isOpenSLESEnabled() { return openSLESEnabled; }
  public static synchronized void setDynamicAudioRecordParameterSupport(boolean support) { dynamicAudioRecordParameterSupport = support; }
  public static synchronized boolean isDynamicAudioRecordParameterSupport() { return dynamicAudioRecordParameterSupport; }
  public static synchronized void setDynamicAudioDeviceIOControl(boolean enable) { dynamicAudioDeviceIOControl = enable; }
  public static synchronized boolean getDynamicAudioDeviceIOControl() { return dynamicAudioDeviceIOControl; }
  public static synchronized void setReverseDynamicAudioDeviceIOControl(boolean enable) { reverseDynamicAudioDeviceIOControl = enable; }
  public static synchronized boolean getReverseDynamicAudioDeviceIOControl() { return reverseDynamicAudioDeviceIOControl; }
  public static synchronized void setReverseAudioOutput(boolean reverse) { reverseAudioOutput = reverse; }
  public static synchronized boolean isReverseAudioOutput() { return reverseAudioOutput; }

  public static synchronized void setOpenSLESRecorderStreamType(AudioRoute route, Integer type) { openSLESRecorderStreamType.put(route, type); }
  public static synchronized void setOpenSLESRecorderSamplingRate(AudioRoute route, Integer rate) { openSLESRecorderSamplingRate.put(route, rate); }
  public static synchronized void setAudioMode(AudioRoute route, Integer mode) { audioMode.put(route, mode); }
  public static synchronized void setAudioInput(AudioRoute route, DeviceRoute device) { audioInput.put(route, device); }
  public static synchronized void setAudioOutput(AudioRoute route, DeviceRoute device) { audioOutput.put(route, device); }

  public static synchronized void setCurrentAudioRoute(AudioRoute route, boolean isBluetooth) {
    currentAudioRoute = route;
    currentRouteIsBluetooth = isBluetooth;
  }
  public static synchronized AudioRoute getCurrentAudioRoute() { return currentAudioRoute; }

  /** The audio mode set for the current route; MODE_IN_COMMUNICATION (3) when none was set. */
  public static synchronized int getAudioMode() {
    Integer mode = audioMode.get(currentAudioRoute);
    return mode != null ? mode : 3;
  }

  public static synchronized DeviceRoute getDynamicAudioDeviceInput() {
    DeviceRoute d = audioInput.get(currentAudioRoute);
    return d != null ? d : DeviceRoute.BOTH;
  }
  public static synchronized DeviceRoute getDynamicAudioDeviceOutput() {
    DeviceRoute d = audioOutput.get(currentAudioRoute);
    if (d == null) d = DeviceRoute.BOTH;
    if (reverseAudioOutput && d != DeviceRoute.BOTH) {
      d = d == DeviceRoute.PRIMARY ? DeviceRoute.SECONDARY : DeviceRoute.PRIMARY;
    }
    return d;
  }

  /** Whether the recorder settings (source, stream type, rate, input device) differ between a and b. */
  public static synchronized boolean hasDifferentAudioDeviceSettingBetweenRoutes(AudioRoute a, AudioRoute b) {
    return !java.util.Objects.equals(openSLESRecorderStreamType.get(a), openSLESRecorderStreamType.get(b))
        || !java.util.Objects.equals(openSLESRecorderSamplingRate.get(a), openSLESRecorderSamplingRate.get(b))
        || !java.util.Objects.equals(WebRtcAudioRecord.getAudioSource(a), WebRtcAudioRecord.getAudioSource(b))
        || !java.util.Objects.equals(audioInput.get(a), audioInput.get(b));
  }
}
