package com.skplanet.fido.uaf.tidclient.combolib.client.client.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64URL 포맷으로 인코딩하고 포맷 유효성을 검사하는 클래스.
 *
 */
public class Base64Codec {

	/**
	 * String을 Bas64URL 포맷으로 인코딩.
	 *
	 * @param rawString 변환하고자 하는 문자열.
	 * @return Charset UTF-8의 저장한 바이트열을 Bas64URL로
	 * 변환후, 스트링으로 반환.
	 */
	
	public static String encodeUrlSafe(String rawString) {
		
		// Stays null if UTF-8 encoding throws, so callers can get null back instead of an
		// exception.
		String base64Url = null;
		
		try {
			// rawString must be non-null. The flags drop '=' padding and line breaks and use '-'
			// and '_'; for example "a" gives "YQ" and "hi?" gives "aGk_".
			byte[] rawData = rawString.getBytes("UTF-8");
			base64Url = Base64.encodeToString(rawData, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		
		return base64Url;
	}

	/**
	 * 입력 스트링이 Bas64URL 포맷유효한지 확인.
	 *
	 * (Regex) ^\s*(?:(?:[A-Za-z0-9\-_]{4})+\s*)*[A-Za-z0-9\-_]*\s*$
	 * @param base64Url Base64URL 포맷 스트링 여부확인하고자 하는 문자열.
	 * @return 유효한 Base64URL 포맷이면 true.
	 */

		public static boolean isValidBase64Url(String base64Url) {
			String pattern =
					"^\\s*(?:(?:[A-Za-z0-9\\-_]{4})+\\s*)*[A-Za-z0-9\\-_]*\\s*$";
			// base64Url must be non-null. Whitespace may surround 4-character groups and a final
			// group of any length, so "" and "abcd ef" match, while "ab=c" does not.
			return base64Url.matches(pattern);
		}

}
