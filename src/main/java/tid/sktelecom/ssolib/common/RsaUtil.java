/*
 * Builds RSA public keys from URL-safe Base64 modulus and exponent values and encrypts strings
 * with them. createPublicKey turns each value into a decimal string with hexToDecimalString,
 * parses it back into a BigInteger and asks KeyFactory for the key. encryptRsa then returns
 * URL-safe Base64 ciphertext. Failures in both are logged and rethrown as a plain checked
 * Exception that is not declared.
 */
package tid.sktelecom.ssolib.common;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA Utility
 */
public class RsaUtil {
	
    /**
     * Decodes URL-safe Base64 to big-endian bytes and returns their unsigned value in decimal. A
     * zero byte is prepended when the top bit is set, so BigInteger does not read the value as
     * negative: a single byte 0x80 gives 128 rather than -128. Empty decoded input throws
     * ArrayIndexOutOfBoundsException at data[0].
     */
    public static String hexToDecimalString(String hexString) {
    	 
    	byte data[] = UrlBase64.decodeBase64Url(hexString);
    	byte cvt[];
    	
    	if (data[0] < 0) {
    		cvt = new byte[data.length+1];
    		cvt[0] = 0;
    		System.arraycopy(data,0,cvt,1,data.length);
    	} else {
    		cvt = new byte[data.length];
    		System.arraycopy(data,0,cvt,0,data.length);
    	}
    	
    	BigInteger bigIntValue = new BigInteger(cvt);
        return bigIntValue.toString();
    }    

    /**
     * Encrypts the UTF-8 bytes with PKCS#1 v1.5 padding, which limits the message to the key size
     * in bytes minus 11: 245 bytes for a 2048-bit key. A longer message or any other failure is
     * logged and rethrown as a new Exception that holds only the message.
     */
    public static String encryptRsa(String message, PublicKey publicKey) {
    	
    	String result = null;
    	
    	try {
	    	byte plainBytes[] = message.getBytes("UTF-8");
    		
	        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] bCipher = cipher.doFinal(plainBytes);
			
			result = UrlBase64.encodeBase64Url(bCipher);
    	} catch ( Exception ex) {
    		SsoLog.error(ex.getMessage());
    		throw sneakyThrow(new Exception(ex.getMessage()));
    	}
        
    	return result;
    }
    
    /**
     * Returns null, not "", for null or empty input. Each byte is masked to 0..255, prefixed with
     * "0" and cut to its last two characters, so 5 gives "05" and 171 gives "ab".
     */
    public static String bytesToHex(byte[] bytes) {
    	String hex;
    	String bytesToHex = null;
    	StringBuffer sbBuf; 
    	
    	if (bytes != null  &&  bytes.length != 0) {
            sbBuf = new StringBuffer(bytes.length * 2);
            for(int i=0; i< bytes.length; i++){
                hex  = "0" + Integer.toHexString(0xff & bytes[i]);
                sbBuf.append(hex.substring(hex.length()-2));
            }
            bytesToHex = sbBuf.toString();
    	}
        return bytesToHex;
    }
    
    /**
     * A malformed value fails in the decoding, the BigInteger parse or KeyFactory, and reaches the
     * caller as the rethrown Exception rather than a null key.
     */
    public static PublicKey createPublicKey(String modulus, String exponent) {
    	PublicKey publicKey = null;
    	
		try {
			modulus = hexToDecimalString(modulus);
			exponent = hexToDecimalString(exponent);
			
			BigInteger bigModulus = new BigInteger(modulus);
			BigInteger bigExponent = new BigInteger(exponent);
			
			RSAPublicKeySpec 		publicKeySpec	= new RSAPublicKeySpec(bigModulus, bigExponent);
			KeyFactory 				keyFactory		= KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(publicKeySpec);
			
		} catch ( Exception ex) {
			SsoLog.error(ex.getMessage());
			throw sneakyThrow(new Exception(ex.getMessage()));
		}
		
		return publicKey;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    	throw (T) throwable;
    }
    
}
