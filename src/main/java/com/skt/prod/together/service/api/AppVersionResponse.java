/*
 * Parsed app version reply: the header gives the status, and the body gives a version, an integer
 * mandatory value, a release date and a download URL.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class AppVersionResponse extends BaseResponse {

	@SerializedName("BODY")
	public Body body = new Body();


	public class Body {

		@SerializedName("VERSION")
		public String version;

		@SerializedName("MANDATORY")
		public int mandatory;

		@SerializedName("RELEASE_DATE")
		public String releaseDate;

		@SerializedName("DOWNLOAD_URL")
		public String downloadUrl;

	}

}
