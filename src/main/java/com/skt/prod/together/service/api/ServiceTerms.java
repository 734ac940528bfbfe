/*
 * One terms entry, used in both terms requests and replies: type, title, change flag, URL, file
 * name, version and an integer agreement flag.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class ServiceTerms {

	@SerializedName("SERVICE_TERMS_TYPE")
	public int serviceTermsType;

	@SerializedName("TITLE")
	public String title;

	@SerializedName("CHANGE_FLAG")
	public int changeFlag;

	@SerializedName("TERMS_URL")
	public String termsUrl;

	@SerializedName("TERMS_FILE_NAME")
	public String termsFileName;

	@SerializedName("TERMS_VERSION")
	public String termsVersion;

	@SerializedName("AGREE_YN")
	public int agreeYn;

}
