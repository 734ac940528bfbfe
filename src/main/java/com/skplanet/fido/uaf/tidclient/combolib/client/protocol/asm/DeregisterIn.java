package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

/**
 * ASM 규격의 DeregisterIn.
 *
 */

public class DeregisterIn {
    private String appID;
    private String keyID;

    /**
     * @return the appID
     */
    public String getAppID() {
        return appID;
    }

    /**
     * @return the keyID
     */
    public String getKeyID() {
        return keyID;
    }

    /**
     * @param appID the appID to set
     */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * @param keyID the keyID to set
     */
    public void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    /**
     * The ASM needs the key ID to remove.
     */
    public boolean isValid() {
        return keyID != null && !keyID.isEmpty();
    }
}
