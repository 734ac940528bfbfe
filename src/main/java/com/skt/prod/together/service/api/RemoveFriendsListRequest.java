/*
 * Request model for RemoveFriendsList in the contact domain, where BODY carries a Tid, an MDN and
 * the Friend entries to remove.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RemoveFriendsListRequest extends BaseRequest {
	@SerializedName("BODY")
	public RemoveFriendsListBody body = new RemoveFriendsListBody();

	public RemoveFriendsListRequest() {
		header.service = "subscriber_manager";
		header.domain = "contact";
		header.api = "RemoveFriendsList";
	}
	
	public class RemoveFriendsListBody {
		@SerializedName("TID")
		public Tid tid;
		@SerializedName("MDN")
		public String mdn;
		@SerializedName("FRIENDS_LIST")
		public List<Friend> friendsList;
	}
}
