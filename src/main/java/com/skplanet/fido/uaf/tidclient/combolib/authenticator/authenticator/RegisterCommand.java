/*
 * Registration command carrying the app ID, final challenge hash, username and access token,
 * tagged as the register command. Setters store the given arrays by reference without copying
 * them. The index, attestation type and user-verify token setters keep nothing.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class RegisterCommand extends BaseCommand {
	
	private String appID;
	private byte[] finalChallengeHash;
	private String username;
	private byte[] accessToken;

	public RegisterCommand() {
		super(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD);
	}

	public void setAuthenticatorIndex(int index) {
		// Do nothing
	}

	public void setAppID(String anAppID) {
		appID = anAppID;
	}

	public void setFinalChallengeHash(byte[] aHash) {
		finalChallengeHash = aHash;
	}

	public String getAppID() {
		return appID;
	}

	public void setAttestationType(int aType) {
		// Currently not used
	}
	
    public byte[] getFinalChallengeHash() {
        return finalChallengeHash;
    }

    public String getUsername() {
        return username;
    }
    
    public void setUsername(String aUsername) {
    	username = aUsername;
    }

    public byte[] getAccessToken() {
        return accessToken;
    }
    
    public void setAccessToken(byte[] aToken) {
    	accessToken = aToken;
    }

	/**
	 * The token is discarded; no field stores it and no getter returns it.
	 */
	public void setUserVerifyToken(byte[] userVerifyToken) {
	}
}
