/*
 * Builds the JSON request for the GetAccessToken call. The constructor fixes the header's domain
 * and api and a default group name, and the caller fills the remaining BODY fields before Gson
 * serializes it. With Gson's default settings, null String fields are left out of the JSON, while
 * int and long fields are always written, so unset numbers go out as 0.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetAccessTokenRequest extends BaseRequest {
	@SerializedName("BODY")
	public GetAccessTokenBody body = new GetAccessTokenBody();

	public GetAccessTokenRequest() {
		// header.service is not set here and keeps whatever BaseRequest gives it.
		header.domain = "subscription";
		header.api = "GetAccessToken";
		
		// Runs after body's field initializer, so the group name can still be overwritten by the
		// caller.
		body.groupName = "ZALVITIA_BASIC";
	}
	
	public static class GetAccessTokenBody {
		@SerializedName("MDN")
		public String mdn;
	
		@SerializedName("CID")
		public String cid;
	
		@SerializedName("MDN_ID")
		public String mdnId;

		@SerializedName("SUBS_ID")
		public String subsId;
		
		@SerializedName("VERSION")
		public String version;
		
		@SerializedName("DEVICE_ID")
		public String deviceId;
		
		@SerializedName("SERVICE_TERMS_LIST")
		public List<ServiceTerms> serviceTermsList;
		
		@SerializedName("GROUP_NAME")
		public String groupName;
		
		@SerializedName("DEVICE_TYPE")
		public int deviceType = 0;

		@SerializedName("ACTIVE_ACCOUNT")
		public int activeAccount;

		@SerializedName("IS_SIMPLE_ACCOUNT")
		public int isSimpleAccount;
		
		@SerializedName("SMS_CHECK_REQ_ID")
		public long smsCheckReqId;
		
		@SerializedName("AUTH_KEY")
		public String authKey;
		
		@SerializedName("ID_TOKEN")
		public String idToken;

		@SerializedName("ACCESS_TOKEN")
		public String accessToken;

		@SerializedName("GWANGJU_USER_ID")
		public String gwangjuUserId;
	}
}
