/*
 * Request for the subscription domain's CheckInactiveAccount call; service is left at the header
 * default, and the body sends the auth key, ID token and account type.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class CheckInactiveAccountRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public CheckInactiveAccountRequest() {
		header.domain = "subscription";
		header.api = "CheckInactiveAccount";
	}


	// body types

	public static class Body {

		@SerializedName("AUTH_KEY")
		public String authKey;

		@SerializedName("ID_TOKEN")
		public String idToken;

		@SerializedName("ACCOUNT_TYPE")
		public int accountType;

	}

}
