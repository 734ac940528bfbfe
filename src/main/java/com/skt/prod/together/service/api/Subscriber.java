/*
 * Subscriber entry in subscriber list replies.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import com.skt.trtc.TrtcLog;

public class Subscriber {

	@SerializedName("USER_ID")
	public String userId;

	@SerializedName("MDN")
	public String mdn;

	@SerializedName("TID")
	public Tid tid;

	@SerializedName("PROFILE")
	public CidImage profile;

	@SerializedName("USER_TYPE")
	public int userType = -1;
	/**
	 * Logs the type under the tag SubsParams before returning it; -1 means USER_TYPE was absent or
	 * never set.
	 */
	public int getUserType(){


		TrtcLog.debug("SubsParams","return USER_TYPE "+userType);
		return userType;

	}

}
