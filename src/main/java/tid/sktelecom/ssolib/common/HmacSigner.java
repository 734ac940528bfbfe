/*
 * Computes HMAC-SHA256 over UTF-8 text with a UTF-8 string key and returns it as unpadded URL-safe
 * Base64; the 32-byte digest always encodes to 43 characters, and each call uses a new Mac.
 */
package tid.sktelecom.ssolib.common;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {

    private byte[] hmacBytes(String text, String secretKeyText) throws Exception {

        byte[] keyBytes = secretKeyText.getBytes("UTF-8");
		SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256"); 
        mac.init(secretKeySpec);
        byte[] textBytes = text.getBytes("UTF-8");
        return mac.doFinal(textBytes);
    }

    public String sign(String text, String secretKeyText) throws Exception {
        return UrlBase64.encodeBase64Url(hmacBytes(text, secretKeyText));
    }
    
}
