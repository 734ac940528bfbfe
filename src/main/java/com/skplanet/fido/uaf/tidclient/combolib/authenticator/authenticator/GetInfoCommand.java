/*
 * Command with no parameters, tagged only as the get-info command.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class GetInfoCommand extends BaseCommand {
	public GetInfoCommand() {
		super(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD);
	}
}
