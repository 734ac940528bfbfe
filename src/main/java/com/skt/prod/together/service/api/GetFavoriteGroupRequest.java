/*
 * Request model for GetFavoriteGroup in the contact domain, where BODY pairs a Tid with the name
 * of the group to fetch.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class GetFavoriteGroupRequest extends BaseRequest {
	@SerializedName("BODY")
	public GetFavoriteGroupBody body = new GetFavoriteGroupBody();
	
	public GetFavoriteGroupRequest() {
		header.service = "subscriber_manager";
		header.domain = "contact";
		header.api = "GetFavoriteGroup";
	}
	
	public class GetFavoriteGroupBody {
		@SerializedName("TID")
		public Tid tid;
		
		@SerializedName("GROUP_NAME")
		public String groupName;
	}
}
