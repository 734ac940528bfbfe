// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
  public enum Type {
    OFFER, PRANSWER, ANSWER;

    public String canonicalForm() { return name().toLowerCase(Locale.US); }
    public static Type fromCanonicalForm(String canonical) { return Type.valueOf(canonical.toUpperCase(Locale.US)); }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
