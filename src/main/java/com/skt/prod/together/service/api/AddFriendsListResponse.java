/*
 * Parsed AddFriendsList reply; the body is empty, so only the inherited header status matters.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class AddFriendsListResponse extends BaseResponse {

	@SerializedName("BODY")
	public Body body = new Body();


	public class Body {

	}

}
