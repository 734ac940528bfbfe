/*
 * Gson model of a reply whose BODY holds a client ID, client secret and nonce.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class ClientAuthResponse extends BaseResponse {
	@SerializedName("BODY")
	public ClientAuthBody body = new ClientAuthBody();
	
	public static class ClientAuthBody {
		@SerializedName("CLIENT_ID")
		public String clientId;
		
		@SerializedName("CLIENT_SECRET")
		public String clientSecret;
		
		@SerializedName("NONCE")
		public String nonce;
	}
}
