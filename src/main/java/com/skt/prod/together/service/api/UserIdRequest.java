/*
 * Minimal JSON object carrying only a USER_ID, set once through the constructor.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class UserIdRequest {
	public UserIdRequest(String userId) {
		this.userId = userId;
	}

	@SerializedName("USER_ID")
	public String userId;
}
