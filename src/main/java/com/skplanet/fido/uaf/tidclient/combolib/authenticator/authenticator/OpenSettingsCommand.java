/*
 * Command that asks the authenticator to open its settings, tagged as the open-settings command.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class OpenSettingsCommand extends BaseCommand {
	
	public OpenSettingsCommand() {
		super(CommonConstants.CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD);
	}

	/**
	 * The index is discarded; nothing in the command records it.
	 */
	public void setAuthenticatorIndex(int i) {
	}
}
