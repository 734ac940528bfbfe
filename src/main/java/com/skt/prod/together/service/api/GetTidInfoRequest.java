/*
 * Request for the GetTIDInfo call; the body is built in the constructor, not in a field
 * initializer.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class GetTidInfoRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body;


	// constructor
	public GetTidInfoRequest() {
		body = new Body();
		header.service = "subscriber_manager";
		header.domain = "subscription";
		header.api = "GetTIDInfo";

		// IS_MEC goes out as 0; CLIENT_TYPE is also 0 unless set.
		body.isMec = 0;
	}


	// body types

	public static class Body {

		@SerializedName("CLIENT_TYPE")
		public int clientType;

		@SerializedName("IS_MEC")
		public int isMec;

	}

}
