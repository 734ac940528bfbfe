/*
 * Parsed reply carrying an AUTH_KEY and a nested AuthParams; its static Body needs no outer
 * instance.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class AuthParamsResponse extends BaseResponse {

	@SerializedName("BODY")
	public Body body = new Body();


	public static class Body {

		@SerializedName("AUTH_KEY")
		public String authKey;

		@SerializedName("PARAMS")
		public AuthParams params;

	}

}
