/*
 * Builds the JSON request for the contact domain's AddFriendsList call: the constructor stamps the
 * shared header, and the caller fills the body's TID, MDN and friend list before it is serialized.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddFriendsListRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public AddFriendsListRequest() {
		header.service = "subscriber_manager";
		header.domain = "contact";
		header.api = "AddFriendsList";
	}


	// body types

	public class Body {
		@SerializedName("TID")
		public Tid tid;

		@SerializedName("MDN")
		public String mdn;

		@SerializedName("FRIENDS_LIST")
		public List<Friend> friendsList;
	}

}
