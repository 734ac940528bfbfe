/*
 * Gson model of the server's registration request, read by RegisterRequest and RegisterResponse.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * UAF RegistrationRequest. (변수명은 FIDO 규격을 따름.)
 */
public class RegistrationRequest {
    /**
     * Its appID becomes RegisterIn's appID, and RegisterResponse returns the header as is.
     */
    @SerializedName("header") private OperationHeader header;
    @SerializedName("challenge") private String challenge;
    /**
     * Copied unchanged into RegisterIn.
     */
    @SerializedName("username") private String username;
    /**
     * Decides which authenticators may register.
     */
    @SerializedName("policy") private Policy policy;

    public OperationHeader getHeader() { return header; }
    public String getChallenge() { return challenge; }
    public String getUsername() { return username; }
    public Policy getPolicy() { return policy; }

    public void setHeader(OperationHeader header) { this.header = header; }
    public void setChallenge(String challenge) { this.challenge = challenge; }
    public void setUsername(String username) { this.username = username; }
    public void setPolicy(Policy policy) { this.policy = policy; }
}
