/*
 * Holds an app ID hash, a challenge hash and key data, and moves them between objects and bytes.
 * The byte constructor reads two hashes of digestSize bytes each, then a one-byte unsigned length,
 * then that many key bytes. serialize writes both hashes, then the key length as a two-byte short
 * from ByteUtils.shortToByte, then the key bytes.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class KeyBlob {
	
	private byte[] appIdHash;
	private byte[] challengeHash;
	private byte[] keyData;
	
	public KeyBlob() {
	}
	
	public KeyBlob(byte[] bytes, int digestSize) {
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		appIdHash = new byte[digestSize];
		challengeHash = new byte[digestSize];
		is.read(appIdHash, 0, digestSize);
		is.read(challengeHash, 0, digestSize);
		
		byte[] len = new byte[1];
		is.read(len, 0, 1);
		// The length byte is unsigned, so 0x81 gives 129 bytes. If the input ends before this
		// byte, read returns -1, len[0] stays 0, and keyData is empty.
		keyData = new byte[len[0] & 0xFF];
		is.read(keyData, 0, keyData.length);
	}
	
	public void setAppIdHash(byte[] aByteData) {
		appIdHash = aByteData;
	}
	
	public byte[] getAppIdHash() {
		return appIdHash;
	}
	
	public void setChallengeHash(byte[] aByteData) {
		challengeHash = aByteData;
	}
	
	public byte[] getChallengeHash() {
		return challengeHash;
	}
	
	public void setKeyData(byte[] aByteData) {
		keyData = aByteData;
	}
	
	public byte[] getKeyData() {
		return keyData;
	}
	
	/**
	 * Returns null if the stream reports an IOException.
	 */
	public byte[] serialize() {
	    byte[] rv = null;
	    
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(appIdHash);
            os.write(challengeHash);
            
            // Key data
            short len = (short)(keyData.length);
            os.write(ByteUtils.shortToByte(len));
            os.write(keyData);
            
            rv = os.toByteArray();
		} catch (IOException e) {
			rv = null;
		}
		

		return rv;
	}
}
