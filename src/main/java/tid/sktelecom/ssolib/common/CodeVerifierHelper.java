/*
 * Creates random URL-safe verifier strings and signs them with HMAC-SHA256, picking the signing
 * key by whether the configured host differs from the default.
 */
package tid.sktelecom.ssolib.common;

import android.util.Base64;

import java.security.SecureRandom;

public class CodeVerifierHelper {

    private boolean isCustomHost() {
        // A host explicitly set to the same value as the default still counts as not custom.
        return !DefaultConstants.getHostUrl().equals(DefaultConstants.SKID_HOST_URL);
    }

    public String generateVerifier(){
        SecureRandom secureRandom = new SecureRandom();
        // 32 random bytes encode to 43 URL-safe characters without padding or line breaks.
        byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);

        //Android Base64
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public String hashVerifier(String verifier) throws Exception {
        HmacSigner hmacSigner = new HmacSigner();
        try {
        	if (isCustomHost()) {
        		return hmacSigner.sign(verifier, "YOUR_HMAC_KEY_CUSTOM_HOST");
        	} else {
        		return hmacSigner.sign(verifier, "YOUR_HMAC_KEY");
        	}
        } catch(Exception e) {
        	SsoLog.warn(e.toString());
            throw e;
        }

    }
}
