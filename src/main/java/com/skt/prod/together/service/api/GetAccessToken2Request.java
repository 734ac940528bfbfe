/*
 * Request for the subscription domain's GetAccessToken2 call; service stays at the header default,
 * and the body carries auth key, ID token, device, version and service terms data.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetAccessToken2Request extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();

	/**
	 * Static, so shared by all instances and, under Gson's default exclusion of static fields,
	 * never written into the JSON.
	 */
	public static int requestCounter = 0;
	public static int defaultRequestMode = 1;

	// constructor
	public GetAccessToken2Request() {
		header.domain = "subscription";
		header.api = "GetAccessToken2";
	}


	// body types

	public static class Body {

		@SerializedName("AUTH_KEY")
		public String authKey;

		@SerializedName("ID_TOKEN")
		public String idToken;

		@SerializedName("DEVICE_ID_LONG")
		public long deviceIdLong;

		@SerializedName("DEVICE_TYPE")
		public int deviceType = 0;

		@SerializedName("IS_REFRESH_REQUEST")
		public int isRefreshRequest;

		@SerializedName("VERSION")
		public String version;

		@SerializedName("ACTIVE_ACCOUNT")
		public int activeAccount;

		@SerializedName("SERIAL_NUM_FOR_NUGU")
		public String serialNumForNugu;

		@SerializedName("SERVICE_TERMS_LIST")
		public List<ServiceTerms> serviceTermsList;

	}
}
