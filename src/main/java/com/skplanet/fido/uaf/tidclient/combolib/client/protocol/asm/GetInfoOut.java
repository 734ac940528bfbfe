package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ASM 규격의 GetInfoOut.
 *
 */

public class GetInfoOut {
    /**
     * The JSON key starts with a capital "A", unlike the field name. Gson matches keys
     * case-sensitively, so the key must stay exactly as written.
     */
    @SerializedName("Authenticators") private List<AuthenticatorInfo> authenticators;

    /**
     * @return the authenticators
     */
    public List<AuthenticatorInfo> getAuthenticators() {
        return authenticators;
    }

    /**
     * @param authenticators the authenticators to set
     */
    public void setAuthenticators(List<AuthenticatorInfo> authenticators) {
        this.authenticators = authenticators;
    }
}
