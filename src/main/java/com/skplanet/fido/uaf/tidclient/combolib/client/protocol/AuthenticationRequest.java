/*
 * Gson model of the server's authentication request. The SerializedName keys fix the JSON names
 * whatever the Java fields are called, and absent keys leave fields null.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * UAF AuthenticationRequest. (변수명은 FIDO 규격을 따름.)
 */
public class AuthenticationRequest {
    @SerializedName("header") private OperationHeader header;
    /**
     * Server challenge that the UAF protocol carries into the final challenge parameters.
     */
    @SerializedName("challenge") private String challenge;
    /**
     * Transaction entries. This is null when the JSON has no such key.
     */
    @SerializedName("transaction") private List<Transaction> transaction;
    /**
     * Decides which authenticators may answer. PolicyMatcher reads it.
     */
    @SerializedName("policy") private Policy policy;

    public OperationHeader getHeader() { return header; }
    public String getChallenge() { return challenge; }
    public List<Transaction> getTransaction() { return transaction; }
    public Policy getPolicy() { return policy; }

    public void setHeader(OperationHeader header) { this.header = header; }
    public void setChallenge(String challenge) { this.challenge = challenge; }
    public void setTransaction(List<Transaction> transaction) { this.transaction = transaction; }
    public void setPolicy(Policy policy) { this.policy = policy; }
}
