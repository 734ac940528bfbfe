/*
 * Friend record for contact calls, with ids, profile, contact, block flag, TID and status.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class Friend {

	@SerializedName("USER_ID")
	public String userId;

	@SerializedName("USER_TYPE")
	public int userType;

	@SerializedName("PROFILE")
	public CidImage profile;

	@SerializedName("CONTACT")
	public ContactInfo contact;

	@SerializedName("BLOCK_YN")
	public String blockYn;

	@SerializedName("TID")
	public Tid tid;

	@SerializedName("STATUS")
	public int status = 0;

	// convenience methods

	public String getCurrentUserId() {
		// A null contact, a null id or a blank id like "  " gives null; otherwise the id returns
		// untrimmed, so " u1" stays " u1".
		if (contact != null && contact.currentUserId != null && !contact.currentUserId.trim().isEmpty()) {
			return contact.currentUserId;
		}

		return null;
	}

}
