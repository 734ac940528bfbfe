/*
 * Request for the contact domain's UpdateFavoriteGroup call: the body names the group and nests a
 * FavoriteGroupUpdate with the ADD and REMOVE lists to apply.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class UpdateFavoriteGroupRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public UpdateFavoriteGroupRequest() {
		header.service = "subscriber_manager";
		header.domain = "contact";
		header.api = "UpdateFavoriteGroup";
	}


	// body types

	public class Body {
		@SerializedName("TID")
		public Tid tid;

		@SerializedName("GROUP_NAME")
		public String groupName;

		@SerializedName("UPDATE_INFO")
		public FavoriteGroupUpdate updateInfo;
	}

}
