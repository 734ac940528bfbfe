/*
 * Parsed user id list reply: each UserIdEntry carries a user id, login id and group sequence
 * string, and both nested classes are static.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserIdListResponse extends BaseResponse {

	@SerializedName("BODY")
	public Body body = new Body();


	public static class UserIdEntry {

		@SerializedName("USER_ID")
		public String userId;

		@SerializedName("LOGIN_ID")
		public String loginId;

		@SerializedName("GROUP_SEQ")
		public String groupSeq;

	}

	public static class Body {

		@SerializedName("USER_ID_LIST")
		public List<UserIdEntry> userIdList;

	}
}
