/*
 * Request for the terms domain's GetServiceTerms call; the body sends a user id and an account
 * type, the latter 0 if never set.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class GetServiceTermsRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public GetServiceTermsRequest() {
		header.service = "subscriber_manager";
		header.domain = "terms";
		header.api = "GetServiceTerms";
	}

	// types

	public static class Body {

		@SerializedName("USER_ID")
		public String userId;

		@SerializedName("ACCOUNT_TYPE")
		public int accountType;

	}

}
