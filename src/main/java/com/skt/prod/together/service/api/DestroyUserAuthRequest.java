/*
 * Request for the subscription domain's DestroyUserAuth call; the body carries an MDN, a user id
 * and a device id string.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class DestroyUserAuthRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public DestroyUserAuthRequest() {
		header.domain = "subscription";
		header.api = "DestroyUserAuth";
		header.service = "subscriber_manager";
	}


	public class Body {
		@SerializedName("MDN")
		public String mdn;

		@SerializedName("USER_ID")
		public String userId;

		@SerializedName("DEVICE_ID")
		public String deviceId;

	}

}
