/*
 * Gson model of one registration reply. RegisterResponse sends it inside a one-element list.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * UAF RegistrationResponse. (변수명은 FIDO 규격을 따름.)
 */
public class RegistrationResponse {
    @SerializedName("header") private OperationHeader header;
    /**
     * Set from the final challenge string that RegisterResponse received.
     */
    @SerializedName("fcParams") private String fcParams;
    /**
     * One entry per collected RegisterOut, holding its assertion and scheme.
     */
    @SerializedName("assertions") private List<AuthenticatorRegistrationAssertion> assertions;

    public OperationHeader getHeader() { return header; }
    public String getFcParams() { return fcParams; }
    public List<AuthenticatorRegistrationAssertion> getAssertions() { return assertions; }

    public void setHeader(OperationHeader header) { this.header = header; }
    public void setFcParams(String fcParams) { this.fcParams = fcParams; }
    public void setAssertions(List<AuthenticatorRegistrationAssertion> assertions) { this.assertions = assertions; }
}
