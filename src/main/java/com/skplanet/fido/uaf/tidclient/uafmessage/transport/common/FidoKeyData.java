package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

import java.io.Serializable;

/**
 * A key registered on this device (aaid, keyID), sent as match criteria in a UAFContext.
 */
public class FidoKeyData implements Serializable {
    private String aaid;
    private String keyID;

    public String getAaid() { return aaid; }
    public String getKeyID() { return keyID; }

    public void setAaid(String aaid) { this.aaid = aaid; }
    public void setKeyID(String keyID) { this.keyID = keyID; }
}
