/*
 * Request model for GetFavoriteGroupList in the contact domain: the constructor fills the header,
 * and the caller supplies the Tid.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class GetFavoriteGroupListRequest extends BaseRequest {
	@SerializedName("BODY")
	public GetFavoriteGroupListBody body = new GetFavoriteGroupListBody();
	
	public GetFavoriteGroupListRequest() {
		header.service = "subscriber_manager";
		header.domain = "contact";
		header.api = "GetFavoriteGroupList";
	}
	
	public class GetFavoriteGroupListBody {
		@SerializedName("TID")
		public Tid tid;
	}
}
