/*
 * Gson model of a reply listing GroupInfo entries under BODY.GROUP_LIST.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupListResponse extends BaseResponse {
	@SerializedName("BODY")
	public GroupListBody body = new GroupListBody();
	
	public class GroupListBody {
		@SerializedName("GROUP_LIST")
		public List<GroupInfo> groupList;
	}
}
