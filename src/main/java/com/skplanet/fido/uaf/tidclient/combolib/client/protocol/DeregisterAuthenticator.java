/*
 * Gson pair of an AAID and a key ID, together naming one registered key to remove.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * One authenticator key named in a DeregistrationRequest.
 */
public class DeregisterAuthenticator {
    @SerializedName("aaid") private String aaid;
    @SerializedName("keyID") private String keyID;

    public String getAaid() { return aaid; }
    public String getKeyID() { return keyID; }

    public void setAaid(String aaid) { this.aaid = aaid; }
    public void setKeyID(String keyID) { this.keyID = keyID; }
}
