package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ASM 규격의 AppRegistration.
 *
 */

public class AppRegistration {
    /**
     * JSON keys equal the field names. keyIDs is null, not an empty list, when the key is absent.
     */
    @SerializedName("appID") private String appID;
    @SerializedName("keyIDs") private List<String> keyIDs;

    /**
     * Appication registration information constructor.
     */
    public AppRegistration() {}

    /**
     * @return the appID
     */
    public String getAppID() {
        return appID;
    }

    /**
     * @return the keyIDs
     */
    public List<String> getKeyIDs() {
        return keyIDs;
    }

    /**
     * @param appID the appID to set
     */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * @param keyIDs the keyIDs to set
     */
    public void setKeyIDs(List<String> keyIDs) {
        this.keyIDs = keyIDs;
    }
}
