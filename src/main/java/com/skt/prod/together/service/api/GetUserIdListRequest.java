/*
 * Request for the subscription domain's GetUserIdList call, sending MecUserId entries under
 * MEC_ID_LIST; the list is null until the caller assigns it.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetUserIdListRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public GetUserIdListRequest() {
		header.service = "subscriber_manager";
		header.domain = "subscription";
		header.api = "GetUserIdList";
	}


	public class Body {
		@SerializedName("MEC_ID_LIST")
		public List<MecUserId> mecIdList;
	}

}
