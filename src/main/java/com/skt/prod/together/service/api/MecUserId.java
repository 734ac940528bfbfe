/*
 * Pairs a MEC_ID with a USER_ID in user id list requests.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class MecUserId {

	@SerializedName("MEC_ID")
	public String mecId;

	@SerializedName("USER_ID")
	public String userId;

}
