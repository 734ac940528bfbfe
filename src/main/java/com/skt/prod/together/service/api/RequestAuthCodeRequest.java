/*
 * Request model for RequestAuthCode in the subscription domain, sending a device ID, an MDN, a
 * national code and an Android flag.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class RequestAuthCodeRequest extends BaseRequest {
	@SerializedName("BODY")
	public RequestAuthCodeBody body = new RequestAuthCodeBody();

	public RequestAuthCodeRequest() {
		header.domain = "subscription";
		header.api = "RequestAuthCode";
	}

	public class RequestAuthCodeBody {
		@SerializedName("DEVICE_ID")
		public String deviceId;

		@SerializedName("MDN")
		public String mdn;
		
		@SerializedName("IS_ANDROID_MOBILE")
		public long isAndroidMobile = 0;
		
		@SerializedName("NATIONAL_CODE")
		public String nationalCode;
	}
}
