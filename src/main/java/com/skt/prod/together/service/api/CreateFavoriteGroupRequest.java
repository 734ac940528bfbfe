/*
 * Request for the contact domain's CreateFavoriteGroup call: the constructor stamps the header,
 * and the caller supplies the TID, a group name and the friends to put in it.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateFavoriteGroupRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public CreateFavoriteGroupRequest() {
		header.service = "subscriber_manager";
		header.domain = "contact";
		header.api = "CreateFavoriteGroup";
	}


	// body types

	public class Body {
		@SerializedName("TID")
		public Tid tid;

		@SerializedName("GROUP_NAME")
		public String groupName;

		@SerializedName("FRIENDS_LIST")
		public List<Friend> friendsList;
	}

}
