/*
 * Contact entry of MDN, name and current user id, nested in Friend and FriendEntry.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class ContactInfo {

	@SerializedName("MDN")
	public String mdn;

	@SerializedName("NAME")
	public String name;

	@SerializedName("CURRENT_USER_ID")
	public String currentUserId;

}
