/*
 * Common envelope for the replies here, exposing RET_CODE and RET_MSG.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

	@SerializedName("HEADER")
	public Header header = new Header();


	// header types

	public static class Header {

		/**
		 * Stays -1 when the reply omits RET_CODE.
		 */
		@SerializedName("RET_CODE")
		public int retCode = -1;

		@SerializedName("RET_MSG")
		public String retMsg;

	}
}
