/*
 * Request model for RegisterDeviceInfo. The constructor routes it to the device_manager service
 * and registration domain, and the caller fills the MDN, device IDs, user ID and push token.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class RegisterDeviceInfoRequest extends BaseRequest {
	@SerializedName("BODY")
	public RegisterDeviceInfoBody body = new RegisterDeviceInfoBody();

	public RegisterDeviceInfoRequest() {
		header.domain = "registration";
		header.api = "RegisterDeviceInfo";
		header.service = "device_manager";
		// Repeats the field initializer, so OS stays AOS unless a caller changes it after
		// construction.
		body.os = "AOS";
    }
	
	public class RegisterDeviceInfoBody {
		@SerializedName("MDN")
		public String mdn;
	
		@SerializedName("DEVICE_ID")
		public String deviceId;

		@SerializedName("DEVICE_ID_LONG")
		public long deviceIdLong;
		
		@SerializedName("USER_ID")
		public String userId;
		
		@SerializedName("OS")
		public String os = "AOS";
		
		@SerializedName("PUSH_TOKEN")
		public String pushToken;
	}
}
