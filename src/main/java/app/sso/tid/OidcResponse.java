/*
 * Wraps the key/value map from a sign-on response and logs only its keys when built; get returns
 * the value for a key and logs whether it was present and non-null, never the value itself.
 */
package app.sso.tid;

import com.skt.trtc.TrtcLog;

import java.util.HashMap;
import java.util.Set;

public class OidcResponse {
  private HashMap<String, String> responseData;

  public OidcResponse(HashMap<String, String> responseData) {
    this.responseData = responseData;
    logAll();
  }

    private void logAll() {
        Set<String> keys = responseData.keySet();
        for (String key : keys) {
            // values may hold tokens, so only the keys are logged
            TrtcLog.debug("TidOidcResponseData", "TidOidcResponseData key : " + key);
        }
    }

  public String get(String key) {
    if (responseData.containsKey(key)) {
      String value = responseData.get(key);
      TrtcLog.debug("TidOidcResponseData", key + " : " + (value != null ? "<redacted>" : null));
      return value;
    }
    // An absent key yields null. A key mapped to null also yields null but takes the branch above.
    TrtcLog.info("TidOidcResponseData", key + "\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc74c.");
    return null;
  }
}
