/*
 * Gson model of a friends-sync reply, shaped like the friends-list reply.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendsSyncResponse extends BaseResponse {
	@SerializedName("BODY")
	public FriendsSyncBody body = new FriendsSyncBody();
	
	public class FriendsSyncBody {
		/**
		 * Stays null if FRIENDS_LIST is missing, so check before iterating.
		 */
		@SerializedName("FRIENDS_LIST")
		public List<Friend> friendsList;
	}
}
