package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import com.google.gson.annotations.SerializedName;

/**
 * ASM 규격의 RegisterOut.
 *
 */

public class RegisterOut {
    /**
     * These are the same keys as AuthenticateOut. assertion is kept as the string received, with
     * no decoding here.
     */
    @SerializedName("assertion") private String assertion;
    @SerializedName("assertionScheme") private String assertionScheme;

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
