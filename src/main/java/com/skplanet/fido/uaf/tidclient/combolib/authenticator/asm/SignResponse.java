/*
 * The sign command response: the parsed AuthAssertion, its raw bytes, and a candidate list.
 * processSignResponse builds its answer from the raw bytes only.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import java.util.List;

public class SignResponse extends CommandResponse {
    private AuthAssertion authAssertion;
    private byte[] assertion;
    /**
     * Filled through setUsernameAndKeyHandles, not through a setter named after the field. Look
     * for both names when tracing this list.
     */
    private List<UsernameAndKeyHandle> assertions;

    public SignResponse() {
        super(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE);
    }

    public AuthAssertion getAuthAssertion() { return authAssertion; }
    /** The raw TAG_UAFV1_AUTH_ASSERTION value. */
    public byte[] getAssertion() { return assertion; }
    /** Candidates (user name and key handle) when several keys matched; null otherwise. */
    public List<UsernameAndKeyHandle> getAssertions() { return assertions; }

    public void setAuthAssertion(AuthAssertion authAssertion) { this.authAssertion = authAssertion; }
    public void setAssertion(byte[] assertion) { this.assertion = assertion; }
    public void setUsernameAndKeyHandles(List<UsernameAndKeyHandle> assertions) { this.assertions = assertions; }
}
