/*
 * Gson model of a token reply whose BODY carries a user ID, SUB, numeric device ID, access token,
 * expiry string and auth ID, the same names and types as those fields in the login reply.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class TokenResponse extends BaseResponse {
	@SerializedName("BODY")
	public TokenBody body = new TokenBody();
	
	public static class TokenBody {
		@SerializedName("USER_ID")
		public String userId;
		
		@SerializedName("SUB")
		public String sub;
		
		@SerializedName("DEVICE_ID_LONG")
		public long deviceIdLong;
		
		@SerializedName("ACCESS_TOKEN")
		public String accessToken;
		
		@SerializedName("ACCESS_TOKEN_EXPIRE_YMDT")
		public String accessTokenExpireYmdt;
		
		@SerializedName("AUTH_ID")
		public long authId;
	}
}
