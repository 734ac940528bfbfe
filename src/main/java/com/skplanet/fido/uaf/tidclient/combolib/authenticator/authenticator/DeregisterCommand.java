/*
 * Deregistration command carrying the app ID, key ID and access token, tagged as the deregister
 * command.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class DeregisterCommand extends BaseCommand {
	
	private String appID;
	private byte[] accessToken;	// Access Token
	private String keyID;
	
	public DeregisterCommand() {
		super(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD);
	}

	/**
	 * The index is discarded; this command keeps no authenticator index and has no getter for one.
	 */
	public void setAuthenticatorIndex(int index) {
	}

	public void setAppID(String anAppID) {
		appID = anAppID;
	}

	public void setAccessToken(byte[] aToken) {
		accessToken = aToken;
	}

	public String getAppID() {
		return appID;
	}

	public void setKeyID(String aKeyID) {
		keyID = aKeyID;
	}
	
	public String getKeyID() {
		return keyID;
	}

	public byte[] getAccessToken() {
		return accessToken;
	}
}
