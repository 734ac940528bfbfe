/*
 * Gson model of the server's deregistration request: a header plus the keys to remove.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * UAF DeregistrationRequest. (변수명은 FIDO 규격을 따름.)
 */
public class DeregistrationRequest {
    @SerializedName("header") private OperationHeader header;
    /**
     * Each entry names one AAID and key ID. The list is null when the key is absent.
     */
    @SerializedName("authenticators") private List<DeregisterAuthenticator> authenticators;

    public OperationHeader getHeader() { return header; }
    public List<DeregisterAuthenticator> getAuthenticators() { return authenticators; }

    public void setHeader(OperationHeader header) { this.header = header; }
    public void setAuthenticators(List<DeregisterAuthenticator> authenticators) { this.authenticators = authenticators; }
}
