/*
 * Request for the GetUserIdList4B2B call: the body lists group id and login id pairs under
 * B2B_ID_LIST.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetUserIdList4B2BRequest extends BaseRequest {

	@SerializedName("BODY")
	public B2bIdListBody body = new B2bIdListBody();

	// constructor
	public GetUserIdList4B2BRequest() {
		header.service = "subscriber_manager";
		header.domain = "subscription";
		header.api = "GetUserIdList4B2B";
	}

	// body types

	public static class B2bUserKey {

		@SerializedName("GROUP_ID")
		public String groupId;

		@SerializedName("LOGIN_ID")
		public String loginId;

	}

	/**
	 * Static, with a null list until the caller assigns one.
	 */
	public static class B2bIdListBody {
		@SerializedName("B2B_ID_LIST")
		public List<B2bUserKey> b2bIdList;
	}
}
