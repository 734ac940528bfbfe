/*
 * Lists the URI types. Each constant's code string equals its own name. isConsumer and isProvider
 * classify an incoming type string by comparing it, ignoring case, against those codes.
 */
package com.skplanet.fido.uaf.tidclient.data;

import android.text.TextUtils;

public enum UriType {

	VALIDATION_WEB("VALIDATION_WEB"),
	VALIDATION_SCHEME("VALIDATION_SCHEME"),
	VALIDATION_PUSH("VALIDATION_PUSH"),
	VALIDATION_POLLING("VALIDATION_POLLING"),
	ERROR_WEB("ERROR_WEB"),
	ERROR_SCHEME("ERROR_SCHEME"),
	ERROR_PUSH("ERROR_PUSH"),
	ERROR_POLLING("ERROR_POLLING"),
	RETURN_SCHEME("RETURN_SCHEME");
	
	private String code;
	
	UriType(String code){
		this.code = code;
	}
	
	/**
	 * This returns true only for RETURN_SCHEME's code in any letter case, such as "return_scheme".
	 * A null type throws NullPointerException at toLowerCase.
	 */
	public static boolean isConsumer(String type){
		
		boolean result = false;
		
		if(TextUtils.equals(type.toLowerCase(), RETURN_SCHEME.getCode().toLowerCase()))
			result = true;
		
		return result;
	}

	/**
	 * This returns true for the four VALIDATION_ codes in any case; for example, "Validation_Push"
	 * gives true. ERROR_ codes and RETURN_SCHEME give false, and a null type throws at
	 * toLowerCase.
	 */
	public static boolean isProvider(String type){
		boolean result = false;
		
		if(TextUtils.equals(type.toLowerCase(), VALIDATION_WEB.getCode().toLowerCase()))
			result = true;
		else if(TextUtils.equals(type.toLowerCase(), VALIDATION_POLLING.getCode().toLowerCase()))
			result = true;
		else if(TextUtils.equals(type.toLowerCase(), VALIDATION_PUSH.getCode().toLowerCase()))
			result = true;
		else if(TextUtils.equals(type.toLowerCase(), VALIDATION_SCHEME.getCode().toLowerCase()))
			result = true;
		
		return result;
	}
	public String getCode() {
		return code;
	}
}
