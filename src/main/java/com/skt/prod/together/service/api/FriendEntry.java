/*
 * Minimal friend entry of user id and contact, used by FavoriteGroupUpdate's ADD list.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class FriendEntry {

	@SerializedName("USER_ID")
	public String userId;

	@SerializedName("CONTACT")
	public ContactInfo contact;

}
