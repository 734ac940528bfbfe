/*
 * Signing command carrying the app ID, final challenge hash, transaction content, access token and
 * the key handles to sign with, tagged as the sign command. Arrays and the list are stored by
 * reference, so later changes by the caller show through the getters. The index and user-verify
 * token setters keep nothing.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import java.util.List;

public class SignCommand extends BaseCommand {
	private String appID;
	private byte[] finalChallengeHash;
	private byte[] transactionContent;
	private byte[] accessToken;
	
	/**
	 * Stays null until setKeyHandleList is called.
	 */
	private List<byte[]> keyHandleList; // List of key handles being used in signing

	public SignCommand() {
		super(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD);
	}
	
    public void setAuthenticatorIndex(int index) {
        // Do nothing
    }

	public void setAppID(String anAppID) {
		appID = anAppID;
	}

	public void setKeyHandleList(List<byte[]> keyHandleList) {
		this.keyHandleList = keyHandleList;
	}

	public void setFinalChallengeHash(byte[] aHash) {
		finalChallengeHash = aHash;
	}

	public String getAppID() {
		return appID;
	}

	public void setTransactionContent(byte[] aContent) {
		transactionContent = aContent;
	}

	public void setAccessToken(byte[] aToken) {
		accessToken = aToken;
	}
	
    public byte[] getFinalChallengeHash() {
        return finalChallengeHash;
    }

    public byte[] getTransactionContent() {
        return transactionContent;
    }

    public byte[] getAccessToken() {
        return accessToken;
    }

    public List<byte[]> getKeyHandleList() {
    	return keyHandleList;
    }

	/**
	 * The token is discarded; no field stores it and no getter returns it.
	 */
	public void setUserVerifyToken(byte[] userVerifyToken) {
	}
}
