/*
 * Request model for GetAllFriendsList: the constructor names service, domain and api, and BODY
 * carries only a Tid.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class GetAllFriendsListRequest extends BaseRequest {
	@SerializedName("BODY")
	public GetAllFriendsListBody body = new GetAllFriendsListBody();
	
	public GetAllFriendsListRequest() {
		header.service = "subscriber_manager";
		header.domain = "contact";
		header.api = "GetAllFriendsList";
	}
	
	public class GetAllFriendsListBody {
		@SerializedName("TID")
		public Tid tid;
	}
}
