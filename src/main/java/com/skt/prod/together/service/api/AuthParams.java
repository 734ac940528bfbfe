/*
 * Plain holder for the CLIENT_ID, CLIENT_SECRET, RESPONSE_TYPE, SCOPE, STATE, NONCE and TIMESTAMP
 * values, all strings, carried inside an auth params reply's body.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class AuthParams {

	@SerializedName("CLIENT_ID")
	public String clientId;

	@SerializedName("CLIENT_SECRET")
	public String clientSecret;

	@SerializedName("RESPONSE_TYPE")
	public String responseType;

	@SerializedName("SCOPE")
	public String scope;

	@SerializedName("STATE")
	public String state;

	@SerializedName("NONCE")
	public String nonce;

	@SerializedName("TIMESTAMP")
	public String timestamp;

}
