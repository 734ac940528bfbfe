/*
 * Gson model of one signed assertion: the assertion string and the name of its scheme.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One signed assertion of an AuthenticationResponse. (변수명은 FIDO 규격을 따름.)
 */
public class AuthenticatorSignAssertion {
    /**
     * Names the format of the assertion string.
     */
    @SerializedName("assertionScheme") private String assertionScheme;
    @SerializedName("assertion") private String assertion;
    /**
     * Extensions are read from and written to JSON with the assertion.
     */
    @SerializedName("exts") private List<Extension> exts;

    public String getAssertionScheme() { return assertionScheme; }
    public String getAssertion() { return assertion; }

    public void setAssertionScheme(String assertionScheme) { this.assertionScheme = assertionScheme; }
    public void setAssertion(String assertion) { this.assertion = assertion; }
}
