/*
 * Request for the contact domain's UpdateFriendInfo call, sending a TID and one Friend record.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class UpdateFriendInfoRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public UpdateFriendInfoRequest() {
		header.service = "subscriber_manager";
		header.domain = "contact";
		header.api = "UpdateFriendInfo";
	}


	// body types

	public class Body {

		@SerializedName("TID")
		public Tid tid;

		@SerializedName("FRIEND")
		public Friend friend;

	}

}
