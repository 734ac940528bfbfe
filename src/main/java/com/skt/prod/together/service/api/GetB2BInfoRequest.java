/*
 * Request model for GetB2BInfo under the subscriber_manager service and subscription domain, with
 * one number in BODY.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class GetB2BInfoRequest extends BaseRequest {
	@SerializedName("BODY")
	public GetB2BInfoBody body = new GetB2BInfoBody();

	public GetB2BInfoRequest() {
		header.service = "subscriber_manager";
		header.domain = "subscription";
		header.api = "GetB2BInfo";
	}

	public static class GetB2BInfoBody {
		@SerializedName("B2B_TYPE")
		public int b2bType = 0;
	}
}
