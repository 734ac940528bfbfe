package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorInfo2;

import java.util.List;

public class GetInfoResponse extends CommandResponse {
    private short apiVersion;
    private List<AuthenticatorInfo2> authenticatorInfos;

    public GetInfoResponse() {
        super(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE);
    }

    public short getApiVersion() { return apiVersion; }
    public List<AuthenticatorInfo2> getAuthenticatorInfos() { return authenticatorInfos; }

    public void setApiVersion(short apiVersion) { this.apiVersion = apiVersion; }
    public void setAuthenticatorInfos(List<AuthenticatorInfo2> authenticatorInfos) { this.authenticatorInfos = authenticatorInfos; }
}
