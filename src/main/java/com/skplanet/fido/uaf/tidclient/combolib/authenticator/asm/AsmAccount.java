/*
 * Holds the columns of one registration: authenticator index, app ID, key ID, caller ID, key
 * handle, timestamp and user name. It is filled either by the full constructor or by the setters,
 * with no checks. UafAsmHandler matches these rows by app ID and key ID when it builds sign
 * commands, and by caller ID when it lists registrations.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

/**
 * One stored registration (a row of KeyInfoDbHelper's key_information table).
 */
public class AsmAccount {
    /**
     * Only this value picks the AAID in getAaid. The value 1 gives one AAID and every other value
     * gives the other.
     */
    private int authenticatorIndex;
    private String appId;
    private String keyId;
    /**
     * UafAsmHandler.getRegistrations compares this with the facet ID, so each caller lists only
     * its own rows.
     */
    private String callerId;
    /**
     * Base64url text, with no padding and no line wraps, as processRegisterResponse stores it.
     * prepareSignCommand decodes it back to raw bytes before signing.
     */
    private String keyHandle;
    private String timestamp;
    private String userName;

    public AsmAccount() {
    }

    public AsmAccount(int authenticatorIndex, String appId, String keyId, String callerId, String keyHandle, String timestamp, String userName) {
        this.authenticatorIndex = authenticatorIndex;
        this.appId = appId;
        this.keyId = keyId;
        this.callerId = callerId;
        this.keyHandle = keyHandle;
        this.timestamp = timestamp;
        this.userName = userName;
    }

    /**
     * Index 1 is the PIN authenticator, any other the fingerprint one (see FingerprintAuthenticator).
     */
    public String getAaid() {
        // Example: index 2, and also index 0, give the fingerprint AAID, because only the value 1
        // is tested.
        return authenticatorIndex == 1 ? "CD01#07D1" : "CD01#07D2";
    }

    public int getAuthenticatorIndex() { return authenticatorIndex; }
    public String getAppId() { return appId; }
    public String getKeyId() { return keyId; }
    public String getCallerId() { return callerId; }
    public String getKeyHandle() { return keyHandle; }
    public String getTimestamp() { return timestamp; }
    public String getUserName() { return userName; }

    public void setAuthenticatorIndex(int authenticatorIndex) { this.authenticatorIndex = authenticatorIndex; }
    public void setAppId(String appId) { this.appId = appId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public void setCallerId(String callerId) { this.callerId = callerId; }
    public void setKeyHandle(String keyHandle) { this.keyHandle = keyHandle; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public void setUserName(String userName) { this.userName = userName; }
}
