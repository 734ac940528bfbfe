/*
 * Parsed SMS check reply carrying a numeric SMS_CHECK_REQ_ID, which VerifyAuthCodeRequest's body
 * also holds.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class SmsCheckResponse extends BaseResponse {

	@SerializedName("BODY")
	public Body body = new Body();


	public class Body {

		@SerializedName("SMS_CHECK_REQ_ID")
		public long smsCheckReqId;

	}

}
