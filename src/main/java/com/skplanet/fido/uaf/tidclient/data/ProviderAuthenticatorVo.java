/*
 * Holds a user name and an authenticator index for Gson, with the JSON keys "userName" and
 * "authenticatorIndex" fixed by SerializedName. A missing index stays at 0.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.google.gson.annotations.SerializedName;

public class ProviderAuthenticatorVo {
	@SerializedName("userName")
	private String userName;
	@SerializedName("authenticatorIndex")
	private int authenticatorIndex;
	public int getAuthenticatorIndex() {
		return authenticatorIndex;
	}
	public String getUserName() {
		return userName;
	}
	public void setAuthenticatorIndex(int authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	
}
