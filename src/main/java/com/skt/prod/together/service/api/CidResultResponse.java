package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class CidResultResponse extends BaseResponse {

	@SerializedName("BODY")
	public Body body = new Body();


	public static class Body {

		@SerializedName("CID")
		public String cid;

		/**
		 * The account's status, sent as RESULT_CODE; read as long, stays 0 when it is absent.
		 */
		@SerializedName("RESULT_CODE")
		public long accountStatus;
	}

}
