/*
 * Gson model of a reply with an empty BODY object, so only the inherited fields carry data.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class EmptyResponse extends BaseResponse {
	@SerializedName("BODY")
	public EmptyBody body = new EmptyBody();
	
	public class EmptyBody {
		
	}
}
