/*
 * Gson model of a TID login reply whose BODY holds a numeric result code plus the MDN, CID,
 * SUBS_ID, profile image path and login ID.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class TidLoginResponse extends BaseResponse {
	@SerializedName("BODY")
	public TidLoginBody body = new TidLoginBody();

	public class TidLoginBody {
		@SerializedName("RESULT_CODE")
		public long resultCode;
		
		@SerializedName("MDN")
		public String mdn;

		@SerializedName("CID")
		public String cid;

		@SerializedName("SUBS_ID")
		public String subsId;
		
		@SerializedName("PROFILE_IMG_PATH")
		public String profileImgPath;
		
		@SerializedName("TID_LOGIN_ID")
		public String tidLoginId;
	}
}
