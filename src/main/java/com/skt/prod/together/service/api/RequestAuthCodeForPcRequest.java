/*
 * Request model for RequestAuthCodeForPc in the subscription domain; BODY carries an auth key, an
 * ID token and an account type.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class RequestAuthCodeForPcRequest extends BaseRequest {
	@SerializedName("BODY")
	public RequestAuthCodeForPcBody body = new RequestAuthCodeForPcBody();

	/**
	 * header.service is not set here, so it keeps the BaseRequest value.
	 */
	public RequestAuthCodeForPcRequest() {
		header.domain = "subscription";
		header.api = "RequestAuthCodeForPc";
	}

	public class RequestAuthCodeForPcBody {
		@SerializedName("AUTH_KEY")
		public String authKey;
		
		@SerializedName("ID_TOKEN")
		public String idToken;
		
		@SerializedName("ACCOUNT_TYPE")
		public int accountType;
	}
}
