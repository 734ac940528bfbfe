/*
 * Request for the contact domain's DeleteFavoriteGroup call; the body names the group by
 * GROUP_NAME alongside a TID.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class DeleteFavoriteGroupRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public DeleteFavoriteGroupRequest() {
		header.service = "subscriber_manager";
		header.domain = "contact";
		header.api = "DeleteFavoriteGroup";
	}


	// body types

	public class Body {

		@SerializedName("TID")
		public Tid tid;

		@SerializedName("GROUP_NAME")
		public String groupName;

	}

}
