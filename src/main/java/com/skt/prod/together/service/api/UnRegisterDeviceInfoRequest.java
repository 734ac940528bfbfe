/*
 * Request for device_manager's UnRegisterDeviceInfo call; the body sends MDN, user id and the
 * device id as a string and as a long, the long 0 if unset.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class UnRegisterDeviceInfoRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public UnRegisterDeviceInfoRequest() {
		header.domain = "registration";
		header.api = "UnRegisterDeviceInfo";
		header.service = "device_manager";
	}


	public class Body {
		@SerializedName("MDN")
		public String mdn;

		@SerializedName("USER_ID")
		public String userId;

		@SerializedName("DEVICE_ID")
		public String deviceId;

		@SerializedName("DEVICE_ID_LONG")
		public long deviceIdLong;

	}

}
