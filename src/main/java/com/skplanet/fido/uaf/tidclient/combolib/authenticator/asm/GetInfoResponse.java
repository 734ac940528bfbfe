/*
 * The GetInfo command response. It adds the API version and the list of authenticator descriptions
 * that UafAsmHandler.processGetInfoResponse turns into ASM AuthenticatorInfo entries.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorTlvInfo;

import java.util.List;

public class GetInfoResponse extends CommandResponse {
    private short apiVersion;
    /**
     * Null until set. processGetInfoResponse loops over this list directly, so it must be set
     * before that call.
     */
    private List<AuthenticatorTlvInfo> authenticatorInfos;

    public GetInfoResponse() {
        super(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE);
    }

    public short getApiVersion() { return apiVersion; }
    public List<AuthenticatorTlvInfo> getAuthenticatorInfos() { return authenticatorInfos; }

    public void setApiVersion(short apiVersion) { this.apiVersion = apiVersion; }
    public void setAuthenticatorInfos(List<AuthenticatorTlvInfo> authenticatorInfos) { this.authenticatorInfos = authenticatorInfos; }
}
