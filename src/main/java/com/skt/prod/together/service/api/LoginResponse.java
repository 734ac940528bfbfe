/*
 * Gson model of a login reply. Its BODY holds subscriber identifiers, the device ID in both text
 * and numeric form, and an access token with its expiry.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseResponse {
	@SerializedName("BODY")
	public LoginBody body = new LoginBody();
	
	public static class LoginBody {
		@SerializedName("CID")
		public String cid;
		
		@SerializedName("MDN")
		public String mdn;
		
		@SerializedName("USER_ID")
		public String userId;
		
		@SerializedName("LOGIN_ID")
		public String loginId;
		
		@SerializedName("SUB")
		public String sub;
		
		@SerializedName("DEVICE_ID")
		public String deviceId;
		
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
