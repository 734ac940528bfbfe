/*
 * Gson model of a reply listing Friend entries under BODY.FRIENDS_LIST.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendsListResponse extends BaseResponse {
	@SerializedName("BODY")
	public FriendsListBody body = new FriendsListBody();
	
	public class FriendsListBody {
		/**
		 * Null when the JSON has no FRIENDS_LIST key.
		 */
		@SerializedName("FRIENDS_LIST")
		public List<Friend> friendsList;
	}
}
