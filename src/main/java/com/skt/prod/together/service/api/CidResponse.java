/*
 * Parsed reply pairing an MDN with a CID string; the header carries the status.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class CidResponse extends BaseResponse {

	@SerializedName("BODY")
	public Body body = new Body();


	public class Body {

		@SerializedName("MDN")
		public String mdn;

		@SerializedName("CID")
		public String cid;

	}

}
