/*
 * Parsed service terms reply: a version string, an integer result and the list of ServiceTerms
 * entries, which is null if absent.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetServiceTermsResponse extends BaseResponse {

	@SerializedName("BODY")
	public Body body = new Body();


	public class Body {

		@SerializedName("VERSION")
		public String version;

		@SerializedName("RESULT")
		public int result;

		@SerializedName("SERVICE_TERMS_LIST")
		public List<ServiceTerms> serviceTermsList;

	}

}
