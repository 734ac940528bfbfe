package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import com.google.gson.annotations.SerializedName;

/**
 * ASM 규격의 AuthenticateOut.
 *
 */

public class AuthenticateOut {
    /**
     * These are the same two keys as RegisterOut, but the classes are independent, so a change to
     * one does not carry over to the other.
     */
    @SerializedName("assertionScheme") private String assertionScheme;
    @SerializedName("assertion") private String assertion;

    /**
     * @return the assertion
     */
    public String getAssertion() {
        return assertion;
    }

    /**
     * @return the assertionScheme
     */
    public String getAssertionScheme() {
        return assertionScheme;
    }

    /**
     * @param assertion the assertion to set
     */
    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }

    /**
     * @param assertionScheme the assertionScheme to set
     */
    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }
}
