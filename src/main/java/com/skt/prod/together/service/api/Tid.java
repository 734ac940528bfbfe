/*
 * SUB and SUBS_ID strings plus a STATUS that stays 1 unless set or sent.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class Tid {

	@SerializedName("SUB")
	public String sub;

	@SerializedName("SUBS_ID")
	public String subsId;

	@SerializedName("STATUS")
	public int status = 1;

}
