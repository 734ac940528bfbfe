/*
 * Gives static helpers for hashing and Base64: a SHA-256 digest in standard padded Base64, and
 * URL-safe, unpadded encoding and decoding of strings, all using the platform default charset.
 */
package com.skplanet.fido.uaf.tidclient.combolib.crypto;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestCodec {
	public static String sha256Base64(String toBeHashedData) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// An empty string is returned instead of throwing when the platform has no SHA-256.
			return "";
		}
		md.update(toBeHashedData.getBytes());
		byte digest[] = md.digest();
		// Standard alphabet with padding, unlike the two helpers below, so a 32-byte digest gives
		// 44 characters ending in '='.
		return Base64.encodeToString(digest, Base64.NO_WRAP);
	}

	public static String base64Encode(String str) {
		return Base64.encodeToString(str.getBytes(), Base64.NO_PADDING
				| Base64.NO_WRAP | Base64.URL_SAFE);
	}

	public static String base64Decode(String str) {
		return new String(Base64.decode(str, Base64.NO_PADDING | Base64.NO_WRAP
				| Base64.URL_SAFE));
	}
}
