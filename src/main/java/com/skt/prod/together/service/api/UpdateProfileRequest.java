/*
 * Request for the subscription domain's UpdateProfile call, sending a USER_ID and a CID string.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class UpdateProfileRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public UpdateProfileRequest() {
		header.service = "subscriber_manager";
		header.domain = "subscription";
		header.api = "UpdateProfile";
	}


	public class Body {
		@SerializedName("USER_ID")
		public String userId;

		@SerializedName("CID")
		public String cid;
	}

}
