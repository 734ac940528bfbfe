/*
 * Converts between bytes and URL-safe Base64 by swapping + and / for - and _ and by dropping or
 * restoring = padding around the commons-codec encoder.
 */
package tid.sktelecom.ssolib.common;

import java.io.UnsupportedEncodingException;

public class UrlBase64 {

    static String encodeBase64Url(byte[] data) {
        try {
        	return new String(org.apache.commons.codec.binary.Base64.encodeBase64(data), "UTF-8").replaceAll("\\+", "-").replaceAll("/", "_").replaceAll("=", "");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    static byte[] decodeBase64Url(String encodedContent){
        try{
            // Only the encoding exception is caught, so a null input throws NullPointerException
            // here.
            String input = encodedContent.replaceAll("-", "\\+").replaceAll("_", "/");
            // padding 복원
            int addRequired = input.length() % 4 == 0 ? 0: 4 - input.length() % 4 ;
            // Padding is restored to a multiple of four: 22 characters get two '=', 43 characters
            // get one.
            for (int idx = 0 ; idx < addRequired ; idx++) {
                input = input.concat("=");
            }
            return org.apache.commons.codec.binary.Base64.decodeBase64(input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

}
