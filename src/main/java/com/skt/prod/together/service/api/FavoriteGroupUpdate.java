/*
 * Change set for a named group: ADD lists FriendEntry items and REMOVE lists UserIdRequest items.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavoriteGroupUpdate {

	@SerializedName("GROUP_NAME")
	public String groupName;


	@SerializedName("ADD")
	public List<FriendEntry> add;


	@SerializedName("REMOVE")
	public List<UserIdRequest> remove;

}
