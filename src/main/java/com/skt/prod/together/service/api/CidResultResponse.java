package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class CidResultResponse extends BaseResponse {

	@SerializedName("BODY")
	public Body body = new Body();


	public static class Body {

		@SerializedName("CID")
		public String cid;

		/**
		 * Read as long; stays 0 when RESULT_CODE is absent.
		 */
		@SerializedName("RESULT_CODE")
		public long resultCode;
	}

}
