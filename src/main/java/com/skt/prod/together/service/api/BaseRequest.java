/*
 * Common envelope for the requests here: subclass constructors stamp the HEADER's service, domain
 * and API names, and callers set identity fields such as user id, device id and access token.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class BaseRequest {

	@SerializedName("HEADER")
	public Header header = new Header();


	// header types

	public class Header {

		@SerializedName("AUTH_ID")
		public long authId;

		@SerializedName("USER_ID")
		public String userId;

		@SerializedName("DEVICE_ID_LONG")
		public long deviceIdLong;

		@SerializedName("ACCESS_TOKEN")
		public String accessToken;

		@SerializedName("SERVICE")
		public String service = "subscriber_manager";

		@SerializedName("DOMAIN")
		public String domain;

		@SerializedName("API")
		public String api;

		@SerializedName("APP_UID")
		public String appUid;

		@SerializedName("APP_INFO")
		public AppInfo appInfo;

		/**
		 * Replaces any earlier appInfo; MDN is set only if non-null and non-empty, otherwise the
		 * AppInfo carries just VERSION.
		 */
		public void setAppInfoMdn(String mdn) {
			appInfo = new AppInfo();
			if (mdn != null && mdn.length() > 0) {
				appInfo.mdn = mdn;
			}
		}

		public class AppInfo {

			@SerializedName("VERSION")
			String version = "a1.5.3.19";

			@SerializedName("MDN")
			String mdn;

		}
	}
}
