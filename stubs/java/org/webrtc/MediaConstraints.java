// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
    public String getKey() { return key; }
    public String getValue() { return value; }
    @Override public String toString() { return key + ": " + value; }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /** The value of a mandatory (or else optional) constraint, null when not set. */
  public String find(String key) {
    for (KeyValuePair p : mandatory) if (p.getKey().equals(key)) return p.getValue();
    for (KeyValuePair p : optional) if (p.getKey().equals(key)) return p.getValue();
    return null;
  }

  @Override public String toString() { return "mandatory: " + mandatory + ", optional: " + optional; }
}
