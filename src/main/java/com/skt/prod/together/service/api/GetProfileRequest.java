/*
 * Request for the subscription domain's GetProfile call, looking up one profile by the USER_ID the
 * caller sets on the body.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class GetProfileRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public GetProfileRequest() {
		header.service = "subscriber_manager";
		header.domain = "subscription";
		header.api = "GetProfile";
	}


	public class Body {
		@SerializedName("USER_ID")
		public String userId;
	}

}
