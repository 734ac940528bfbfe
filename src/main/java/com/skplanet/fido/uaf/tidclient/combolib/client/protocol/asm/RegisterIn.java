package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

/**
 * ASM 규격의 RegisterIn.
 *
 */

public class RegisterIn {
    private String appID;
    private String username;
    private String finalChallenge;
    /**
     * This is a boxed Short, so an unset attestationType stays null and Gson omits it unless nulls
     * are written.
     */
    private Short attestationType;

    /**
     * @return the appID
     */
    public String getAppID() {
        return appID;
    }

    /**
     * @return the attestationType
     */
    public Short getAttestationType() {
        return attestationType;
    }

    /**
     * @return the finalChallenge
     */
    public String getFinalChallenge() {
        return finalChallenge;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param appID the appID to set
     */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * @param attestationType the attestationType to set
     */
    public void setAttestationType(Short attestationType) {
        this.attestationType = attestationType;
    }

    /**
     * @param finalChallenge the finalChallenge to set
     */
    public void setFinalChallenge(String finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The ASM needs the final challenge and the user name; appID may be empty.
     */
    public boolean isValid() {
        return finalChallenge != null && !finalChallenge.isEmpty() && username != null && !username.isEmpty();
    }
}
