package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class DeregisterResponse2 extends CommandResponse {
    public DeregisterResponse2() {
        super(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE);
    }
}
