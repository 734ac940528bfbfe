/*
 * Encrypts and decrypts text and byte arrays with AES, holding one key as raw bytes and as
 * URL-safe Base64 text. The key is fetched from the native module by a uid-derived name, taken
 * from caller text, or generated fresh. Each call builds a new Cipher from that key, and
 * ciphertext always crosses the API as unpadded URL-safe Base64 from UrlBase64.
 */
package tid.sktelecom.ssolib.common;

import android.content.Context;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import tid.sktelecom.ssolib.JNIModule;

public class AesCrypto {

    private final String transformation = "AES/ECB/PKCS7Padding";
    private String keyText;
    private byte[] key;

    public AesCrypto(Context context, int uid){

    	try {
    		// A failed lookup is only logged, so key and keyText stay null and later encrypt or
    		// decrypt calls fail in createCipher and surface as the generic exception.
    		key = JNIModule.getEncKey(CommonUtil.getNameForUid2(context, uid));
    	}
    	catch(Exception e) {
    		SsoLog.warn(e.toString());
    	}

        if (key != null) {
			keyText = UrlBase64.encodeBase64Url(key);
        }
    }

    public AesCrypto(String keyText) throws NoSuchAlgorithmException {
        if (keyText == null || "".equals(keyText)) {
            // Null or empty text creates a new random key, so callers must read getKeyText
            // afterwards to reuse it.
            this.keyText = generateKeyText();
        } else {
            this.keyText = keyText;
        }
        key = UrlBase64.decodeBase64Url(this.keyText);
    }

    private Cipher createCipher(int opMode) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(opMode, secretKeySpec);
		return cipher;
    }

    private String generateKeyText() throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		// 256 bits gives 32 key bytes, which encode to 43 characters once padding is stripped.
		keyGen.init(256);
        SecretKey secretKey = keyGen.generateKey();
        byte[] secretKeyBytes = secretKey.getEncoded();
        return UrlBase64.encodeBase64Url(secretKeyBytes);
    }

    public String getKeyText(){
        return this.keyText;
    }


    public String encrypt(String plainText) throws Exception {
        if (plainText == null || "".equals(plainText)) {
            // Null and empty input pass through unchanged, matching decrypt, so such values
            // round-trip.
            return plainText;
        }
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
            byte[] encryptedBytes = cipher.doFinal(plainText.getBytes("UTF-8"));
            // Example: a 5-byte UTF-8 plaintext pads to one 16-byte block, which encodes to 22
            // characters.
            return UrlBase64.encodeBase64Url(encryptedBytes);
        } catch (Exception e) {
        	SsoLog.error(e.getMessage());
            // Only the log keeps the underlying message; callers see just this generic text.
            throw new Exception("encrypt exception");
        }
    }
    
    public String encryptBytes(byte[] plainBytes) throws Exception {
    	try {
    		Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
            byte[] encryptedBytes = cipher.doFinal(plainBytes);
            return UrlBase64.encodeBase64Url(encryptedBytes);
        } catch (Exception e) {
        	SsoLog.error(e.getMessage());
            throw new Exception("encrypt exception");
        }
    }

    public String decrypt(String encryptedText) throws Exception {
        if (encryptedText == null || "".equals(encryptedText)) {
            return encryptedText;
        }
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
            byte[] decodedBytes = UrlBase64.decodeBase64Url(encryptedText);
            // A wrong key or altered text normally fails padding removal in doFinal and is
            // rethrown as the generic decrypt exception.
            return new String(cipher.doFinal(decodedBytes), "UTF-8");
        } catch (Exception e) {
        	SsoLog.error(e.getMessage());
            throw new Exception("decrypt exception");
        }
    }
}
