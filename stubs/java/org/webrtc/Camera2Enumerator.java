// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends StandInCameraEnumerator {
  private final Context context;

  public Camera2Enumerator(Context context) { this(context, false, 0); }
  public Camera2Enumerator(Context context, boolean useGroupOfPictures, int hardwareLevel) {
    this.context = context;
  }

  public static boolean isSupported(Context context) { return true; }
}
