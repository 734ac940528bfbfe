/*
 * The deregister command response. It carries only the inherited tag and status code.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class DeregisterResponse extends CommandResponse {
    public DeregisterResponse() {
        super(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE);
    }
}
