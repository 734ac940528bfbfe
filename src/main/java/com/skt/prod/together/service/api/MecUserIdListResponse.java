/*
 * Gson model of a reply listing MecUserId entries under BODY.USER_ID_LIST.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MecUserIdListResponse extends BaseResponse {
	@SerializedName("BODY")
	public UserIdListBody body = new UserIdListBody();
	
	public class UserIdListBody {
		@SerializedName("USER_ID_LIST")
		public List<MecUserId> userIdList;
	}
}
