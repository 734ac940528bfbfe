/*
 * The register command response: the parsed RegAssertion, its raw encoded bytes, and the key
 * handle. processRegisterResponse stores the key handle with the registration.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class RegisterResponse extends CommandResponse {
    private RegAssertion regAssertion;
    private byte[] assertion;
    /**
     * processRegisterResponse encodes this as base64url text for storage. prepareSignCommand later
     * decodes it back into these bytes.
     */
    private byte[] keyHandle;

    public RegisterResponse() {
        super(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE);
    }

    public RegAssertion getRegAssertion() { return regAssertion; }
    /** The raw TAG_UAFV1_REG_ASSERTION value. */
    public byte[] getAssertion() { return assertion; }
    public byte[] getKeyHandle() { return keyHandle; }

    public void setRegAssertion(RegAssertion regAssertion) { this.regAssertion = regAssertion; }
    public void setAssertion(byte[] assertion) { this.assertion = assertion; }
    public void setKeyHandle(byte[] keyHandle) { this.keyHandle = keyHandle; }
}
