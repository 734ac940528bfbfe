/*
 * Gson model of a reply giving a profile image path together with the CID, MDN_ID and SUBS_ID it
 * is paired with.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class ProfileImageResponse extends BaseResponse {
	@SerializedName("BODY")
	public ProfileImageBody body = new ProfileImageBody();
	
	public class ProfileImageBody {
	
		@SerializedName("PROFILE_IMG_PATH")
		public String profileImgPath;

		@SerializedName("CID")
		public String cid;

		@SerializedName("MDN_ID")
		public String mdnId;

		@SerializedName("SUBS_ID")
		public String subsId;
	}
}
