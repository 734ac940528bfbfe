/*
 * Request model for VerifyTIDAccount under subscriber_manager and the subscription domain; BODY
 * carries the MDN, SUBS_ID, an auth key, an ID token and an account type.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class VerifyTidAccountRequest extends BaseRequest {
	@SerializedName("BODY")
	public VerifyTidAccountBody body = new VerifyTidAccountBody();
	
	public VerifyTidAccountRequest() {
		header.service = "subscriber_manager";
		header.domain = "subscription";
		header.api = "VerifyTIDAccount";
	}
	
	public class VerifyTidAccountBody {
		@SerializedName("MDN")
		public String mdn;
		
		@SerializedName("SUBS_ID")
		public String subsId;
		
		@SerializedName("AUTH_KEY")
		public String authKey;
		
		@SerializedName("ID_TOKEN")
		public String idToken;
		
		@SerializedName("ACCOUNT_TYPE")
		public int accountType;
	}
}
