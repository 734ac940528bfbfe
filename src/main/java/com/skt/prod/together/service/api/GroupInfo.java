/*
 * Gson mapping of one group entry: its name and how many friends it holds.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class GroupInfo {
	@SerializedName("GROUP_NAME")
	public String groupName;
	
	@SerializedName("NUMBER_OF_FRIENDS")
	public long numberOfFriends;
}
