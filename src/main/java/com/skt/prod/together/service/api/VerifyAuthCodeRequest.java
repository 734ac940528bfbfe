/*
 * Request for the VerifyAuthCode call; service keeps the header default.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class VerifyAuthCodeRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public VerifyAuthCodeRequest() {
		header.domain = "subscription";
		header.api = "VerifyAuthCode";
	}


	public class Body {
		/**
		 * Same key and type as the SmsCheckResponse field; the account type below goes out as 0 if
		 * unset.
		 */
		@SerializedName("SMS_CHECK_REQ_ID")
		public long smsCheckReqId;
		@SerializedName("MDN")
		public String mdn;

		@SerializedName("DEVICE_ID")
		public String deviceId;

		@SerializedName("AUTH_CODE")
		public String authCode;

		@SerializedName("NATIONAL_CODE")
		public String nationalCode;

		@SerializedName("ACCOUNT_TYPE")
		public int accountType;

	}

}
