/*
 * Gson model of a reply whose BODY gives an SMS check request ID, an MDN and a TID login ID.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class SmsCheckForPcResponse extends BaseResponse {
	@SerializedName("BODY")
	public SmsCheckBody body = new SmsCheckBody();
	
	public class SmsCheckBody {
		@SerializedName("SMS_CHECK_REQ_ID")
		public long smsCheckReqId;
		
		@SerializedName("MDN")
		public String mdn;
		
		@SerializedName("TID_LOGIN_ID")
		public String tidLoginId;
	}
}
