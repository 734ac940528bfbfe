/*
 * Request for the app domain's GetLatestVersion call; the body sends OS and device types, both 0
 * unless changed, and the client's current version string.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class GetLatestVersionRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();



	// constructor
	public GetLatestVersionRequest() {
		header.domain = "app";
		header.api = "GetLatestVersion";
	}






	public class Body {

		@SerializedName("OS_TYPE")
		public int osType = 0;

		@SerializedName("DEVICE_TYPE")
		public int deviceType = 0;

		@SerializedName("CURRENT_VERSION")
		public String currentVersion;

	}

}
