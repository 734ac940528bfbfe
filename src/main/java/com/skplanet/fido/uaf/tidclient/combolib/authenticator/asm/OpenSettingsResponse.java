/*
 * The open-settings command response. It carries only the inherited tag and status code.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class OpenSettingsResponse extends CommandResponse {
    public OpenSettingsResponse() {
        super(CommonConstants.CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE);
    }
}
